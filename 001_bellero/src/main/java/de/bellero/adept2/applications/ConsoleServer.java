package de.bellero.adept2.applications;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.core.registry.BelleRoPlatform;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * Starts the server from the console. The start parameters are the system properties (<code>arflow.confdir</code>,
 * default <code>./conf</code>; <code>arflow.datadir</code>, default <code>./data</code>; see
 * {@link ConfigurationPropertyProvider}). Once the server runs, it prints the licence information and reads console
 * lines until <code>exit</code> (or the end of the input) and shuts down.
 * </p>
 * <p>
 * The exit code is 0 after a shutdown, 1 when the server cannot start.
 * </p>
 */
public final class ConsoleServer
{
	/** The name of the product. */
	public static final String PRODUCT_NAME = "Server";

	private ConsoleServer()
	{
	}

	/**
	 * Runs the server with the system properties as start parameters and exits with its exit code.
	 */
	public static void main( String[] args )
	{
		long start = System.nanoTime();
		ConsoleTools.checkJavaAndExit( PRODUCT_NAME );
		Map<String, String> properties = new HashMap<>();
		for ( String name : System.getProperties().stringPropertyNames() )
		{
			properties.put( name, System.getProperty( name ) );
		}
		System.exit( run( properties, start, new AtomicBoolean() ) );
	}

	/**
	 * Runs the server until <code>exit</code> is read or the stop flag is set.
	 *
	 * @param properties
	 *            the start parameters
	 * @param start
	 *            the time of the start from {@link System#nanoTime()}
	 * @return the exit code
	 */
	public static int run( Map<String, String> properties, long start, AtomicBoolean stop )
	{
		String company = ConsoleTools.printProductInformation( PRODUCT_NAME, ConsoleServer.class );
		BelleRoPlatform platform;
		try
		{
			platform = new BelleRoPlatform( new ConfigurationPropertyProvider( properties ) );
			platform.start();
		}
		catch ( AbortServiceException | RuntimeException e )
		{
			System.out.println( "The server could not be started:" );
			for ( Throwable t = e; t != null; t = t.getCause() )
			{
				System.out.println( "  " + t.getMessage() );
			}
			return 1;
		}
		ConsoleTools.printStartInformation( platform.getRootRegistry(), company, PRODUCT_NAME, start );
		ConsoleTools.retrieveAndPrintLicenceInformation( platform );
		System.out.println( "Type 'exit' to shut the server down." );
		ConsoleTools.printNoEchoHint( true );
		try
		{
			for ( String line = ConsoleTools.nonBlockingReadLine( stop ); line != null; line = ConsoleTools.nonBlockingReadLine( stop ) )
			{
				if ( "exit".equals( line.trim() ) )
				{
					break;
				}
			}
		}
		catch ( IOException ioe )
		{
			System.out.println( "Reading the console failed: " + ioe.getMessage() );
		}
		platform.shutdown();
		System.out.println( "The server has been shut down." );
		return 0;
	}
}
