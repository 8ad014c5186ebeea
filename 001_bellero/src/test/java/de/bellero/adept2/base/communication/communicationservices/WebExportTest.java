/*
 * Starts a registry node from an in-memory configuration and checks the web side it brings up.
 * Looking up the REST communication service starts the Jetty servlet container and the Javadoc
 * service. The test then checks the container's loopback address and its chosen port, and fetches
 * a Javadoc page over HTTP. It shows that exporting a service fails when the REST resource class
 * looked up for it cannot be found, and that shutting the node down closes the port.
 */
package de.bellero.adept2.base.communication.communicationservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.registry.DefaultServiceRegistry;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The servlet container, the Javadoc and the REST communication service as the registry starts them from
 * configuration (Jetty on a free port of 127.0.0.1). The registry is not started (its start includes the licence
 * step); the test's thread starts the services through it as a starting registry does.
 */
class WebExportTest
{
	/**
	 * Empty service interface whose export via REST is expected to fail: the test asserts that the
	 * resource class looked up for it is not found.
	 */
	public interface Clock extends ADEPT2Service
	{
	}

	public static class ClockImpl extends AbstractAuthenticatedService implements Clock
	{
		public ClockImpl( Configuration configuration, Registry registry ) throws ConfigurationException
		{
			super( configuration, registry, Clock.class );
		}
	}

	public static class Node extends DefaultServiceRegistry
	{
		public Node( UrlConfigurationManager confMgr, Configuration configuration, Registry registry ) throws ConfigurationException
		{
			super( confMgr, configuration, registry );
			// Called on the constructing thread, which is the test's thread; the getService calls
			// below run on that thread and start the services they reach.
			privilegeThread();
		}

		SessionToken session()
		{
			return createSession();
		}
	}

	@Test
	void servletContainerAndRestServiceStartFromConfigurationAndStopWithTheRegistry( @TempDir Path javadoc ) throws Exception
	{
		// The Javadoc service is given this directory, so this file is what the 200 check fetches.
		Files.writeString( javadoc.resolve( "index.html" ), "docs" );
		BaseConfiguration conf = new BaseConfiguration();
		conf.setListDelimiterHandler( new DefaultListDelimiterHandler( ',' ) );
		// Keys and values alternate and are read two at a time below. Port 0 lets the container
		// bind any free port, which the port check reads back. Clock.ExportVia names the REST
		// instance.
		String[] keysAndValues = { "ClusterName", "cluster", "InstanceName", "web", "GlobalStubProxyAnnotationCacheSize", "10",
				"GlobalStubProxyLazyMethodValidTime", "0", "Components.GlobalRegistry", "de.bellero.adept2.base.globalregistry.GlobalRegistry",
				"GlobalRegistry.Implementation", "de.bellero.adept2.base.globalregistry.defaultimplementation.DefaultGlobalRegistry",
				"Components.CommunicationService", CommunicationService.class.getName(), "Instances.CommunicationService", "REST",
				"REST.Implementation", RestCommunicationService.class.getName(), "Components.ServletService", ServletService.class.getName(),
				"ServletService.Implementation", "de.bellero.adept2.base.servletcontainer.defaultimplementation.JettyServletService",
				"ServletService.Host", "127.0.0.1", "ServletService.ExternalHost", "127.0.0.1", "ServletService.Port", "0",
				"Components.JavadocService", "de.bellero.adept2.base.javadoc.JavadocService", "JavadocService.Implementation",
				"de.bellero.adept2.base.javadoc.defaultimplementation.DefaultJavadocService", "JavadocService.Directory", javadoc.toString(),
				"Components.Clock", Clock.class.getName(), "Clock.Implementation", ClockImpl.class.getName(), "Clock.ExportVia", "REST" };
		// Steps by two, so an odd-length array would throw ArrayIndexOutOfBoundsException on its
		// last key.
		for ( int i = 0; i < keysAndValues.length; i += 2 )
		{
			conf.addProperty( keysAndValues[ i ], keysAndValues[ i + 1 ] );
		}
		Node node = new UrlConfigurationManager( conf, Map.of() ).createRegistry( Node.class, conf, null );
		URI[] uris = { URI.create( "local:/web/web" ) };
		node.init( uris, uris );
		SessionToken session = node.session();

		// the communication service requires and so starts the servlet container and the Javadoc
		CommunicationService<?, ?, ?, ?> rest = node.getService( session, "/CommunicationService/REST", CommunicationService.class );
		// The container is already running at this point, so its base URL holds the port actually
		// bound; a port above 0 shows that the configured 0 was replaced.
		URL base = node.getService( session, "/ServletService/ServletService", ServletService.class ).getBaseURL();
		assertEquals( "127.0.0.1", base.getHost() );
		assertTrue( base.getPort() > 0 );
		assertEquals( InetAddress.getByName( "127.0.0.1" ), rest.getListeningAddress() );
		URL doc = new URL( base, "javadoc/index.html" );
		assertEquals( 200, status( doc ) );

		// the export looks for the REST resource of the service's interface by name
		ServiceNotKnownException snke = assertThrows( ServiceNotKnownException.class, () -> node.getService( session, "/Clock/Clock", Clock.class ) );
		// The looked-up class sits in a different package from the test and is named after the
		// nested interface with a Rest suffix; the cause of the failure must name it.
		String expected = "de.bellero.ilm.ws.rest.base.communication.communicationservices.WebExportTest$ClockRest";
		assertTrue( String.valueOf( snke.getCause() ).contains( expected ), String.valueOf( snke.getCause() ) );
		// Nothing was exported for Clock, so its REST path answers 404.
		assertEquals( 404, status( new URL( base, "BelleRoREST/Clock/Clock/" ) ) );

		node.shutdown( false );
		// After shutdown the port is closed, so connecting fails with an IOException instead of
		// returning a status.
		assertThrows( IOException.class, () -> status( doc ) );
	}

	/**
	 * Returns the HTTP status of a GET; the finally block disconnects even when reading the status
	 * throws.
	 */
	private static int status( URL url ) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try
		{
			return conn.getResponseCode();
		}
		finally
		{
			conn.disconnect();
		}
	}
}
