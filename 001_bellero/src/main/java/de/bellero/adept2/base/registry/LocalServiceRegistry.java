package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants.CommunicationProtocol;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.service.SessionFactoryProvider;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.SerialisablePair;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>
 * A registry of the services of one node. It creates them from its configuration, starts the services they require
 * before them, hands them out by name and type and shuts them down in the reverse order of their start. A service
 * is named by its hierarchical instance name <code>/&lt;ComponentType&gt;/&lt;SimpleInstanceName&gt;</code>.
 * </p>
 * <p>
 * The configuration declares:
 * </p>
 *
 * <pre>
 * Components.&lt;Type&gt;                   the interface of the services of the component type
 * Instances.&lt;Type&gt;                    the instances of the type; without it the one instance is named like the type
 * &lt;Instance&gt;.Implementation           the class of a local service, or the service object itself
 * &lt;Instance&gt;.InstantiationMode        how the service is created (SINGLETON)
 * &lt;Instance&gt;.&lt;Type&gt;                 the instance of the type the instance uses (default: the first instance)
 * AutoStartServices                   the instances started with the registry, in this order
 * </pre>
 * <p>
 * A service class has a public constructor <code>(Configuration, Registry)</code>; it gets the keys below
 * <code>&lt;Instance&gt;.</code> (with the defaults of its {@link ConfigurationDescription}) and a
 * {@link RegistryWrapper}. A service is constructed, the services it requires (see
 * {@link AbstractAuthenticatedService}) are started, its URIs are prepared, it is initialised, started and exported.
 * </p>
 * <p>
 * Sessions are signed with a key pair the registry makes at its creation; its {@link SessionFactory} (by default
 * {@link DefaultSessionFactory}) checks them. Until the registry has started, only the threads starting it (and
 * early services) get services; other threads wait.
 * </p>
 */
@ConfigurationDescription(properties = {
		@Property(name = "AutoStartServices", description = "The simple instance names of the services started with the registry, in this order."),
		@Property(name = "NodeName", description = "The name of this node; default: the host name."),
		@Property(name = "SessionFactory", defaultValue = "de.bellero.adept2.base.sessionmanagement.defaultimplementation.DefaultSessionFactory", description = "The class of the session factory, with a constructor (SignedSecurityToken, RSAPublicKey)."),
		@Property(name = "Components.<Type>", documentationOnly = true, description = "The interface of the services of the component type."),
		@Property(name = "Instances.<Type>", documentationOnly = true, description = "The instances of the component type; without it the one instance is named like the type."),
		@Property(name = "<InstanceName>.Implementation", documentationOnly = true, description = "The class of the local service, or the service object."),
		@Property(name = "<InstanceName>.InstantiationMode", documentationOnly = true, defaultValue = "SINGLETON", description = "How the service is created.") },
		validator = LocalServiceRegistry.ConfigurationValidator.class)
public abstract class LocalServiceRegistry implements Registry, ADEPT2Service, LogService, SessionFactoryProvider
{
	/** The states of a registry. */
	private enum RunState
	{
		NEW, STARTING, RUNNING, FAILED, SHUT_DOWN
	}

	/** A declared local service and its object. */
	private static final class ServiceRecord
	{
		ADEPT2Service service;

		boolean starting;

		boolean started;

		Throwable failure;

		ObjectName mbeanName;
	}

	protected final Logger logger = LoggerTools.getLogger( getClass() );

	/** The configuration of the registry. */
	protected final Configuration configuration;

	/** The declared instances by hierarchical instance name; synchronise on it for compound changes. */
	protected final Map<String, InstanceInformation> declaredInstances = Collections.synchronizedMap( new HashMap<>() );

	/** The hierarchical name of the default (first) instance of each declared component type. */
	protected final Map<String, String> defaultInstances = new ConcurrentHashMap<>();

	/** The instances to start with the registry; simple names until they are declared, then hierarchical ones. */
	protected final List<String> autoStartServices;

	/** The name of this node. */
	protected final String nodeName;

	/** The release of the platform (version, build date), may be <code>null</code>. */
	protected final SerialisablePair<String, String> release;

	/**
	 * For each thread, the stack of the component types required by the services it is starting; a service's
	 * entry gets the types it turns out to need while it starts.
	 */
	protected final ThreadLocal<Stack<String[]>> startingRequiredServices = new ThreadLocal<>();

	private final UrlConfigurationManager confMgr;

	// type -> interface class name
	private final Map<String, String> componentInterfaces = new HashMap<>();

	private final Map<String, ServiceRecord> records = new HashMap<>();

	// started services in the order of their start; guarded by records
	private final List<String> startOrder = new ArrayList<>();

	private final Map<String, AtomicLong> globalSequences = new ConcurrentHashMap<>();

	private final ThreadLocal<Boolean> privileged = new ThreadLocal<>();

	private final SessionFactory sessionFactory;

	private InstanceToInstanceRegistry mfRegistry;

	private ModelViewerProvider mvProvider;

	private volatile URI[] localUris = new URI[ 0 ];

	private volatile URI[] uris = new URI[ 0 ];

	// guarded by this
	private RunState runState = RunState.NEW;

	/** The time the registry was created, which its {@link #ping()} returns. */
	private final long creationTime = System.currentTimeMillis();

	// guarded by this
	private int activeSessions;

	/**
	 * Creates the registry and reads the declarations of its configuration.
	 *
	 * @param confMgr
	 *            the configuration manager that prepares the configurations of the services
	 * @param registry
	 *            the registry above this one, <code>null</code> for the root registry (services are not looked up
	 *            there)
	 * @param release
	 *            the release of the platform, may be <code>null</code>
	 * @throws ConfigurationException
	 *             if the declarations are not valid
	 */
	protected LocalServiceRegistry( UrlConfigurationManager confMgr, Configuration configuration, Registry registry,
			SerialisablePair<String, String> release ) throws ConfigurationException
	{
		this.confMgr = confMgr;
		this.configuration = configuration;
		this.release = release;
		this.nodeName = configuration.getString( "NodeName", localHostName() );
		this.autoStartServices = Collections.synchronizedList(
				new ArrayList<>( ConfigurationTools.getList( configuration, "AutoStartServices" ) ) );
		this.sessionFactory = createSessionFactory( configuration.getString( "SessionFactory",
				DefaultSessionFactory.class.getName() ) );

		for ( Iterator<String> keys = configuration.getKeys( "Components" ); keys.hasNext(); )
		{
			String key = keys.next();
			String type = key.substring( "Components.".length() );
			componentInterfaces.put( type, configuration.getString( key ) );
			List<String> instances = instances( configuration, type );
			defaultInstances.put( type, getHierarchicalInstanceName( type, instances.get( 0 ) ) );
			for ( String instance : instances )
			{
				readMetaConfiguration( configuration, type, instance );
			}
		}
	}

	/**
	 * @return the simple names of the instances of the component type (key <code>Instances.&lt;Type&gt;</code>),
	 *         without that key the type itself
	 */
	static List<String> instances( Configuration configuration, String type )
	{
		List<String> ret = ConfigurationTools.getList( configuration, "Instances." + type );
		if ( ret.isEmpty() )
		{
			ret.add( type );
		}
		return ret;
	}

	/**
	 * Declares an instance from the configuration: a local service where it has an implementation. The instance is
	 * put under its hierarchical name, also in the auto-start list.
	 *
	 * @throws ConfigurationException
	 *             if the declaration is not valid
	 */
	protected void readMetaConfiguration( Configuration registryConfiguration, String componentType, String simpleInstanceName )
			throws ConfigurationException
	{
		String instanceName = getHierarchicalInstanceName( componentType, simpleInstanceName );
		String key = simpleInstanceName + ".Implementation";
		synchronized ( autoStartServices )
		{
			int index = autoStartServices.indexOf( simpleInstanceName );
			if ( index >= 0 )
			{
				autoStartServices.set( index, instanceName );
			}
		}
		if ( !ConfigurationTools.propertyPresent( registryConfiguration, key ) )
		{
			return;
		}
		Object value = registryConfiguration.getProperty( key );
		ServiceInformation information;
		if ( value instanceof String )
		{
			InstantiationMode mode = getInstantiationMode( componentType, simpleInstanceName, registryConfiguration );
			information = ServiceInformation.createLocalService( componentType, mode, registryConfiguration.getString( key ) );
		}
		else if ( value instanceof ADEPT2Service )
		{
			information = ServiceInformation.createLocalServiceForObject( componentType, (ADEPT2Service) value );
			checkAndStoreProvidedObject( instanceName, information );
		}
		else
		{
			String msg = "The implementation of service '%s' is a %s, neither a class name nor an %s.";
			throw new ConfigurationException( String.format( msg, instanceName, value.getClass().getName(), ADEPT2Service.class.getName() ) );
		}
		declaredInstances.put( instanceName, information );
		logger.fine( () -> "Service '" + instanceName + "' declared as local service." );
	}

	/**
	 * @return the instantiation mode of the instance (key <code>&lt;Instance&gt;.InstantiationMode</code>)
	 * @throws ConfigurationException
	 *             if the mode is not known
	 */
	protected InstantiationMode getInstantiationMode( String componentType, String simpleInstanceName, Configuration conf )
			throws ConfigurationException
	{
		String value = conf.getString( simpleInstanceName + ".InstantiationMode", InstantiationMode.SINGLETON.name() );
		try
		{
			return InstantiationMode.valueOf( value.trim() );
		}
		catch ( IllegalArgumentException iae )
		{
			throw new ConfigurationException( String.format( "The instantiation mode '%s' of '%s' is not known.", value,
					simpleInstanceName ), iae );
		}
	}

	/**
	 * Checks that a service handed in as object implements the interface of its type and keeps it.
	 *
	 * @throws ConfigurationException
	 *             if it does not
	 */
	protected void checkAndStoreProvidedObject( String instanceName, ServiceInformation information )
			throws ConfigurationException
	{
		Object object = information.getProvidedObject();
		checkSupertype( instanceName, getInterfaceForComponentType( getComponentType( instanceName ) ), object.getClass() );
		synchronized ( records )
		{
			record( instanceName ).service = (ADEPT2Service) object;
		}
	}

	/**
	 * @return the information on the declared service
	 * @throws ConfigurationException
	 *             if no such service is declared
	 */
	protected ServiceInformation getServiceInformation( String instanceName ) throws ConfigurationException
	{
		InstanceInformation information = instanceName == null ? null : declaredInstances.get( instanceName );
		if ( !( information instanceof ServiceInformation ) )
		{
			throw new ConfigurationException( String.format( "The service '%s' is not declared.", instanceName ) );
		}
		return (ServiceInformation) information;
	}

	/**
	 * Sets the registry of the model factories, which the services get through their {@link RegistryWrapper}s. Call
	 * it before the services are created.
	 */
	public void setModelFactoryRegistry( InstanceToInstanceRegistry mfRegistry )
	{
		this.mfRegistry = mfRegistry;
		this.mvProvider = mfRegistry instanceof ModelViewerProvider ? (ModelViewerProvider) mfRegistry : null;
	}

	// ---------------------------------------------------------------- names

	@Override
	public String getHierarchicalInstanceName( String componentType, String simpleInstanceName )
	{
		return "/" + componentType + "/" + simpleInstanceName;
	}

	@Override
	public String getComponentType( String hierarchicalInstanceName )
	{
		return splitName( hierarchicalInstanceName )[ 0 ];
	}

	@Override
	public String getSimpleInstanceName( String hierarchicalInstanceName )
	{
		return splitName( hierarchicalInstanceName )[ 1 ];
	}

	private static String[] splitName( String name )
	{
		String[] ret = name == null || !name.startsWith( "/" ) ? null : name.substring( 1 ).split( "/", 2 );
		if ( ret == null || ret.length != 2 || ret[ 0 ].isEmpty() || ret[ 1 ].isEmpty() )
		{
			throw new IllegalArgumentException( String.format( "'%s' is no hierarchical instance name.", name ) );
		}
		return ret;
	}

	@Override
	public Class<?> getInterfaceForComponentType( String componentType ) throws ConfigurationException
	{
		String name = componentInterfaces.get( componentType );
		if ( name == null )
		{
			throw new ConfigurationException( String.format( "The component type '%s' is not declared.", componentType ) );
		}
		try
		{
			return Class.forName( name );
		}
		catch ( ClassNotFoundException cnfe )
		{
			throw new ConfigurationException( String.format( "The interface '%s' of component type '%s' is not found.", name,
					componentType ), cnfe );
		}
	}

	/**
	 * @throws ConfigurationException
	 *             if the sub-type is no sub-type of the super-type
	 */
	protected void checkSupertype( String serviceName, Class<?> superType, Class<?> subType ) throws ConfigurationException
	{
		if ( subType == null || !superType.isAssignableFrom( subType ) )
		{
			String msg = "The service '%s' of type %s is no %s.";
			throw new ConfigurationException( String.format( msg, serviceName, subType == null ? null : subType.getName(),
					superType.getName() ) );
		}
	}

	/**
	 * @return the hierarchical name of the instance of the component type that the instance uses: the one named by
	 *         <code>&lt;Instance&gt;.&lt;Type&gt;</code>, else the default instance of the type
	 */
	protected String resolveUsedInstance( String requestingService, String componentType )
	{
		String used = null;
		if ( requestingService != null )
		{
			try
			{
				used = configuration.getString( getSimpleInstanceName( requestingService ) + "." + componentType );
			}
			catch ( IllegalArgumentException iae )
			{
				// not a service name: use the default
			}
		}
		if ( used != null )
		{
			return getHierarchicalInstanceName( componentType, used );
		}
		String ret = defaultInstances.get( componentType );
		return ret != null ? ret : getHierarchicalInstanceName( componentType, componentType );
	}

	// ---------------------------------------------------------------- getting and starting services

	@Override
	public <T extends ADEPT2Service> T getService( SessionToken session, String serviceName, Class<T> serviceType )
			throws ServiceNotKnownException
	{
		sessionActive( session );
		try
		{
			ServiceInformation information;
			try
			{
				information = getServiceInformation( serviceName );
			}
			catch ( ConfigurationException ce )
			{
				throw new ServiceNotKnownException( serviceName, ce );
			}
			if ( information == null || information.isRemote() )
			{
				throw new ServiceNotKnownException( serviceName, "it is no local service of this registry." );
			}
			awaitStart( serviceName );
			ADEPT2Service service = startService( session, serviceName, information );
			try
			{
				checkSupertype( serviceName, serviceType, service.getClass() );
			}
			catch ( ConfigurationException ce )
			{
				throw new ServiceNotKnownException( serviceName, ce );
			}
			return serviceType.cast( service );
		}
		finally
		{
			sessionFinished( session );
		}
	}

	@Override
	public <T extends ADEPT2Service> T getService( SessionToken session, URI[] serviceURIs, Class<T> serviceType )
			throws ServiceNotKnownException
	{
		URI uri = chooseAppropriateURI( serviceURIs );
		if ( uri == null )
		{
			throw new ServiceNotKnownException( serviceURIs, "none of them is a URI of this registry." );
		}
		checkServiceURI( session, uri );
		return getService( session, getInstanceNameFromServiceURI( uri ), serviceType );
	}

	@Override
	public <T extends ADEPT2Service> T getServiceOfType( SessionToken session, String componentType, Class<T> serviceType )
			throws ServiceNotKnownException
	{
		return getService( session, resolveUsedInstance( null, componentType ), serviceType );
	}

	/**
	 * @return the service of the component type that the instance uses
	 * @throws ServiceNotKnownException
	 *             if it is not known or cannot be started
	 */
	protected <T extends ADEPT2Service> T getServiceForInstance( SessionToken session, String hierarchicalInstanceName,
			String componentType, Class<T> serviceType ) throws ServiceNotKnownException
	{
		return getService( session, resolveUsedInstance( hierarchicalInstanceName, componentType ), serviceType );
	}

	/**
	 * @return the object of the declared local service, constructed if need be but not necessarily started;
	 *         <code>null</code> if the service is a remote one
	 * @throws ConfigurationException
	 *             if it is not declared, cannot be constructed or is no <code>T</code>
	 */
	protected <T extends ADEPT2Service> T getLocalServiceObject( SessionToken session, String serviceName, Class<T> requestedType )
			throws ConfigurationException
	{
		ServiceInformation information = getServiceInformation( serviceName );
		if ( information == null || information.isRemote() )
		{
			return null;
		}
		ServiceRecord rec;
		synchronized ( records )
		{
			rec = record( serviceName );
		}
		synchronized ( rec )
		{
			if ( rec.service == null )
			{
				try
				{
					rec.service = construct( serviceName, information );
				}
				catch ( ConfigurationException ce )
				{
					throw ce;
				}
				catch ( AbortServiceException ase )
				{
					throw new ConfigurationException( String.format( "The service '%s' cannot be created.", serviceName ), ase );
				}
			}
			checkSupertype( serviceName, requestedType, rec.service.getClass() );
			return requestedType.cast( rec.service );
		}
	}

	// Starts the service once; a second request waits for the first. A failure is kept and reported again.
	private ADEPT2Service startService( SessionToken session, String serviceName, ServiceInformation information )
			throws ServiceNotKnownException
	{
		ServiceRecord rec;
		synchronized ( records )
		{
			rec = record( serviceName );
		}
		synchronized ( rec )
		{
			if ( rec.started )
			{
				return rec.service;
			}
			if ( rec.failure != null )
			{
				throw new ServiceNotKnownException( serviceName, rec.failure );
			}
			if ( rec.starting )
			{
				throw new ServiceNotKnownException( serviceName, "it requires itself through the services it requires." );
			}
			rec.starting = true;
			Stack<String[]> stack = startingRequiredServices.get();
			if ( stack == null )
			{
				stack = new Stack<>();
				startingRequiredServices.set( stack );
			}
			boolean initialised = false;
			boolean pushed = false;
			try
			{
				if ( rec.service == null )
				{
					rec.service = construct( serviceName, information );
				}
				stack.push( rec.service instanceof AbstractAuthenticatedService
						? ( (AbstractAuthenticatedService) rec.service ).getRequiredServices() : new String[ 0 ] );
				pushed = true;
				SessionToken child = createChildSession( session );
				for ( String dependency : new ServiceNameResolution( child ).resolveDependencies( serviceName, rec.service ) )
				{
					getService( child, dependency, ADEPT2Service.class );
				}
				ServiceExportInformation exportInformation = prepareExport( session, serviceName, rec.service );
				rec.service.init( exportInformation.getLocalServiceUris(), exportInformation.getServiceUris() );
				initialised = true;
				rec.service.start();
				exportService( session, serviceName, rec.service, exportInformation );
				rec.started = true;
				rec.mbeanName = registerMBean( serviceName, rec.service );
				synchronized ( records )
				{
					startOrder.add( serviceName );
				}
				String[] dependencies = stack.peek();
				logger.info( dependencies.length == 0 ? String.format( "Service '%s' started.", serviceName )
						: String.format( "Service '%s' started (requires %s).", serviceName, String.join( ", ", dependencies ) ) );
				return rec.service;
			}
			catch ( AbortServiceException | RuntimeException e )
			{
				rec.failure = e;
				logger.warning( String.format( "Service '%s' cannot be started: %s", serviceName, e ) );
				logger.log( Level.FINE, "The failure in detail:", e );
				if ( initialised )
				{
					shutdownQuietly( serviceName, rec.service, true );
				}
				throw new ServiceNotKnownException( serviceName, e );
			}
			finally
			{
				rec.starting = false;
				if ( pushed )
				{
					stack.pop();
				}
				if ( stack.isEmpty() )
				{
					startingRequiredServices.remove();
				}
			}
		}
	}

	// Creates the service object with its configuration and registry wrapper.
	private ADEPT2Service construct( String serviceName, ServiceInformation information ) throws AbortServiceException
	{
		if ( information.getProvidedObject() != null )
		{
			return (ADEPT2Service) information.getProvidedObject();
		}
		String className = information.getImplementationClass();
		Class<?> implClass;
		try
		{
			implClass = Class.forName( className );
		}
		catch ( ClassNotFoundException cnfe )
		{
			throw new ConfigurationException( String.format( "The class '%s' of service '%s' is not found.", className, serviceName ), cnfe );
		}
		checkSupertype( serviceName, getInterfaceForComponentType( getComponentType( serviceName ) ), implClass );
		Configuration serviceConfiguration = configuration.subset( getSimpleInstanceName( serviceName ) );
		if ( confMgr != null )
		{
			confMgr.configure( implClass, serviceConfiguration );
		}
		Registry wrapper = createRegistryWrapper( serviceName, false, mfRegistry, mvProvider );
		try
		{
			return (ADEPT2Service) implClass.getConstructor( Configuration.class, Registry.class )
					.newInstance( serviceConfiguration, wrapper );
		}
		catch ( InvocationTargetException ite )
		{
			Throwable cause = ite.getCause();
			if ( cause instanceof AbortServiceException )
			{
				throw (AbortServiceException) cause;
			}
			if ( cause instanceof RuntimeException )
			{
				throw (RuntimeException) cause;
			}
			throw new AbortServiceException( String.format( "The service '%s' cannot be created.", serviceName ), cause );
		}
		catch ( ReflectiveOperationException roe )
		{
			String msg = "The class '%s' of service '%s' has no public constructor (Configuration, Registry).";
			throw new ConfigurationException( String.format( msg, className, serviceName ), roe );
		}
	}

	private ServiceRecord record( String serviceName )
	{
		return records.computeIfAbsent( serviceName, name -> new ServiceRecord() );
	}

	/**
	 * Prepares the URIs of a service before it is initialised. A local service gets its <code>local:</code> URI.
	 *
	 * @throws AbortServiceException
	 *             if the URIs cannot be prepared
	 */
	protected ServiceExportInformation prepareExport( SessionToken session, String serviceName, ADEPT2Service service )
			throws AbortServiceException
	{
		try
		{
			URI uri = new URI( CommunicationProtocol.COMM_LOCAL.getScheme(), null, serviceName, null );
			return new ServiceExportInformation( new ADEPT2ServiceExport[ 0 ], new URI[] { uri } );
		}
		catch ( URISyntaxException use )
		{
			throw new ConfigurationException( String.format( "No URI can be made for service '%s'.", serviceName ), use );
		}
	}

	/**
	 * Exports a started service as prepared; a local service needs no export.
	 *
	 * @throws AbortServiceException
	 *             if the service cannot be exported
	 */
	protected void exportService( SessionToken session, String serviceName, ADEPT2Service service,
			ServiceExportInformation serviceExportInformation ) throws AbortServiceException
	{
		// nothing to export for a local service
	}

	/**
	 * Withdraws the exports of a service before it is shut down; a local service has none.
	 */
	protected void unpublishService( SessionToken session, String serviceName, ADEPT2Service service )
	{
		// nothing to withdraw for a local service
	}

	/**
	 * Starts the services to start with the registry, in their order.
	 *
	 * @throws AbortServiceException
	 *             if one of them cannot be started
	 */
	protected void autoStartServices() throws AbortServiceException
	{
		SessionToken session = createSession();
		List<String> names;
		synchronized ( autoStartServices )
		{
			names = new ArrayList<>( autoStartServices );
		}
		for ( String name : names )
		{
			getService( session, name, ADEPT2Service.class );
		}
	}

	/**
	 * Runs the starters in parallel and waits for all of them.
	 *
	 * @throws ExecutionException
	 *             with the failure of the first starter that failed
	 */
	protected void syncExecute( ServiceStarter[] starters ) throws ExecutionException
	{
		if ( starters.length == 0 )
		{
			return;
		}
		ExecutorService executor = Executors.newFixedThreadPool( Math.min( starters.length, 8 ) );
		try
		{
			List<Future<Boolean>> futures = new ArrayList<>();
			for ( ServiceStarter starter : starters )
			{
				futures.add( executor.submit( starter ) );
			}
			for ( Future<Boolean> future : futures )
			{
				try
				{
					future.get();
				}
				catch ( InterruptedException ie )
				{
					Thread.currentThread().interrupt();
					throw new ExecutionException( "Interrupted while starting services.", ie );
				}
			}
		}
		finally
		{
			executor.shutdownNow();
		}
	}

	/**
	 * Marks the current thread as one that gets services while the registry starts.
	 *
	 * @return whether the thread was not marked before (and the caller is to unmark it)
	 */
	protected boolean privilegeThread()
	{
		if ( Boolean.TRUE.equals( privileged.get() ) )
		{
			return false;
		}
		privileged.set( Boolean.TRUE );
		return true;
	}

	/**
	 * Removes the mark of {@link #privilegeThread()}.
	 */
	protected void unprivilegeThread()
	{
		privileged.remove();
	}

	// Lets a thread that is not privileged wait until the registry has started.
	private synchronized void awaitStart( String serviceName ) throws ServiceNotKnownException
	{
		if ( Boolean.TRUE.equals( privileged.get() ) )
		{
			// the threads starting the registry get services before it runs; the shutdown itself still reaches the
			// running services (e.g. the communication services to unexport)
			return;
		}
		while ( runState == RunState.NEW || runState == RunState.STARTING )
		{
			try
			{
				wait();
			}
			catch ( InterruptedException ie )
			{
				Thread.currentThread().interrupt();
				throw new ServiceNotKnownException( serviceName, "interrupted while the registry starts." );
			}
		}
		if ( runState == RunState.FAILED || runState == RunState.SHUT_DOWN )
		{
			throw new ServiceNotKnownException( serviceName, "the registry is not running." );
		}
	}

	// ---------------------------------------------------------------- URIs

	/**
	 * @return the first URI of this registry (scheme <code>local</code>), <code>null</code> if there is none
	 */
	protected URI chooseAppropriateURI( URI[] serviceURIs )
	{
		for ( URI uri : serviceURIs )
		{
			if ( CommunicationProtocol.COMM_LOCAL.getScheme().equals( uri.getScheme() ) )
			{
				return uri;
			}
		}
		return null;
	}

	/**
	 * Checks that the URI names a service of this registry.
	 *
	 * @throws ServiceNotKnownException
	 *             if its scheme is not <code>local</code>
	 * @throws IllegalArgumentException
	 *             if its path is no hierarchical instance name
	 */
	protected void checkServiceURI( SessionToken session, URI serviceURI ) throws ServiceNotKnownException
	{
		if ( !CommunicationProtocol.COMM_LOCAL.getScheme().equals( serviceURI.getScheme() ) )
		{
			throw new ServiceNotKnownException( new URI[] { serviceURI }, "it is no URI of this registry." );
		}
		checkServiceUriSyntax( serviceURI );
	}

	/**
	 * @throws IllegalArgumentException
	 *             if the path of the URI is no hierarchical instance name
	 */
	protected void checkServiceUriSyntax( URI serviceURI )
	{
		splitName( serviceURI.getPath() );
	}

	@Override
	public String getInstanceNameFromServiceURI( URI serviceURI ) throws ServiceNotKnownException
	{
		checkServiceUriSyntax( serviceURI );
		return serviceURI.getPath();
	}

	// ---------------------------------------------------------------- sessions

	/**
	 * @return a new session of the registry
	 */
	protected SessionToken createSession()
	{
		return sessionFactory.getSessionToken( getURIs() );
	}

	/**
	 * @return a new child session of the session, in the name of the registry
	 */
	protected SessionToken createChildSession( SessionToken session )
	{
		return session == null ? createSession() : sessionFactory.getChildSession( session, getURIs() );
	}

	/**
	 * Marks the begin of a call in the session.
	 */
	protected synchronized void sessionActive( SessionToken session )
	{
		activeSessions++;
	}

	/**
	 * Marks the end of a call begun with {@link #sessionActive(SessionToken)}.
	 */
	protected synchronized void sessionFinished( SessionToken session )
	{
		activeSessions--;
		notifyAll();
	}

	@Override
	public SessionFactory getSessionFactory()
	{
		return sessionFactory;
	}

	private SessionFactory createSessionFactory( String className ) throws ConfigurationException
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
			generator.initialize( 2048 );
			KeyPair keys = generator.generateKeyPair();
			QualifiedAgent agent = QualifiedAgent.create( 0, "registry@" + nodeName, 0, "Registry" );
			SignedSecurityToken token = SignedSecurityToken.sign( agent, Collections.emptyList(), keys.getPrivate() );
			return (SessionFactory) Class.forName( className ).getConstructor( SignedSecurityToken.class, RSAPublicKey.class )
					.newInstance( token, keys.getPublic() );
		}
		catch ( GeneralSecurityException | ReflectiveOperationException | ClassCastException e )
		{
			throw new ConfigurationException( String.format( "The session factory '%s' cannot be created.", className ), e );
		}
	}

	// ---------------------------------------------------------------- life cycle of the registry

	@Override
	public void init( URI[] localExportedUris, URI[] globalExportedUris ) throws AbortServiceException
	{
		this.localUris = localExportedUris == null ? new URI[ 0 ] : localExportedUris.clone();
		this.uris = globalExportedUris == null ? this.localUris : globalExportedUris.clone();
	}

	/**
	 * Starts the services to start with the registry. If one fails, the services started so far are shut down.
	 *
	 * @throws AbortServiceException
	 *             if a service cannot be started
	 */
	@Override
	public void start() throws AbortServiceException
	{
		synchronized ( this )
		{
			if ( runState != RunState.NEW )
			{
				throw new AbortServiceException( "The registry has already been started." );
			}
			runState = RunState.STARTING;
		}
		boolean unprivilege = privilegeThread();
		RunState result = RunState.FAILED;
		try
		{
			autoStartServices();
			result = RunState.RUNNING;
		}
		finally
		{
			if ( unprivilege )
			{
				unprivilegeThread();
			}
			synchronized ( this )
			{
				if ( runState == RunState.SHUT_DOWN )
				{
					// shut down while starting: the services started since are shut down as well
					result = RunState.FAILED;
				}
				else
				{
					runState = result;
				}
				notifyAll();
			}
			if ( result == RunState.FAILED )
			{
				shutdownServices( true );
			}
		}
	}

	/**
	 * Shuts the started services down in the reverse order of their start.
	 */
	@Override
	public void shutdown( boolean emergency )
	{
		synchronized ( this )
		{
			runState = RunState.SHUT_DOWN;
			notifyAll();
			boolean interrupted = false;
			while ( !emergency && activeSessions > 0 )
			{
				try
				{
					wait();
				}
				catch ( InterruptedException ie )
				{
					interrupted = true;
					emergency = true;
				}
			}
			if ( interrupted )
			{
				Thread.currentThread().interrupt();
			}
		}
		shutdownServices( emergency );
	}

	private void shutdownServices( boolean emergency )
	{
		List<String> names;
		synchronized ( records )
		{
			names = new ArrayList<>( startOrder );
			startOrder.clear();
		}
		Collections.reverse( names );
		SessionToken session = createSession();
		boolean unprivilege = privilegeThread();
		try
		{
			for ( String name : names )
			{
				ServiceRecord rec;
				synchronized ( records )
				{
					rec = records.get( name );
				}
				unpublishService( session, name, rec.service );
				unregisterMBean( rec.mbeanName );
				shutdownQuietly( name, rec.service, emergency );
				rec.started = false;
			}
		}
		finally
		{
			if ( unprivilege )
			{
				unprivilegeThread();
			}
		}
	}

	private void shutdownQuietly( String name, ADEPT2Service service, boolean emergency )
	{
		try
		{
			service.shutdown( emergency );
			logger.info( String.format( "Service '%s' shut down.", name ) );
		}
		catch ( RuntimeException re )
		{
			logger.log( Level.WARNING, String.format( "Service '%s' failed to shut down.", name ), re );
		}
	}

	/**
	 * @return whether the registry has started and is not shut down
	 */
	public synchronized boolean isRunning()
	{
		return runState == RunState.RUNNING;
	}

	@Override
	public long ping()
	{
		return creationTime;
	}

	@Override
	public URI[] getURIs()
	{
		return uris.clone();
	}

	@Override
	public URI[] getLocalUris()
	{
		return localUris.clone();
	}

	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName()
	{
		return new SerialisableTriple<>( getClusterName(), nodeName, getInstanceName() );
	}

	@Override
	public <T> T getModelFactory( String factoryType, Class<T> factoryClass ) throws ServiceNotKnownException
	{
		if ( mfRegistry == null )
		{
			throw new ServiceNotKnownException( factoryType, "no model factory registry is configured." );
		}
		try
		{
			return mfRegistry.getUsedObjectForInstance( getInstanceName(), factoryType, factoryClass );
		}
		catch ( ConfigurationException ce )
		{
			throw new ServiceNotKnownException( factoryType, ce );
		}
	}

	@Override
	public Logger getClassSpecificJulLogger( Class<?> clazz )
	{
		return LoggerTools.getLogger( clazz );
	}

	/**
	 * Tells the configuration manager that the default data source may have become available.
	 *
	 * @param force
	 *            whether to tell it again
	 */
	protected void notifyDataSourceToConfMgr( boolean force )
	{
		if ( confMgr != null )
		{
			confMgr.notifyDataSource( force );
		}
	}

	/**
	 * @return the registry-wide counter of the name
	 */
	protected AtomicLong getGlobalSequence( String name )
	{
		return globalSequences.computeIfAbsent( name, n -> new AtomicLong() );
	}

	/**
	 * @return the view of this registry for the service
	 * @param earlyService
	 *            whether the service gets services before the registry has started
	 */
	protected Registry createRegistryWrapper( String serviceName, boolean earlyService, InstanceToInstanceRegistry mfRegistry,
			ModelViewerProvider mvProvider )
	{
		return new RegistryWrapper( getClusterName(), nodeName, release, serviceName, earlyService, this, mfRegistry, mvProvider );
	}

	/**
	 * @return the name under which the service is registered as MBean when it is one
	 * @throws MalformedObjectNameException
	 *             if the name holds characters JMX does not allow
	 */
	protected ObjectName createMBeanName( String serviceName ) throws MalformedObjectNameException
	{
		return new ObjectName( String.format( "com.bellero.bpm.jmx:type=%s,instance=%s", getComponentType( serviceName ),
				getSimpleInstanceName( serviceName ) ) );
	}

	// Registers a service that is a compliant MBean; others are left out.
	private ObjectName registerMBean( String serviceName, ADEPT2Service service )
	{
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try
		{
			ObjectName name = createMBeanName( serviceName );
			server.registerMBean( service, name );
			return name;
		}
		catch ( JMException | RuntimeException e )
		{
			logger.finer( () -> String.format( "Service '%s' is not registered as MBean: %s", serviceName, e ) );
			return null;
		}
	}

	private void unregisterMBean( ObjectName name )
	{
		if ( name != null )
		{
			try
			{
				ManagementFactory.getPlatformMBeanServer().unregisterMBean( name );
			}
			catch ( JMException e )
			{
				logger.finer( () -> "MBean " + name + " could not be unregistered: " + e );
			}
		}
	}

	private static String localHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch ( UnknownHostException uhe )
		{
			return "localhost";
		}
	}

	/**
	 * Resolves the component types a service depends on to the services it uses, in the name of a session.
	 */
	protected class ServiceNameResolution
	{
		private final SessionToken session;

		public ServiceNameResolution( SessionToken session )
		{
			this.session = session;
		}

		/**
		 * @return the hierarchical names of the services the service requires, and of the declared ones it may use
		 */
		public List<String> resolveDependencies( String serviceName, ADEPT2Service service )
		{
			sessionActive( session );
			try
			{
				List<String> ret = new ArrayList<>();
				if ( service instanceof AbstractAuthenticatedService )
				{
					for ( String type : ( (AbstractAuthenticatedService) service ).getRequiredServices() )
					{
						ret.add( resolveUsedInstance( serviceName, type ) );
					}
					for ( String type : ( (AbstractAuthenticatedService) service ).getOptionalServices() )
					{
						if ( defaultInstances.containsKey( type ) )
						{
							ret.add( resolveUsedInstance( serviceName, type ) );
						}
					}
				}
				return ret;
			}
			finally
			{
				sessionFinished( session );
			}
		}
	}

	/**
	 * Checks the declarations of a registry configuration.
	 */
	public static class ConfigurationValidator extends de.bellero.adept2.base.configuration.ConfigurationValidator
	{
		@Override
		protected void validate( Configuration configuration ) throws ConfigurationException
		{
			checkAllPluginTypes( configuration );
		}

		/**
		 * Checks that the interface of each declared component type and the implementation class of each of its
		 * instances can be loaded, and that each implementation implements its interface.
		 *
		 * @throws ConfigurationException
		 *             if one cannot
		 */
		protected void checkAllPluginTypes( Configuration configuration ) throws ConfigurationException
		{
			for ( Iterator<String> keys = configuration.getKeys( "Components" ); keys.hasNext(); )
			{
				String key = keys.next();
				String type = key.substring( "Components.".length() );
				Class<?> iface = load( configuration, key );
				for ( String instance : instances( configuration, type ) )
				{
					String implKey = instance + ".Implementation";
					Object impl = configuration.getProperty( implKey );
					Class<?> implClass = impl instanceof String ? load( configuration, implKey ) : impl == null ? null : impl.getClass();
					if ( implClass != null && !iface.isAssignableFrom( implClass ) )
					{
						rebukeIllegalValue( configuration, implKey, "it does not implement " + iface.getName() );
					}
				}
			}
		}

		/**
		 * Checks that the instances of the component type are local services that are neither exported nor
		 * published.
		 *
		 * @throws ConfigurationException
		 *             if one is
		 */
		protected void checkForNonExportedLocal( Configuration configuration, String componentType )
				throws ConfigurationException
		{
			for ( String instance : instances( configuration, componentType ) )
			{
				for ( String suffix : new String[] { "ExportVia", "PublishService", "ServiceURI" } )
				{
					String key = instance + "." + suffix;
					if ( ConfigurationTools.propertyValuePresent( configuration, key ) )
					{
						rebukeIllegalValue( configuration, key, "a " + componentType + " must be a local service that is not exported." );
					}
				}
			}
		}

		private Class<?> load( Configuration configuration, String key ) throws ConfigurationException
		{
			try
			{
				return Class.forName( configuration.getString( key ) );
			}
			catch ( ClassNotFoundException cnfe )
			{
				rebukeIllegalValue( configuration, key, "the class is not found." );
				return null;
			}
		}
	}
}
