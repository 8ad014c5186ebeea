package de.bellero.adept2.core.registry;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.ConfigurationPropertyProvider;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.registry.DefaultServiceRegistry;
import de.bellero.adept2.base.registry.InstanceToInstanceRegistry;
import de.bellero.adept2.base.registry.LocalServiceRegistry;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultClientSessionFactory;
import de.bellero.adept2.core.client.ClientService;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>
 * The platform of one node: it loads the configuration through a {@link UrlConfigurationManager}, creates the root
 * registry and the model factory registry from it, starts the root registry and hands out a client service.
 * </p>
 * <p>
 * Keys of the root configuration:
 * </p>
 *
 * <pre>
 * Registry.Implementation               the class of the root registry (default: DefaultServiceRegistry)
 * ModelFactoryRegistry.Implementation   the class of the model factory registry, configured by the keys below
 *                                       "ModelFactoryRegistry." (none when missing)
 * ServiceAuthUserName, ServiceAuthOrgPosID, ServiceAuthPassword
 *                                       the account the client service authenticates
 * </pre>
 */
public class BelleRoPlatform
{
	/** The key of the root registry class. */
	public static final String CONF_REGISTRY = "Registry.Implementation";

	/** The prefix of the model factory registry's configuration. */
	public static final String CONF_MODEL_FACTORY_REGISTRY = "ModelFactoryRegistry";

	private final Logger logger = LoggerTools.getLogger( BelleRoPlatform.class );

	private final UrlConfigurationManager confMgr;

	private final Configuration rootConfiguration;

	private LocalServiceRegistry rootRegistry;

	private InstanceToInstanceRegistry modelFactoryRegistry;

	private ClientService clientService;

	/**
	 * Loads the configuration of the start parameters.
	 *
	 * @throws ConfigurationException
	 *             if it cannot be loaded
	 */
	public BelleRoPlatform( ConfigurationPropertyProvider propertyProvider ) throws ConfigurationException
	{
		this( new UrlConfigurationManager( propertyProvider ) );
	}

	/**
	 * Uses the configuration of the manager.
	 */
	public BelleRoPlatform( UrlConfigurationManager confMgr )
	{
		this.confMgr = Objects.requireNonNull( confMgr, "confMgr" );
		this.rootConfiguration = confMgr.getRootConfiguration();
	}

	/**
	 * Creates the registries and starts the root registry with its services. If that fails, the services started
	 * so far are shut down again.
	 *
	 * @throws AbortServiceException
	 *             if a registry cannot be created or a service cannot be started
	 */
	public synchronized void start() throws AbortServiceException
	{
		if ( rootRegistry != null )
		{
			throw new AbortServiceException( "The platform has already been started." );
		}
		Class<? extends LocalServiceRegistry> registryClass = loadClass(
				rootConfiguration.getString( CONF_REGISTRY, DefaultServiceRegistry.class.getName() ), LocalServiceRegistry.class );
		rootRegistry = confMgr.createRegistry( registryClass, rootConfiguration, null );
		String mfrClassName = rootConfiguration.getString( CONF_MODEL_FACTORY_REGISTRY + ".Implementation" );
		if ( mfrClassName != null )
		{
			modelFactoryRegistry = confMgr.createRegistry( loadClass( mfrClassName, InstanceToInstanceRegistry.class ),
					rootConfiguration.subset( CONF_MODEL_FACTORY_REGISTRY ), rootRegistry );
			rootRegistry.setModelFactoryRegistry( modelFactoryRegistry );
		}
		String instance = rootRegistry.getInstanceName();
		URI[] uris = { URI.create( "local:" + rootRegistry.getHierarchicalInstanceName( instance, instance ) ) };
		rootRegistry.init( uris, uris );
		rootRegistry.start();
		clientService = new PlatformClientService();
	}

	/**
	 * Shuts the root registry and the model factory registry down.
	 */
	public synchronized void shutdown()
	{
		if ( rootRegistry != null )
		{
			rootRegistry.shutdown( false );
		}
		if ( modelFactoryRegistry != null )
		{
			modelFactoryRegistry.shutdown( false );
		}
		clientService = null;
	}

	/**
	 * @return the root registry, <code>null</code> before {@link #start()}
	 */
	public synchronized LocalServiceRegistry getRootRegistry()
	{
		return rootRegistry;
	}

	/**
	 * @return the configuration of the root registry
	 */
	public Configuration getRootConfiguration()
	{
		return rootConfiguration;
	}

	/**
	 * @return the client service of the platform
	 * @throws AbortServiceException
	 *             if the platform is not running
	 */
	public synchronized ClientService getClientService() throws AbortServiceException
	{
		if ( clientService == null || !rootRegistry.isRunning() )
		{
			throw new AbortServiceException( "The platform is not running." );
		}
		return clientService;
	}

	private static <T> Class<? extends T> loadClass( String className, Class<T> type ) throws ConfigurationException
	{
		try
		{
			return Class.forName( className ).asSubclass( type );
		}
		catch ( ClassNotFoundException | ClassCastException e )
		{
			throw new ConfigurationException( String.format( "The class '%s' is no %s.", className, type.getName() ), e );
		}
	}

	/**
	 * The client service of the platform. It authenticates the service account of the configuration; the sessions
	 * it hands out are sessions of the root registry.
	 */
	private final class PlatformClientService implements ClientService, ClientService.Authentication
	{
		private ClientSessionFactory authenticated;

		@Override
		public Authentication getAuthentication()
		{
			return this;
		}

		@Override
		public ClientSessionFactory authenticate( String userName, long orgPositionID, String password )
				throws AuthenticationException
		{
			String password2;
			try
			{
				password2 = ConfigurationTools.parsePassword( rootConfiguration, "ServiceAuthPassword" );
			}
			catch ( GeneralSecurityException gse )
			{
				throw new AuthenticationException( "The password of the service account cannot be read.", gse );
			}
			if ( userName == null || !userName.equals( rootConfiguration.getString( "ServiceAuthUserName" ) )
					|| orgPositionID != rootConfiguration.getLong( "ServiceAuthOrgPosID", -1L ) || password2 == null
					|| !password2.equals( password ) )
			{
				throw new AuthenticationException( "The user name, organisational position or password is wrong." );
			}
			RichAgent agent = new RichAgent( QualifiedAgent.create( 0L, userName, orgPositionID, null ), userName, null,
					Locale.getDefault(), null );
			logger.fine( () -> "Authenticated " + userName + " at the console." );
			// the sessions carry the registry's own security token
			DefaultClientSessionFactory ret = new DefaultClientSessionFactory( agent.getQualifiedAgent(),
					rootRegistry.getSessionFactory().getSessionToken( null ).getSecurityToken() );
			ret.setAuthenticatedAgent( agent );
			return ret;
		}

		@Override
		public synchronized void setAuthenticatedAgents( ClientSessionFactory sessionFactory )
		{
			authenticated = sessionFactory;
		}

		@Override
		public synchronized RichAgent[] getAuthenticatedAgents()
		{
			return authenticated == null ? new RichAgent[ 0 ] : new RichAgent[] { authenticated.getAuthenticatedAgent() };
		}

		@Override
		public synchronized SessionToken getSessionToken()
		{
			return authenticated == null ? rootRegistry.getSessionFactory().getSessionToken( rootRegistry.getURIs() )
					: authenticated.getSessionToken( rootRegistry.getURIs() );
		}

		@Override
		public synchronized void logoff()
		{
			authenticated = null;
		}

		@Override
		public LicenceManager getLicenceManager() throws AbortServiceException
		{
			return rootRegistry.getServiceOfType( getSessionToken(), "LicenceManager", LicenceManager.class );
		}
	}
}
