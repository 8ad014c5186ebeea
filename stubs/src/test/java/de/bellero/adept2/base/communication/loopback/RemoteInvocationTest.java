package de.bellero.adept2.base.communication.loopback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.globalregistry.GlobalServiceExport;
import de.bellero.adept2.base.registry.TestNode;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.model.communication.ProxyAllow;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Two registries (nodes) of one process: the server exports a service through its loopback communication service, the
 * client declares it as a remote service with its URI and gets a stub from its registry. The registries are not
 * started (their start includes the licence step); the test's thread may use them as a starting registry does.
 */
class RemoteInvocationTest
{
	public interface Echo extends ADEPT2Service
	{
		String echo( String text );

		int count( Listener listener, int n );

		Object keep( Object value );

		/** Passed by reference: the server calls it back. */
		@ProxyAllow
		interface Listener
		{
			void heard( int i );
		}
	}

	public static class EchoImpl extends AbstractAuthenticatedService implements Echo
	{
		static final List<Object> KEPT = new ArrayList<>();

		public EchoImpl( Configuration configuration, Registry registry ) throws ConfigurationException
		{
			super( configuration, registry, Echo.class );
		}

		@Override
		public String echo( String text )
		{
			if ( text == null )
			{
				throw new IllegalArgumentException( "nothing to echo" );
			}
			return "echo:" + text;
		}

		@Override
		public int count( Listener listener, int n )
		{
			for ( int i = 0; i < n; i++ )
			{
				listener.heard( i );
			}
			return n;
		}

		@Override
		public Object keep( Object value )
		{
			KEPT.add( value );
			return value;
		}
	}

	private static final URI ECHO_URI = URI.create( "reg://127.0.0.1:7111/Echo/Echo_127.0.0.1:7101" );

	private final List<TestNode> nodes = new ArrayList<>();

	private TestNode node( String name, int port, String... keysAndValues ) throws Exception
	{
		BaseConfiguration conf = new BaseConfiguration();
		conf.setListDelimiterHandler( new DefaultListDelimiterHandler( ',' ) );
		conf.addProperty( "ClusterName", "cluster" );
		conf.addProperty( "InstanceName", name );
		conf.addProperty( "GlobalStubProxyAnnotationCacheSize", "10" );
		conf.addProperty( "GlobalStubProxyLazyMethodValidTime", "0" );
		conf.addProperty( "Components.GlobalRegistry", "de.bellero.adept2.base.globalregistry.GlobalRegistry" );
		conf.addProperty( "GlobalRegistry.Implementation", "de.bellero.adept2.base.globalregistry.defaultimplementation.DefaultGlobalRegistry" );
		conf.addProperty( "GlobalRegistry.ExportVia", "reg" );
		conf.addProperty( "Components.CommunicationService", "de.bellero.adept2.base.communication.CommunicationService" );
		conf.addProperty( "Instances.CommunicationService", "loop,reg" );
		conf.addProperty( "loop.Implementation", LoopbackCommunicationService.class.getName() );
		conf.addProperty( "loop.Port", Integer.toString( port ) );
		conf.addProperty( "reg.Implementation", LoopbackCommunicationService.class.getName() );
		conf.addProperty( "reg.Port", Integer.toString( port + 10 ) );
		conf.addProperty( "reg.GlobalServiceExport", "false" );
		conf.addProperty( "Components.Echo", Echo.class.getName() );
		for ( int i = 0; i < keysAndValues.length; i += 2 )
		{
			conf.addProperty( keysAndValues[ i ], keysAndValues[ i + 1 ] );
		}
		TestNode ret = new UrlConfigurationManager( conf, Map.of() ).createRegistry( TestNode.class, conf, null );
		URI[] uris = { URI.create( "local:/" + name + "/" + name ) };
		ret.init( uris, uris );
		nodes.add( ret );
		return ret;
	}

	/**
	 * The server exports Echo through its loopback service <code>loop</code>, which exports it through the global
	 * service export of the server's global registry, under the URI its loopback service <code>reg</code> prepared
	 * (client ID: the address of <code>loop</code>); the client gets a stub of it.
	 */
	private Echo remoteEcho() throws Exception
	{
		TestNode server = node( "server", 7101, "Echo.Implementation", EchoImpl.class.getName(), "Echo.ExportVia", "loop" );
		server.getService( server.session(), "/Echo/Echo", Echo.class );
		TestNode client = node( "client", 7102, "Instances.Echo", "RemoteEcho", "RemoteEcho.ServiceURI", ECHO_URI.toString() );
		return client.getService( client.session(), "/Echo/RemoteEcho", Echo.class );
	}

	@AfterEach
	void shutdown()
	{
		nodes.forEach( n -> n.shutdown( true ) );
	}

	@Test
	void callThroughStubReachesTheServiceOfTheOtherNode() throws Exception
	{
		Echo echo = remoteEcho();
		assertTrue( Proxy.isProxyClass( echo.getClass() ), "a stub, not the service" );

		assertEquals( "echo:hi", echo.echo( "hi" ) );
		IllegalArgumentException iae = assertThrows( IllegalArgumentException.class, () -> echo.echo( null ) );
		assertEquals( "nothing to echo", iae.getMessage() );

		// the nested listener is exported as callback; the server calls it back through its stub
		List<Integer> heard = new ArrayList<>();
		assertEquals( 3, echo.count( heard::add, 3 ) );
		assertEquals( List.of( 0, 1, 2 ), heard );
	}

	@Test
	void typeOutsideTheAllowListIsRefusedAndShutdownUnregistersTheExport() throws Exception
	{
		Echo echo = remoteEcho();
		TestNode server = nodes.get( 0 );
		GlobalServiceExport gse = server.getGlobalRegistry( server.session() ).getGlobalServiceExport();
		URI[] uris = server.getService( server.session(), "/Echo/Echo", Echo.class ).getURIs();
		assertArrayEquals( new URI[] { ECHO_URI }, uris );
		assertArrayEquals( new boolean[] { true }, gse.isRegisteredService( uris ) );
		EchoImpl.KEPT.clear();
		assertEquals( "x", echo.keep( "x" ) );

		ServiceConnectionException sce = assertThrows( ServiceConnectionException.class, () -> echo.keep( new MutableBoolean( true ) ) );
		assertTrue( causes( sce ).contains( "ForbiddenClassException" ), causes( sce ) );
		assertEquals( List.of( "x" ), EchoImpl.KEPT );

		server.shutdown( false );
		assertArrayEquals( new boolean[] { false }, gse.isRegisteredService( uris ) );
		assertThrows( ServiceConnectionException.class, () -> echo.echo( "hi" ) );
		assertFalse( EchoImpl.KEPT.size() > 1 );
	}

	private static String causes( Throwable t )
	{
		StringBuilder sb = new StringBuilder();
		for ( ; t != null; t = t.getCause() )
		{
			sb.append( t.getClass().getSimpleName() ).append( ' ' );
		}
		return sb.toString();
	}
}
