package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport;
import de.bellero.adept2.base.communication.webservice.servlet.WsServlet;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.SessionFactoryProvider;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.util.ObjectCounting;
import de.bellero.adept2.xml1.WsdlPath;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.ws.Provider;

/**
 * This is the web service specific variant of a service export.
 * It handles the deployment of the web service servlet.
 * Additionally it provides methods for loading the web service provider classes.
 */
public class WebServiceServiceExport extends DefaultADEPT2ServiceExport {

	/** Context prefix for the web service servlet for defining the web service endpoints. */
	protected final String webAppPrefix;
	/** The base url for the web service servlet. */
	protected final URL baseURL;
	/** The prefix for finding the webservice provider implementations. */
	protected final String wsClassPrefix;
	/** The session factory provider service. */
	protected final SessionFactoryProvider sfProvider;
	/** The registry service. */
	protected final Registry registry;
	/** The URIs of this service. Used to inform the web service services. */
	protected final URI[] serviceURIs;
	/** 
	 * The scheme of the web service servlet service. 
	 * Used when the web service provider implementations are initialised.
	 */
	protected final String wsCSScheme;
	/** Whether to validate the requests by default. */
	protected final boolean validateRequests;
	/** Whether to validate the responses by default.  */
	protected final boolean validateResponses;

	/** Tracks the number of initialised instances of certain WS provider implementations. */
	protected final ObjectCounting<Class<?>> initialisedProvider;
	/** The service deploying the servlets. */
	protected final ServletService servletService;
	/** The URL where the javadoc servlet is deployed. */
	protected final URL javadocServUrl;
	/** Storage of information for export of services (in {@link #prepareServiceExport(String, String, Class)} and usage in {@link #exportService(URI, Class, ADEPT2Service)}.*/
	protected final Map<URI, WSExportInformation> wsExpInf;


	/**
	 * Constructor for exporting services via web service communication.
	 * 
	 * @param sfProvider The session factory provider.
	 * @param registry The registry.
	 * @param serviceURIs The service URIs.
	 * @param wsCSScheme The scheme of the web service servlet service. Used when the web service provider implementations are initialised.
	 * @param baseURL The base url of where the web service servlet will be deployed.
	 * @param webAppPrefix The web context prefix for the web service servlet.
	 * @param servletService The service to deploy the servlets.
	 * @param javadocServUrl The deployment URL of the javadoc servlet.
	 * @param wsClassPrefix The prefix where to find the web service provider implementations.
	 * @param validateRequests Whether to validate the web service requests.
	 * @param validateResponses Whether to validate the web service responses.
	 * @param logService The logging service
	 */
	public WebServiceServiceExport(final SessionFactoryProvider sfProvider, final Registry registry, URI[] serviceURIs, String wsCSScheme, final URL baseURL, final String webAppPrefix, ServletService servletService, URL javadocServUrl, final String wsClassPrefix, final boolean validateRequests, boolean validateResponses, LogService logService) {
		super(null, logService);
		
		this.webAppPrefix = webAppPrefix;
		this.baseURL = baseURL;
		this.wsClassPrefix = wsClassPrefix;
		this.sfProvider = sfProvider;
		this.registry = registry;
		// The array is cloned so that later changes to the caller's array do not alter the URIs
		// handed to providers. A null array throws NullPointerException here.
		this.serviceURIs = serviceURIs.clone();
		this.wsCSScheme = wsCSScheme;
		this.validateRequests = validateRequests;
		this.validateResponses = validateResponses;
		this.servletService = servletService;
		this.javadocServUrl = javadocServUrl;
		
		this.initialisedProvider = new ObjectCounting<Class<?>>();
		this.wsExpInf = new HashMap<URI, WSExportInformation>();
	}


	/**
	 * Prepares the service export for the servlet of the web service servlet service.
	 * Each web service service is deployed separately.
	 */
	@Override
	public URI prepareServiceExport(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> serviceInterface) throws AbortServiceException {

		// load the web service provider for the service
		String wspClName = getWebServiceProviderClass(serviceInterface);
		Class<? extends Provider<? extends ADEPT2Service>> wsProvClass;
		try {
			// The cast is unchecked and Class.forName does not verify that the class implements
			// Provider. A class of the wrong kind only shows up later, when the reflective lookups
			// of init or prepareExport fail.
			wsProvClass = (Class<? extends Provider<? extends ADEPT2Service>>) Class.forName(wspClName);
		} catch (ClassNotFoundException cnfe) {
			String msg = "Cannot find the class '%s' as web service provider for the service '%s' ('%s').";
			msg = String.format(msg, wspClName, registry.getHierarchicalInstanceName(serviceType, simpleServiceName), serviceInterface.getCanonicalName());
			throw new AbortServiceException(msg, cnfe);
		}

		// initialise the provider if necessary
		boolean initDone = false;
		boolean prepared = false;
		String endDecl;
		URI ret;
		try {
			if (initialisedProvider.increaseAndGetCount(wsProvClass) <= 1L) {
				this.initWebServiceProvider(wsProvClass, serviceType);
			}
			initDone = true;

			// prepare the endpoint
			endDecl = getEndpointDeclaration(wsProvClass, serviceType, simpleServiceName, serviceInterface);

			// deploy the servlet / web app
			ret = this.deployWebApp(serviceType, simpleServiceName, serviceInterface, endDecl);
			prepared = true;
		} finally {
			if (!prepared && this.initialisedProvider.decreaseAndGetCount(wsProvClass) <= 0L && initDone) {
				shutdownWebServiceProvider(wsProvClass, serviceType, simpleServiceName);
			}
		}

		// Stores the values needed later by exportService and unregisterService. They are keyed by
		// the URI returned from the deployment, so callers must pass exactly that URI back.
		WSExportInformation expInf = new WSExportInformation(serviceType, simpleServiceName, serviceInterface, wsProvClass, validateRequests, validateResponses);
		this.wsExpInf.put(ret, expInf);

		// preparedServices is held by the superclass. Adding the URI here marks the export as
		// prepared there too.
		this.preparedServices.add(ret);

		// This URI is the key for wsExpInf and must be used for the later export and unregister
		// calls.
		return ret;
	}


	/** 
	 * Registers the service instance at the web service provider and refers to the super implementation.
	 */
	@Override
	public boolean exportService(URI serviceURI, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service) throws AbortServiceException {
		// exportService is only valid after prepareServiceExport returned this URI. Otherwise the
		// export aborts before anything is registered at the provider.
		WSExportInformation expInf = this.wsExpInf.get(serviceURI);
		if (expInf == null) {
			String msg = "Cannot export the service '%s' as web service, the service export has not been prepared.";
			throw new AbortServiceException(String.format(msg, serviceURI));
		}

		// register the service instance at the web service provider
		registerDelegate(expInf.providerClass, expInf.serviceType, expInf.simpleServiceName, serviceInterface, service, expInf.validateRequests, expInf.validateResponses);

		// everything is fine, register and thus activate the service
		super.exportService(serviceURI, serviceInterface, service);

		// finished!
		return true;
	}


	/** 
	 * Unregisters the service instance by notifying the web service provider.
	 * Additionally refers to the super implementation.
	 */
	@Override
	public void unregisterService(URI serviceURI) {
		// unregister the service from super implementation
		super.unregisterService(serviceURI);

		// The superclass is unregistered first and unconditionally. A URI this class never
		// prepared, or one already unregistered, then finds no entry here and does nothing else.
		WSExportInformation expInf = this.wsExpInf.get(serviceURI);
		if (expInf != null) {
			// unregister it in the web service provider
			this.unregisterDelegate(expInf.providerClass, expInf.serviceType, expInf.simpleServiceName);

			// shutdown the web ws provider if no more instances exist
			if (this.initialisedProvider.decreaseAndGetCount(expInf.providerClass) <= 0L) {
				shutdownWebServiceProvider(expInf.providerClass, expInf.serviceType, expInf.simpleServiceName);
			}

			// The entry is removed last, so isExportPrepared is false again afterwards and a later
			// exportService for this URI aborts.
			this.wsExpInf.remove(serviceURI);

			// undeploy the web app, or a later export of the service would land on the same path
			String serviceName = this.registry.getHierarchicalInstanceName(expInf.serviceType, expInf.simpleServiceName);
			try {
				this.servletService.undeployWebApp(this.webAppPrefix + serviceName, serviceName);
			} catch (ServletDeploymentException sde) {
				this.logger.log(Level.WARNING, String.format("The web app of '%s' could not be undeployed.", serviceURI), sde);
			}
		}
	}

	
	/**
	 * If {@link #wsExpInf} holds an entry for the service (remote object identifier), the export is prepared, but not completed by registering an implementation to it. 
	 */
	@Override
	public boolean isExportPrepared(URI remoteObjectIdentifier){
		// True only between prepareServiceExport and a successful exportService for the same URI.
		// After unregistering, the map entry is gone, so this is false again.
		return this.wsExpInf.containsKey(remoteObjectIdentifier) && ! this.isRegisteredService(remoteObjectIdentifier);
	}

	
	/**
	 * @param serviceInterface The service interface.
	 * @return The fully qualified class name of the web service provider class to load for an interface.
	 */
	protected String getWebServiceProviderClass(Class<? extends ADEPT2Service> serviceInterface) {
		StringBuilder ret = new StringBuilder(wsClassPrefix);
		
		// Cuts the first 21 characters ("de.bellero.adept2.") without checking them, so the
		// interface must live below that package. A shorter name throws
		// StringIndexOutOfBoundsException, and a name from any other package silently loses its
		// first 21 characters. Example: prefix "p." and interface de.bellero.adept2.model.Foo
		// give "p.model.FooWebService".
		String suffix = serviceInterface.getName().substring("de.bellero.adept2.".length());
		ret.append(suffix);
		ret.append("WebService");

		return ret.toString();
	}


	/**
	 * Initialises a web service provider.
	 * @param provClass The class of the provider.
	 * @param servType The service type.
	 * @throws AbortServiceException If the initialisation failed.
	 */
	protected void initWebServiceProvider(Class<? extends Provider<?>> provClass, String servType) throws AbortServiceException {
		try {
			// The provider is never instantiated, and init is invoked with a null receiver, so it
			// must be a static method. A non-static init makes Method.invoke throw
			// NullPointerException, which none of the handlers below catch.
			Method init = provClass.getMethod("init", WSProviderInitData.class);
			WSProviderInitData data = new SimpleWSProviderInitData(this.sfProvider, this.registry, this.serviceURIs, wsCSScheme);
			init.invoke(null, data);
		} catch (SecurityException se) {
			String msg = "Could not initialise the web service provider '%1$s' for the service type '%2$s' provider service . "
					+ "The method %1$s.init(WSProviderInitData) cannot be accessed.";
			msg = String.format(msg, provClass.getCanonicalName(), servType);
			throw new AbortServiceException(msg, se);
		} catch (NoSuchMethodException nsme) {
			String msg = "Could not initialise the web service provider '%1$s' for the service type '%2$s'. "
					+ "The method %1$s.init(WSProviderInitData) does not exist. Ignoring since this method is optional for web service providers. "
					+ "However, the web service provider '%1$s' will not have a session factory nor a registry.";
			msg = String.format(msg, provClass.getCanonicalName(), servType);
			this.logger.log(Level.INFO, msg);
		} catch (IllegalAccessException iae) {
			String msg = "Could not register the session factory and the registry in the web service provider '%1$s' of service type '%2$s'. "
					+ "The method %1$s.init(WSProviderInitData) cannot be accessed.";
			msg = String.format(msg, provClass.getCanonicalName(), servType);
			throw new AbortServiceException(msg, iae);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not register the session factory and the registry in the webservice provider '%1$s' of service type '%2$s'. "
					+ "The parameters (web service provider initialisation data) do not match the declared parameter types %1$s.init(WSProviderInitData).";
			msg = String.format(msg, provClass.getCanonicalName(), servType);
			throw new AbortServiceException(msg, iae);
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			// An AbortServiceException thrown by the provider is rethrown unchanged, so its own
			// message reaches the caller instead of the generic one below.
			if ( cause instanceof AbortServiceException ) {
				throw (AbortServiceException) cause;
			}

			String msg = "Initialising the the web service provider service '%1$s' of service type '%2$s' failed. "
					+ "The corresponding method %1$s.init(WSProviderInitData) has thrown an exception.";
			msg = String.format(msg, provClass.getCanonicalName(), servType);
			// This wraps the InvocationTargetException itself, so the provider's exception is the
			// cause of the cause. The other delegate methods wrap the provider's exception
			// directly.
			throw new AbortServiceException(msg, ite);
		}
	}


	/**
	 * Prepares the export of a service by obtaining the servlet endpoint declaration.
	 * @param provClass The class of the provider.
	 * @param servType The service type.
	 * @param simpleServName The simple instance name of the service to export.
	 * @param servInterface The service interface. 
	 * @return The endpoint declaration to use for the servlet.
	 * @throws AbortServiceException If the call of the corresponding web service provider method failed.
	 */
	protected String getEndpointDeclaration(Class<? extends Provider<?>> provClass, String servType, String simpleServName, Class<? extends ADEPT2Service> servInterface) throws AbortServiceException {
		// simple name passed to the web service provider
		String wspName = simpleServName;

		try {
			// prepareExport must be a static method taking the simple service name and returning
			// the endpoint declaration. A missing method is fatal here, unlike a missing init.
			Method prep = provClass.getMethod("prepareExport", new Class[] { String.class });
			// The result is cast to String. A provider returning another type throws
			// ClassCastException, which is not converted to AbortServiceException.
			return (String) prep.invoke(null, wspName);
		} catch (SecurityException se) {
			String msg = "Could not prepare export of service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.prepareExport(String) cannot be accessed.";
			msg = String.format(msg, servInterface.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, se);
		} catch (NoSuchMethodException nsme) {
			String msg = "Could not prepare export of service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.prepareExport(String) does not exist.";
			msg = String.format(msg, servInterface.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, nsme);
		} catch (IllegalAccessException iae) {
			String msg = "Could not prepare export of service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.prepareExport(String) cannot be accessed.";
			msg = String.format(msg, servInterface.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, iae);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not prepare export of service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The parameter (simple service name) does not match the declared parameter type of %3$s.prepareExport(String).";
			msg = String.format(msg, servInterface.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, iae);
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if ( cause instanceof AbortServiceException ) {
				throw (AbortServiceException) cause;
			}

			String msg = "Preparing the service export of '%2$s' ('%1$s') in the web service provider '%3$s' failed. "
					+ "The corresponding method %3$s.prepareExport(String) has thrown an exception.";
			msg = String.format(msg, servInterface.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, cause);
		}
	}


	/**
	 * Registers a service at a web service provider.
	 * @param provClass The class of the provider.
	 * @param servType The service type.
	 * @param simpleServName The simple instance name of the service.
	 * @param servInterface The service interface. 
	 * @param servInst The service instance.
	 * @param validateReqs Whether to validate the requests.
	 * @param validateResps Whether to validate the responses.
	 * @throws AbortServiceException If the registration failed.
	 */
	protected void registerDelegate(Class<? extends Provider<?>> provClass, String servType, String simpleServName, Class<? extends ADEPT2Service> servInterface, ADEPT2Service servInst, boolean validateReqs, boolean validateResps) throws AbortServiceException {
		try {
			// getMethod matches the declared parameter types exactly. The provider must therefore
			// declare exportService(String, <exact service interface>, boolean, boolean). A method
			// declared with a supertype of the interface is not found and aborts the export.
			Method reg = provClass.getMethod("exportService", new Class[] { String.class, servInterface, boolean.class, boolean.class });
			reg.invoke(null, simpleServName, servInst, validateReqs, validateResps);
		} catch (SecurityException se) {
			String msg = "Could not register the service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.exportService(String, %1$s, boolean) cannot be accessed.";
			msg = String.format(msg, servInterface.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, se);
		} catch (NoSuchMethodException nsme) {
			String msg = "Could not register the service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.exportService(String, %1$s, boolean) does not exist.";
			msg = String.format(msg, servInterface.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, nsme);
		} catch (IllegalAccessException iae) {
			String msg = "Could not register the service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The method %3$s.exportService(String, %1$s, boolean) cannot be accessed.";
			msg = String.format(msg, servInterface.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, iae);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not register the service '%2$s' ('%1$s') in the web service provider '%3$s'. "
					+ "The parameters (simple service name, service instance and whether to validate) do not match the declared parameter types of %3$s.exportService(String, %1$s, boolean). "
					+ "The service instance is of type '%4$s'.";
			msg = String.format(msg, servInterface.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName(), servInst.getClass().getCanonicalName());
			throw new AbortServiceException(msg, iae);
		} catch (InvocationTargetException ite) {
			Throwable cause = ite.getCause();
			if ( cause instanceof AbortServiceException ) {
				throw (AbortServiceException) cause;
			}

			String msg = "Registering the service '%2$s' ('%1$s') in the web service provider '%3$s' failed. "
					+ "The corresponding method %3$s.exportService(String, %1$s) has thrown an exception.";
			msg = String.format(msg, servInterface.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName), provClass.getCanonicalName());
			throw new AbortServiceException(msg, cause);
		}
	}


	/**
	 * Unregisters a service from a web service provider.
	 * @param provClass The class of the provider.
	 * @param servType The service type.
	 * @param simpleServName The simple instance name of the service.
	 */
	protected void unregisterDelegate(Class<? extends Provider<?>> provClass, String servType, String simpleServName) {
		// Failures are only logged and never thrown, so unregistering continues with the reference
		// count and shutdown even when the service could not be removed from the provider.
		try {
			Method unreg = provClass.getMethod("unregisterService", new Class[] { String.class });
			unreg.invoke(null, simpleServName);
		} catch (SecurityException se) {
			String msg = "Could not unregister the service '%2$s' from the web service provider '%1$s'. "
					+ "The method %1$s.unregisterService(String) cannot be accessed. "
					+ "Unregistering failed, the service '%2$s' remains available as web service!";
			msg = String.format(msg, provClass.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, se);
		} catch (NoSuchMethodException nsme) {
			String msg = "Could not unregister the service '%2$s' in the web service provider '%1$s'. "
					+ "The method %1$s.unregisterService(String) does not exist. "
					+ "Unregistering failed, the service '%2$s' remains available as web service!";
			msg = String.format(msg, provClass.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, nsme);
		} catch (IllegalAccessException iae) {
			String msg = "Could not unregister the service '%2$s' in the web service provider '%1$s'. "
					+ "The method %1$s.unregisterService(String) cannot be accessed. "
					+ "Unregistering failed, the service '%2$s' remains available as web service!";
			msg = String.format(msg, provClass.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, iae);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not unregister the service '%2$s' in the web service provider '%1$s'. "
					+ "The parameter (simple service name) does not match the declared parameter type %1$s.unregisterService(String). "
					+ "Unregistering failed, the service '%2$s' remains available as web service!";
			msg = String.format(msg, provClass.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, iae);
		} catch (InvocationTargetException ite) {
			String msg = "Unregistering the service '%2$s' in the web service provider '%1$s' failed. "
					+ "The corresponding method %1$s.unregisterService(String) has thrown an exception. "
					+ "Unregistering failed, the service '%2$s' remains available as web service!";
			msg = String.format(msg, provClass.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName));
			// The provider's exception is logged, not the reflective wrapper.
			this.logger.log(Level.WARNING, msg, ite.getCause());
		}
	}


	/**
	 * Calls the shutdown method of the web service provider, which stops its remote iterator handler.
	 * @param provClass The class of the provider.
	 * @param servType The service type.
	 * @param simpleServName The simple instance name of the service.
	 */
	protected void shutdownWebServiceProvider(Class<? extends Provider<?>> provClass, String servType, String simpleServName) {
		// shutdown() must be a static method without parameters. As with unregistering, failures
		// are only logged, so they never stop the caller.
		try {
			Method shutdown = provClass.getMethod("shutdown");
			shutdown.invoke(null);
		} catch (SecurityException se) {
			String msg = "Could not shutdown the service '%2$s' from the web service provider '%1$s'. "
					+ "The method %1$s.shutdown() cannot be accessed. "
					+ "Shutdown failed, the remote iterator handler remains running!";
			msg = String.format(msg, provClass.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, se);
		} catch (NoSuchMethodException nsme) {
			String msg = "Could not shutdown the service '%2$s' in the web service provider '%1$s'. "
					+ "The method %1$s.shutdown() does not exist. "
					+ "Shutdown failed, the remote iterator handler remains running!";
			msg = String.format(msg, provClass.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, nsme);
		} catch (IllegalAccessException iae) {
			String msg = "Could not shutdown the service '%2$s' in the web service provider '%1$s'. "
					+ "The method %1$s.shutdown() cannot be accessed. "
					+ "Shutdown failed, the remote iterator handler remains running!";
			msg = String.format(msg, provClass.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, iae);
		} catch (IllegalArgumentException iae) {
			String msg = "Could not shutdown the service '%2$s' in the web service provider '%1$s'. "
					+ "The parameter (simple service name) does not match the declared parameter type %1$s.shutdown(). "
					+ "Shutdown failed, the remote iterator handler remains running!";
			msg = String.format(msg, provClass.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName));
			this.logger.log(Level.WARNING, msg, iae);
		} catch (InvocationTargetException ite) {
			String msg = "Shutdown the service '%2$s' in the web service provider '%1$s' failed. "
					+ "The corresponding method %1$s.shutdown() has thrown an exception. "
					+ "Shutdown failed, the remote iterator handler remains running!";
			msg = String.format(msg, provClass.getCanonicalName(), registry.getHierarchicalInstanceName(servType, simpleServName));
			// The provider's exception is logged, not the reflective wrapper.
			this.logger.log(Level.WARNING, msg, ite.getCause());
		}
	}


	/**
	 * Deploys a servlet with the WsServlet to build and show web services.
	 * 
	 * @param serviceType The service type.
	 * @param simpleServiceName The simple instance name of the service.
	 * @param servIface The service interface.
	 * @param endDecl The endpoint declaration to use for this web service.
	 * @return The URI of the web applications base URL.
	 * @throws AbortServiceException If deploying the servlet or converting its URL to a URI failed.
	 */
	protected URI deployWebApp(String serviceType, String simpleServiceName, Class<? extends ADEPT2Service> servIface, String endDecl) throws AbortServiceException {
		String serviceName = this.registry.getHierarchicalInstanceName(serviceType, simpleServiceName);
		// Plain concatenation with no separator added, so webAppPrefix must carry any separator
		// itself. Example: prefix "ws/" and hierarchical name N give the context "ws/N".
		String webAppContext = String.format("%s%s", this.webAppPrefix, serviceName);
		
		WsServlet servlet = new WsServlet(serviceName, javadocServUrl, endDecl, servIface);
		
		// deploy the servlet
		URL servURL;
		try {
			// If deployment fails, the method throws before prepareServiceExport stores anything
			// in wsExpInf or preparedServices.
			servURL = this.servletService.deployWebApp(webAppContext, WsdlPath.class, servlet, null, null, null);
		} catch (ServletDeploymentException sde) {
			String msg = "Could not deploy the servlet for the web service communication service.";
			throw new AbortServiceException(msg, sde);
		}

		try {
			// URL.toURI rejects characters that are not legal in a URI, for example an unescaped
			// space coming from the base URL or the service name.
			return servURL.toURI();
		} catch (URISyntaxException use) {
			String msg = "Transformation of the URL '%s' of the deployed web service servlet to a URI failed. "
					+ "This can be a problem of the configured directory '%s' or the URL of the servlet service.";
			msg = String.format(msg, servURL, baseURL);
			throw new AbortServiceException(msg, use);
		}

	}
	
	
}
