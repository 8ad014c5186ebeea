package de.bellero.adept2.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.licensing.defaultimplementation.DefaultLicenceManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleServerTest
{
	static final AtomicBoolean LATER_CREATED = new AtomicBoolean();

	/** A service to start after the licence step. */
	public static class LaterService extends AbstractAuthenticatedService
	{
		public LaterService( Configuration configuration, Registry registry ) throws ConfigurationException
		{
			super( configuration, registry, ADEPT2Service.class );
			LATER_CREATED.set( true );
		}
	}

	@Test
	void startWithTheShippedConfigurationEndsAtTheLicenceStep( @TempDir Path data ) throws Exception
	{
		Path later = Paths.get( getClass().getResource( "laterservice" ).toURI() );
		String text = runToTheLicenceStep( later, data, new HashMap<>() );

		assertTrue( text.contains( "'/LicenceManager/LicenceManager' is not available" ), text );
		assertFalse( LATER_CREATED.get(), "a service after the licence step was created" );
	}

	@Test
	void aVariableInTheImplementationIsResolved( @TempDir Path data ) throws Exception
	{
		Path variable = Paths.get( getClass().getResource( "variableimplementation" ).toURI() );
		Map<String, String> properties = new HashMap<>();
		properties.put( "arflow.myclass", DefaultLicenceManager.class.getName() );
		runToTheLicenceStep( variable, data, properties );
	}

	// Runs the server with the configuration directory before the shipped one and returns its output.
	private static String runToTheLicenceStep( Path confDir, Path data, Map<String, String> properties )
	{
		Path shipped = Paths.get( "..", "conf" ).toAbsolutePath();
		properties.put( "arflow.confdir", confDir + File.pathSeparator + shipped );
		properties.put( "arflow.datadir", data.toString() );

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		int exit;
		System.setOut( new PrintStream( out, true, StandardCharsets.UTF_8 ) );
		try
		{
			exit = ConsoleServer.run( properties, System.nanoTime(), new AtomicBoolean() );
		}
		finally
		{
			System.setOut( console );
		}
		String text = out.toString( StandardCharsets.UTF_8 );

		assertEquals( 1, exit, text );
		assertTrue( text.contains( "Problems when creating the RSA key" ), text );
		return text;
	}
}
