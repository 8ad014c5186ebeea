/*
 * Starts a registry from an in-memory configuration with one Front and two Back instances, and
 * records each start and shutdown in a shared list. The test shows that auto-starting Front first
 * starts the Back it is configured to use, and that lookups check both name and type. Another Back
 * is started only when a lookup first reaches it. Shutdown runs in the reverse of start order,
 * after which lookups fail.
 */
package de.bellero.adept2.base.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.junit.jupiter.api.Test;

class LocalServiceRegistryTest
{
	/**
	 * Shared with the service instances, which append to it; recorded names take the form
	 * /Component/Instance, as the assertions show.
	 */
	static final List<String> EVENTS = Collections.synchronizedList( new ArrayList<>() );

	public interface Front extends ADEPT2Service
	{
		Back getBack();
	}

	public interface Back extends ADEPT2Service
	{
	}

	/** Requires a Back; asks its registry for it when it starts. */
	public static class FrontImpl extends AbstractAuthenticatedService implements Front
	{
		private Back back;

		public FrontImpl( Configuration configuration, Registry registry ) throws ConfigurationException
		{
			super( configuration, registry, new String[] { "Back" }, new String[0], Front.class );
		}

		@Override
		public void start() throws AbortServiceException
		{
			super.start();
			// Front's registry resolves "Back" to b2 through the Front.Back key, whereas the
			// test's own lookup by type yields b1.
			back = registry.getServiceOfType( createSession(), "Back", Back.class );
			EVENTS.add( "start " + registry.getInstanceName() );
		}

		@Override
		public void shutdown( boolean emergency )
		{
			EVENTS.add( "shutdown " + registry.getInstanceName() );
			super.shutdown( emergency );
		}

		@Override
		public Back getBack()
		{
			return back;
		}
	}

	public static class BackImpl extends AbstractAuthenticatedService implements Back
	{
		public BackImpl( Configuration configuration, Registry registry ) throws ConfigurationException
		{
			super( configuration, registry, Back.class );
		}

		@Override
		public void start() throws AbortServiceException
		{
			super.start();
			EVENTS.add( "start " + registry.getInstanceName() );
		}

		@Override
		public void shutdown( boolean emergency )
		{
			EVENTS.add( "shutdown " + registry.getInstanceName() );
			super.shutdown( emergency );
		}
	}

	@Test
	void createsStartsFindsAndShutsDownServices() throws Exception
	{
		BaseConfiguration conf = new BaseConfiguration();
		conf.setListDelimiterHandler( new DefaultListDelimiterHandler( ',' ) );
		conf.addProperty( "Components.Front", Front.class.getName() );
		conf.addProperty( "Components.Back", Back.class.getName() );
		// Split at the comma into the two instances b1 and b2, as the list delimiter set above
		// allows.
		conf.addProperty( "Instances.Back", "b1, b2" );
		conf.addProperty( "Front.Implementation", FrontImpl.class.getName() );
		conf.addProperty( "Front.Back", "b2" );
		conf.addProperty( "b1.Implementation", BackImpl.class.getName() );
		conf.addProperty( "b2.Implementation", BackImpl.class.getName() );
		conf.addProperty( "AutoStartServices", "Front" );
		TestRegistry registry = TestRegistry.create( conf );
		// Cleared just before start, so the event indices asserted below count from this run only.
		EVENTS.clear();
		registry.start();

		// the required service the front uses is started first; the other Back is not started
		assertEquals( List.of( "start /Back/b2", "start /Front/Front" ), EVENTS );
		SessionToken session = registry.createSession();
		Front front = registry.getService( session, "/Front/Front", Front.class );
		assertSame( front, registry.getService( session, "/Front/Front", ADEPT2Service.class ) );
		assertSame( registry.getService( session, "/Back/b2", Back.class ), front.getBack() );
		// A lookup by type with no per-service setting yields b1, and this first lookup starts it;
		// the events then read [start b2, start Front, start b1].
		assertSame( registry.getService( session, "/Back/b1", Back.class ), registry.getServiceOfType( session, "Back", Back.class ) );
		// The instance exists, but it does not implement Back, so the lookup is refused.
		assertThrows( ServiceNotKnownException.class, () -> registry.getService( session, "/Front/Front", Back.class ) );
		assertThrows( ServiceNotKnownException.class, () -> registry.getService( session, "/Gamma/Gamma", ADEPT2Service.class ) );

		registry.shutdown( false );
		// The services started b2, Front, b1 and shut down in reverse: b1, Front, b2. Index 3
		// skips the three start events.
		assertEquals( List.of( "shutdown /Back/b1", "shutdown /Front/Front", "shutdown /Back/b2" ),
				EVENTS.subList( 3, EVENTS.size() ) );
		assertTrue( EVENTS.contains( "start /Back/b1" ) );
		assertThrows( ServiceNotKnownException.class, () -> registry.getService( session, "/Back/b1", Back.class ) );
	}
}
