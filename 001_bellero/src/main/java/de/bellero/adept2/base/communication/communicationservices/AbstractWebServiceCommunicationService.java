package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.javadoc.JavadocService;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * The base of the communication services that export services as web services through the servlet service: each
 * exported service gets a web application at <code>&lt;servlet base URL&gt;&lt;ServletNamePrefix&gt;/&lt;Type&gt;/&lt;Instance&gt;/</code>,
 * whose web service class is found in the package <code>WSDirectoryName</code>. These services make no stubs, callbacks
 * or communication stacks; their URIs are the URLs of the web applications.
 */
@ConfigurationDescription(properties = {
		@Property(name = AbstractWebServiceCommunicationService.CONF_WEB_APP_NAME_PREFIX, isRequired = true, description = "The prefix for the name of the web service servlets. This name is part of the URLs of the web services that are exported by the communication service."),
		@Property(name = AbstractWebServiceCommunicationService.CONF_WS_DIRECTORY_NAME, isRequired = true, description = "The directory (package path ending with \"/\") that houses the web service classes."),
		@Property(name = AbstractWebServiceCommunicationService.CONF_ITERATOR_ALIVE_TIME_EXTENSION, type = Property.Type.LONG, defaultValue = "300000", description = "The time in milliseconds a remote iterator of a web service is kept alive after each use.") })
public abstract class AbstractWebServiceCommunicationService extends AbstractAuthenticatedService
		implements CommunicationService<Object, Object, Object, Object>, ADEPT2RemoteObjectIdentifierFactory
{
	protected static final String CONF_WEB_APP_NAME_PREFIX = "ServletNamePrefix";

	protected static final String CONF_WS_DIRECTORY_NAME = "WSDirectoryName";

	protected static final String CONF_ITERATOR_ALIVE_TIME_EXTENSION = "IteratorAliveTimeExtension";

	protected final String WEB_APP_NAME_PREFIX;

	protected final String WS_DIRECTORY_NAME;

	protected final long ITERATOR_ALIVE_TIME_EXTENSION;

	// null until start() has run
	protected InetAddress serverHostIP;

	protected ADEPT2ServiceExport serviceExport;

	protected AbstractWebServiceCommunicationService( Configuration configuration, Registry registryWrapper ) throws ConfigurationException
	{
		super( configuration, registryWrapper, new String[] { "ServletService", "JavadocService" }, new String[] {}, CommunicationService.class );
		WEB_APP_NAME_PREFIX = configuration.getString( CONF_WEB_APP_NAME_PREFIX );
		WS_DIRECTORY_NAME = configuration.getString( CONF_WS_DIRECTORY_NAME );
		ITERATOR_ALIVE_TIME_EXTENSION = configuration.getLong( CONF_ITERATOR_ALIVE_TIME_EXTENSION );
	}

	@Override
	public void init( URI[] localExportedUris, URI[] globalExportedUris ) throws AbortServiceException
	{
		super.init( localExportedUris, globalExportedUris );
		try
		{
			authenticateService();
		}
		catch ( AuthenticationException ae )
		{
			String msg = "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'";
			throw new AbortServiceException( String.format( msg, Arrays.toString( getURIs() ) ), ae );
		}
	}

	@Override
	public void start() throws AbortServiceException
	{
		super.start();
		SessionToken st = getSessionFactory().getSessionToken( getURIs() );
		ServletService servletService = registry.getServiceOfType( st, "ServletService", ServletService.class );
		JavadocService javadocService = registry.getServiceOfType( st, "JavadocService", JavadocService.class );
		String hostname = servletService.getBaseURL().getHost();
		try
		{
			serverHostIP = InetAddress.getByName( hostname );
		}
		catch ( UnknownHostException uhe )
		{
			String msg = "Host name '%s' of base URL '%s' of servlet container cannot be resolved. Aborting start.";
			throw new ConfigurationException( String.format( msg, hostname, servletService.getBaseURL() ), uhe );
		}
		// "de/bellero/ilm/ws/rest/" gives the class prefix "de.bellero.ilm.ws.rest."
		serviceExport = createServiceExport( servletService, javadocService.getServletBaseUrl(), WS_DIRECTORY_NAME.replace( '/', '.' ) );
	}

	/**
	 * @param javadocBaseUrl
	 *            the URL of the Javadoc
	 * @param wsClassPrefix
	 *            the package prefix of the web service classes
	 * @return the export of this communication service
	 * @throws AbortServiceException
	 *             if the export cannot be created
	 */
	protected abstract ADEPT2ServiceExport createServiceExport( ServletService servletService, URL javadocBaseUrl, String wsClassPrefix )
			throws AbortServiceException;

	@Override
	public ADEPT2ServiceExport getADEPT2ServiceExport()
	{
		return serviceExport;
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always: no callbacks
	 */
	@Override
	public ADEPT2CallbackExport getADEPT2CallbackExport()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always: the clients of the web services are no stubs of this server
	 */
	@Override
	public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always: no callbacks
	 */
	@Override
	public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always: the servlet container carries the messages
	 */
	@Override
	public CommunicationStack<Object, Object> getSkeletonCommunicationStack()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always: no stubs
	 */
	@Override
	public CommunicationStack<Object, Object> getStubCommunicationStack()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always: no stubs
	 */
	@Override
	public InvocationTarget getInvocationTarget()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory()
	{
		return this;
	}

	@Override
	public InetAddress getListeningAddress()
	{
		return serverHostIP;
	}

	@Override
	public String getVersion()
	{
		return "";
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always: the URIs are made by the export when it deploys a web application
	 */
	@Override
	public URI createRemoteObjectIdentifier( String serviceType, String serviceInstance )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws UnsupportedOperationException
	 *             always: no callbacks
	 */
	@Override
	public URI createCallbackIdentifier( Class<?> callbackInterface )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @throws IllegalArgumentException
	 *             if the URI is no HTTP(S) URL of a web application of this communication service
	 */
	@Override
	public void checkServiceURI( URI serviceURI )
	{
		String scheme = serviceURI.getScheme();
		if ( !( "http".equals( scheme ) || "https".equals( scheme ) ) || getInstanceNameFromServiceURI( serviceURI ) == null )
		{
			String msg = "The URI '%s' is no URL of a web service exported by the communication service with the prefix '%s'.";
			throw new IllegalArgumentException( String.format( msg, serviceURI, WEB_APP_NAME_PREFIX ) );
		}
	}

	@Override
	public String getInstanceNameFromServiceURI( URI serviceURI )
	{
		// "/BelleRoREST/Type/Inst/" gives "/Type/Inst"
		String path = serviceURI.getPath();
		String[] splits = path == null ? new String[ 0 ] : path.split( Pattern.quote( "/" ) );
		for ( int i = 0; i + 2 < splits.length; i++ )
		{
			if ( splits[ i ].equals( WEB_APP_NAME_PREFIX ) )
			{
				return registry.getHierarchicalInstanceName( splits[ i + 1 ], splits[ i + 2 ] );
			}
		}
		return null;
	}
}
