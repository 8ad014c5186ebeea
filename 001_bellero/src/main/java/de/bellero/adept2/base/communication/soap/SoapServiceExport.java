/*
 * Publishes services as SOAP web services. For each service it deploys a servlet whose endpoint
 * declaration names an implementation class, and it links that class to the running service
 * through static methods found by reflection. prepareExport loads the class and calls its static
 * init(SoapWsInitData) only on first use, then deploys the web app. export passes the service
 * instance to the class's static exportService. unregisterService undoes this through the class's
 * unregisterService and shutdown methods. The initialisedEndpoint counter is shared by all three
 * methods and counts how many services use each endpoint class. init runs when that count first
 * reaches one, and shutdown runs when it falls back to zero.
 */
package de.bellero.adept2.base.communication.soap;

import de.bellero.adept2.base.communication.webservice.AbstractWsServiceExport;
import de.bellero.adept2.base.communication.webservice.servlet.WsServlet;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.ObjectCounting;
import de.bellero.adept2.util.types.Pair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.function.Supplier;
import java.util.logging.Level;

public class SoapServiceExport extends AbstractWsServiceExport<SoapExportInformation> {

  /**
   * The first String.format call fills in the service type, the simple service name and the class
   * name, and turns %%s into a literal %s. For type "a", simple name "b" and class "x.Y" this
   * gives endpoint name "a/b", implementation "x.Y" and url-pattern "%s". The %s is left as a
   * placeholder for a later format call.
   */
  protected final static String ENDPOINT_TEMPLATE = "<endpoints xmlns=\"http://java.sun.com/xml/ns/jax-ws/ri/runtime\" version=\"2.0\"><endpoint name=\"%1$s/%2$s\" implementation=\"%3$s\" url-pattern=\"%%s\" /></endpoints>";

  /**
   * Not used by this class directly; it is only copied into the SoapWsInitData that each endpoint
   * class receives in initEndpoint.
   */
  protected final long iteratorAliveTimeExtension;

  /**
   * Counts, per endpoint class, the services currently prepared or exported through it. Several
   * services may share one implementation class but must init and shut it down only once.
   */
  protected final ObjectCounting<Class<?>> initialisedEndpoint;

  public SoapServiceExport(Supplier<SessionFactory> sfSupplier, URI[] serviceUris, ServiceAccess serviceAccess, String webAppPrefix, ServletService servletService, URL javadocServUrl, String wsClassPrefix, long iteratorAliveTimeExtension, LogService logService) {
    super(sfSupplier, serviceUris, serviceAccess, webAppPrefix, servletService, javadocServUrl, wsClassPrefix, "Soap", logService);
    this.iteratorAliveTimeExtension = iteratorAliveTimeExtension;
    // Starts empty, so the first prepareExport for any class sees a count of one and runs
    // initEndpoint.
    initialisedEndpoint = new ObjectCounting<>();
  }

  @Override
  protected Pair<URI, SoapExportInformation> prepareExport(String servType, String simpleName, Class<? extends ADEPT2Service> servIface, String wsImplName) throws ClassNotFoundException, AbortServiceException {
    // First the WS implementation class (endpoint class) needs to be initialised
    Class<?> wsClass = Class.forName(wsImplName);
    // increaseAndGetCount returns the count after incrementing. Suppose two services share a
    // class: the first sees 1 and initialises the class, and the second sees 2 and skips init.
    if (1 >= initialisedEndpoint.increaseAndGetCount(wsClass)) {
      try {
        initEndpoint(wsClass, servType);
      } catch (AbortServiceException | RuntimeException e) {
        // Undoes the increment so that a later export of the same class runs init again. Without
        // this, the class would count as initialised even though its init failed.
        initialisedEndpoint.decreaseAndGetCount(wsClass);
        throw e;
      }
      if (logger.isLoggable(Level.FINE)) {
        String msg = "Initialised endpoint class '%s' for SOAP web service for service type '%s' (with the web service interface '%s').";
        msg = String.format(msg, wsImplName, servType, servIface.getName());
        logger.fine(msg);
      }
    }
    // Organise the web app deployment
    String endDecl = String.format(ENDPOINT_TEMPLATE, servType, simpleName, wsClass.getName());
    // If deployment fails, the count is decreased. shutdown runs only when no other service still
    // holds the class: with a count of 1 it drops to 0 and the class is shut down, while a count
    // of 3 drops to 2 and the class stays up.
    URI ret;
    try {
      ret = deployWebApp(servType, simpleName, endDecl);
    } catch (AbortServiceException | RuntimeException e) {
      if (0 >= initialisedEndpoint.decreaseAndGetCount(wsClass)) {
        shutdownEndpoint(wsClass, servType);
      }
      throw e;
    }
    // Keeps the loaded endpoint class with the names and the interface. export and
    // unregisterService receive data of this type, so they can reach the class without loading it
    // again.
    SoapExportInformation expInf = new SoapExportInformation(servType, simpleName, servIface, wsClass);
    if (logger.isLoggable(Level.INFO)) {
      String msg = "Successfully deployed SOAP web service servlet for service '/%s/%s', interface '%s' using web service class '%s'. The service URI is '%s'.";
      msg = String.format(msg, servType, simpleName, servIface.getName(), wsImplName, ret);
      logger.info(msg);
    }
    // Returns the deployed servlet's URI together with the information that export and
    // unregisterService work from.
    return Pair.pair(ret, expInf);
  }

  @Override
  protected void export(URI serviceUri, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service, SoapExportInformation servExpData) throws AbortServiceException {
    // The endpoint class has already been initialised in prepareExport. This call only hands it
    // the live service instance under its simple name.
    registerDelegate(servExpData.endpointClass, servExpData.serviceType, servExpData.simpleServiceName, serviceInterface, service);
  }

  @Override
  protected void unregisterService(SoapExportInformation servExpData) {
    // First, the current service needs to be unregistered from the Web Service class
    unregisterDelegate(servExpData.endpointClass, servExpData.serviceType, servExpData.simpleServiceName);
    // At last, if the last service using the endpoint implementation has been unregistered, the endpoint class
    // is shut down
    if (0 >= initialisedEndpoint.decreaseAndGetCount(servExpData.endpointClass)) {
      // shutdownEndpoint logs its failures and never throws, so unregistering always finishes. The
      // FINE message is written even when the endpoint's shutdown itself failed.
      shutdownEndpoint(servExpData.endpointClass, servExpData.serviceType);
      if (logger.isLoggable(Level.FINE)) {
        String msg = "Shutdown endpoint class '%s' for SOAP web service for service type '%s' (with the web service interface '%s').";
        msg = String.format(msg, servExpData.endpointClass, servExpData.serviceType, servExpData.serviceInterface.getName());
        logger.fine(msg);
      }
    }
  }

  /**
   * Deploy the web application for a SOAP service.
   * 
   * @param serviceType
   *          The service type.
   * @param simpleServiceName
   *          The simple service name.
   * @param endDecl
   *          The endpoint declaration, specifying the Web Service implementation class and the name of the service.
   * @return The URI of the deployed web service endpoint servlet.
   * @throws AbortServiceException
   *           Something went wrong.
   */
  protected URI deployWebApp(String serviceType, String simpleServiceName, String endDecl) throws AbortServiceException {
    // Extract information about the service
    String serviceName = serviceAccess.getHierarchicalInstanceName(serviceType, simpleServiceName);
    // The prefix and the hierarchical name are joined with no separator added. A prefix "/ws/"
    // with the name "x" gives the context "/ws/x", so any needed slash must come from the prefix.
    String webAppContext = String.format("%s%s", webAppPrefix, serviceName);
    // Generate servlet
    if (logger.isLoggable(Level.FINER)) {
      String msg = "About to deploy servlet for SOAP web service for service '/%s/%s' with the endpoint declaration:\n%s";
      msg = String.format(msg, serviceType, simpleServiceName, endDecl);
      logger.finer(msg);
    }
    // The servlet receives the endpoint declaration with its url-pattern still unfilled, together
    // with the service name and the javadoc URL.
    WsServlet servlet = new WsServlet(serviceName, javadocServUrl, endDecl);
    URL servUrl;
    try {
      // The servlet service's checked exception is wrapped in an AbortServiceException. Runtime
      // exceptions pass through unchanged, and prepareExport catches both kinds to roll back the
      // endpoint count.
      servUrl = servletService.deployWebApp(webAppContext, null, servlet, null, null, null);
    } catch (ServletDeploymentException sde) {
      String msg = "Could not deploy the servlet for the web service communication service.";
      throw new AbortServiceException(msg, sde);
    }
    try {
      // toURI is stricter than URL parsing. Characters such as an unescaped space, which can come
      // from the service instance name, make it throw.
      return servUrl.toURI();
    } catch (URISyntaxException use) {
      String msg = "Transformation of the URL '%s' of the deployed web service servlet to a URI failed. This can be a problem of the servlet configuration or the service instance name.";
      msg = String.format(msg, servUrl);
      throw new AbortServiceException(msg, use);
    }
  }

  /**
   * Initialise a endpoint.
   * 
   * @param endpClass
   *          The endpoint's class.
   * @param servType
   *          The service type.
   * @throws AbortServiceException
   *           Something went wrong.
   */
  protected void initEndpoint(Class<?> endpClass, String servType) throws AbortServiceException {
    try {
      // getMethod finds only public methods whose parameter type is exactly SoapWsInitData.
      // Because invoke passes null as the receiver, init must be static; for an instance method,
      // invoke throws a NullPointerException, which prepareExport handles as a RuntimeException.
      Method init = endpClass.getMethod("init", SoapWsInitData.class);
      // A new data object is built for each initialisation. It carries the session factory
      // supplier, log service, service access, iterator time extension, service URIs and the
      // servlet base URL.
      SoapWsInitData data = new SimpleSoapWsInitData(sfSupplier, logService, serviceAccess, iteratorAliveTimeExtension, serviceUris, servletService.getBaseURL());
      init.invoke(null, data);
    } catch (SecurityException se) {
      String msg = "Could not initialise the web service endpoint '%1$s' for the service type '%2$s'. The method %1$s.init(SoapWsInitData) cannot be accessed.";
      msg = String.format(msg, endpClass.getCanonicalName(), servType);
      throw new AbortServiceException(msg, se);
    } catch (NoSuchMethodException nsme) {
      String msg = "Could not initialise the web service endpoint '%1$s' for the service type '%2$s'. The method %1$s.init(SoapWsInitData) does not exist. Ignoring since this method is optional for web service endpoints. However, the web service endpoint '%1$s' will not have a session factory nor a log service.";
      msg = String.format(msg, endpClass.getCanonicalName(), servType);
      logger.log(Level.INFO, msg);
    } catch (IllegalAccessException iae) {
      String msg = "Could not register the session factory and the registry in the web service endpoint '%1$s' of service type '%2$s'. The method %1$s.init(SoapWsInitData) cannot be accessed.";
      msg = String.format(msg, endpClass.getCanonicalName(), servType);
      throw new AbortServiceException(msg, iae);
    } catch (IllegalArgumentException iae) {
      String msg = "Could not register the session factory and the log service in the web service endpoint '%1$s' of service type '%2$s'. The parameters (SOAP web service initialisation data) do not match the declared parameter types %1$s.init(SoapWsInitData).";
      msg = String.format(msg, endpClass.getCanonicalName(), servType);
      throw new AbortServiceException(msg, iae);
    } catch (InvocationTargetException ite) {
      // An AbortServiceException thrown inside init is rethrown unchanged so that its own message
      // reaches the caller. Any other cause is wrapped, with the whole InvocationTargetException
      // attached.
      Throwable cause = ite.getCause();
      if (cause instanceof AbortServiceException) {
        throw (AbortServiceException) cause;
      }
      String msg = "Initialising the the web service endpoint '%1$s' of service type '%2$s' failed. The corresponding method %1$s.init(SoapWsInitData) has thrown an exception.";
      msg = String.format(msg, endpClass.getCanonicalName(), servType);
      throw new AbortServiceException(msg, ite);
    }
  }

  /**
   * Register a service in the delegate class.
   * 
   * @param endpClass
   *          The endpoint's class.
   * @param servType
   *          The service type.
   * @param simpleServName
   *          The simple service name.
   * @param servInterface
   *          The service interface.
   * @param servInst
   *          The service instance.
   * @throws AbortServiceException
   *           Something went wrong.
   */
  protected void registerDelegate(Class<?> endpClass, String servType, String simpleServName, Class<? extends ADEPT2Service> servInterface, ADEPT2Service servInst) throws AbortServiceException {
    try {
      // The parameter type is the exact service interface, and getMethod does not match a method
      // declared with a supertype or subtype. Such a mismatch ends in NoSuchMethodException, which
      // aborts the export.
      Method reg = endpClass.getMethod("exportService", String.class, servInterface);
      // exportService is called statically with the simple name rather than the hierarchical one.
      // The hierarchical name appears only in the error messages.
      reg.invoke(null, simpleServName, servInst);
    } catch (SecurityException se) {
      String msg = "Could not register the service '%2$s' ('%1$s') in the web service endpoint '%3$s'. The method %3$s.exportService(String, %1$s) cannot be accessed.";
      msg = String.format(msg, servInterface.getCanonicalName(), serviceAccess.getHierarchicalInstanceName(servType, simpleServName), endpClass.getCanonicalName());
      throw new AbortServiceException(msg, se);
    } catch (NoSuchMethodException nsme) {
      String msg = "Could not register the service '%2$s' ('%1$s') in the web service endpoint '%3$s'. The method %3$s.exportService(String, %1$s) does not exist.";
      msg = String.format(msg, servInterface.getCanonicalName(), serviceAccess.getHierarchicalInstanceName(servType, simpleServName), endpClass.getCanonicalName());
      throw new AbortServiceException(msg, nsme);
    } catch (IllegalAccessException iae) {
      String msg = "Could not register the service '%2$s' ('%1$s') in the web service endpoint '%3$s'. The method %3$s.exportService(String, %1$s) cannot be accessed.";
      msg = String.format(msg, servInterface.getCanonicalName(), serviceAccess.getHierarchicalInstanceName(servType, simpleServName), endpClass.getCanonicalName());
      throw new AbortServiceException(msg, iae);
    } catch (IllegalArgumentException iae) {
      String msg = "Could not register the service '%2$s' ('%1$s') in the web service endpoint '%3$s'. The parameters (simple service name, service instance and whether to validate) do not match the declared parameter types of %3$s.exportService(String, %1$s). The service  instance is of type '%4$s'.";
      msg = String.format(msg, servInterface.getCanonicalName(), serviceAccess.getHierarchicalInstanceName(servType, simpleServName), endpClass.getCanonicalName(), servInst.getClass().getCanonicalName());
      throw new AbortServiceException(msg, iae);
    } catch (InvocationTargetException ite) {
      // Unlike initEndpoint, this method attaches the unwrapped cause to the new exception instead
      // of the InvocationTargetException.
      Throwable cause = ite.getCause();
      if (cause instanceof AbortServiceException) {
        throw (AbortServiceException) cause;
      }
      String msg = "Registering the service '%2$s' ('%1$s') in the web service endpoint '%3$s' failed. The corresponding method %3$s.exportService(String, %1$s) has thrown an exception.";
      msg = String.format(msg, servInterface.getCanonicalName(), serviceAccess.getHierarchicalInstanceName(servType, simpleServName), endpClass.getCanonicalName());
      throw new AbortServiceException(msg, cause);
    }
  }

  /**
   * Unregister a service from the delegate class.
   * 
   * @param endpClass
   *          The endpoint's class.
   * @param servType
   *          The service type.
   * @param simpleServName
   *          The simple service name.
   */
  protected void unregisterDelegate(Class<?> endpClass, String servType, String simpleServName) {
    // Unlike registration, no failure here is thrown. Each one is logged at WARNING level, so
    // unregisterService still goes on to decrease the count and may shut the endpoint down.
    try {
      Method unreg = endpClass.getMethod("unregisterService", String.class);
      unreg.invoke(null, simpleServName);
    } catch (SecurityException se) {
      String msg = "Could not unregister the service '%2$s' from the web service endpoint '%1$s'. The method %1$s.unregisterService(String) cannot be accessed. Unregistering failed, the service '%2$s' remains available as web service!";
      msg = String.format(msg, endpClass.getCanonicalName(), serviceAccess.getHierarchicalInstanceName(servType, simpleServName));
      logger.log(Level.WARNING, msg, se);
    } catch (NoSuchMethodException nsme) {
      String msg = "Could not unregister the service '%2$s' in the web service endpoint '%1$s'. The method %1$s.unregisterService(String) does not exist. Unregistering failed, the service '%2$s' remains available as web service!";
      msg = String.format(msg, endpClass.getCanonicalName(), serviceAccess.getHierarchicalInstanceName(servType, simpleServName));
      logger.log(Level.WARNING, msg, nsme);
    } catch (IllegalAccessException iae) {
      String msg = "Could not unregister the service '%2$s' in the web service endpoint '%1$s'. The method %1$s.unregisterService(String) cannot be accessed. Unregistering failed, the service '%2$s' remains available as web service!";
      msg = String.format(msg, endpClass.getCanonicalName(), serviceAccess.getHierarchicalInstanceName(servType, simpleServName));
      logger.log(Level.WARNING, msg, iae);
    } catch (IllegalArgumentException iae) {
      String msg = "Could not unregister the service '%2$s' in the web service endpoint '%1$s'. The parameter (simple service name) does not match the declared parameter type %1$s.unregisterService(String). Unregistering failed, the service '%2$s' remains available as web service!";
      msg = String.format(msg, endpClass.getCanonicalName(), serviceAccess.getHierarchicalInstanceName(servType, simpleServName));
      logger.log(Level.WARNING, msg, iae);
    } catch (InvocationTargetException ite) {
      String msg = "Unregistering the service '%2$s' in the web service endpoint '%1$s' failed. The corresponding method %1$s.unregisterService(String) has thrown an exception. Unregistering failed, the service '%2$s' remains available as web service!";
      msg = String.format(msg, endpClass.getCanonicalName(), serviceAccess.getHierarchicalInstanceName(servType, simpleServName));
      // The cause thrown by the endpoint's own method is logged, not the reflection wrapper around
      // it.
      logger.log(Level.WARNING, msg, ite.getCause());
    }
  }

  /**
   * Shuts down a endpoint.
   * 
   * @param endpClass
   *          The endpoint's class.
   * @param servType
   *          The service type.
   */
  protected void shutdownEndpoint(Class<?> endpClass, String servType) {
    // shutdown is looked up as a public static method with no parameters. As with init, its
    // absence is logged only at INFO level, while every other failure is logged as a warning and
    // not thrown.
    try {
      Method shutdown = endpClass.getMethod("shutdown");
      shutdown.invoke(null);
    } catch (SecurityException se) {
      String msg = "Could not shutdown the web service endpoint '%1$s' for the service type '%2$s'. The method %1$s.shutdown() cannot be accessed. Resources may not have been released.";
      msg = String.format(msg, endpClass.getCanonicalName(), servType);
      logger.log(Level.WARNING, msg, se);
    } catch (NoSuchMethodException nsme) {
      String msg = "Could not shutdown the web service endpoint '%1$s' for the service type '%2$s'. The method %1$s.shutdown() does not exist. Ignoring since this method is optional for web service endpoints. However, resources of the web service endpoint '%1$s' may not have been released.";
      msg = String.format(msg, endpClass.getCanonicalName(), servType);
      logger.log(Level.INFO, msg, nsme);
    } catch (IllegalAccessException iae) {
      String msg = "Could not shutdown the web service endpoint '%1$s' of service type '%2$s'. The method %1$s.shutdown() cannot be accessed. Resources may not have been released.";
      msg = String.format(msg, endpClass.getCanonicalName(), servType);
      logger.log(Level.WARNING, msg, iae);
    } catch (IllegalArgumentException iae) {
      String msg = "Could not shutdown the web service endpoint '%1$s' of service type '%2$s'. The non-existing parameter caused an IllegalArgumentException. Resources may not have been released.";
      msg = String.format(msg, endpClass.getCanonicalName(), servType);
      logger.log(Level.WARNING, msg, iae);
    } catch (InvocationTargetException ite) {
      String msg = "Shutting down the web service endpoint '%1$s' of service type '%2$s' failed. The corresponding method %1$s.shutdown() has thrown an exception. Resources may not have been released.";
      msg = String.format(msg, endpClass.getCanonicalName(), servType);
      logger.log(Level.WARNING, msg, ite.getCause());
    }
  }

}
