/*
 * Extends the local service registry so that services can be exported, published and reached
 * remotely. Declared services are classified as local, exported local, private remote (fixed
 * ServiceURI) or public remote (resolved through a global registry). During automatic start it
 * exports and publishes local services. Name lookups go through globalRegCache and the global
 * registry to getService with URIs, which hands out the in-process exported object when there is
 * one and otherwise builds a pinged stub from the communication service named by the URI scheme.
 * The global registry handle is resolved lazily under globRegLock, possibly through a provider,
 * and is dropped after connection failures so the next lookup resolves it again. Communication
 * services are checked against the licence IP limits, and these checks are deferred until the
 * licence manager is initialised.
 */
package de.bellero.adept2.base.registry;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.GlobalInvocationResolver;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.communication.GlobalServiceExportConsumer;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.ServiceConnectionException;
import de.bellero.adept2.base.communication.invocation.InvocationStubFactory;
import de.bellero.adept2.base.communication.invocation.ServiceInvocationStubFactory;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationConstants;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.globalregistry.GlobalRegistryCache;
import de.bellero.adept2.base.globalregistry.GlobalRegistryProvider;
import de.bellero.adept2.base.globalregistry.WrongClusterException;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.service.SessionFactoryProviderWrapper;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.LicenceInformation;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.NullArgumentException;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.SerialisablePair;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.configuration2.Configuration;

/**
 * <p>
 * A service registry that additionally exports local services via communication services, publishes them at a
 * global registry and retrieves remote services. For further information regarding service registry configuration see
 * {@link de.bellero.adept2.base.registry.LocalServiceRegistry}. Additionally you can declare the following.
 * </p>
 * 
 * <p>
 * Declare services to be available and published:
 * 
 * <pre>
 * <code><i>&lt;InstanceName&gt;</i>.PublishService</code>&nbsp;&nbsp;&nbsp;boolean&nbsp;&nbsp;<i>(Default=false)</i>
 * </pre>
 * 
 * Declare remote services to be used:
 * 
 * <pre>
 * <code><i>&lt;InstanceName&gt;</i>.ServiceURI</code>&nbsp;&nbsp;&nbsp;URI
 * </pre>
 * 
 * For each declared communication service instance one implementation must be declared:
 * 
 * <pre>
 * <code><i>&lt;CommunicationServiceInstance&gt;</i>.Implementation</code>&nbsp;&nbsp;&nbsp;a CommunicationService&nbsp;&nbsp;<i>(required)</i>
 * </pre>
 * 
 * Declare services to be exported. A list of communication services is needed to make it available:
 * 
 * <pre>
 * <code><i>&lt;InstanceName&gt;</i>.ExportVia</code>&nbsp;&nbsp;&nbsp;List&lt;String&gt;
 * </pre>
 * 
 */
@ConfigurationDescription(properties = {@Property(name = "Components.GlobalRegistry", isRequired = true, description = "a required sub-registry"),
        @Property(name = "GlobalRegistry.PublishService", type = Property.Type.BOOLEAN, defaultValue = "false", description = "The global configuration must not be published! This is validated when checking the configuration"),
        @Property(name = "Components.CommunicationService", isRequired = true, description = "a communication service that must be configured in this registry"),
        @Property(name = "GlobalStubProxyAnnotationCacheSize", type = Property.Type.INT, defaultValue = "${arflow:confVar.ProxyAnnotationCacheSize}", description = "The size of the cache for stubs with late binding containing whether a specific class has a proy annotation (ProxyAllow, ProxyCallback, ServerSideProxyAllow). Use 0 or a negative value to disable caching."),
        @Property(name = "GlobalStubProxyLazyMethodValidTime", type = Property.Type.LONG, defaultValue = "${arflow:confVar.ProxyLazyMethodValidTime}", description = "The time in milliseconds the return value of a lazy method will be reused. Use 0 or a negative value to disable caching for a lazy method."),
        @Property(name = "<InstanceName>.ServiceURI", documentationOnly = true, description = "The URI with which a service instance is available on a remote server. This URI depends on the used communication service. The same communication service instance needs to be available locally so that the remote service can be reached."),
        @Property(name = "<InstanceName>.PublishService", type = Property.Type.BOOLEAN, defaultValue = "false", documentationOnly = true, description = "Whether the designated service instance is to be published at the global registry. The global registry resembles a DNS service that provides the URIs of remote services of which the concrete URI is unknown. The global registry allows to retrive these services. Obviously the global registry itself cannot be published; users need to know the URI of the global registry.")}, validator = ServiceRegistry.ConfigurationValidator.class)
public abstract class ServiceRegistry
      extends LocalServiceRegistry
      implements GlobalInvocationResolver, GlobalRegistryServiceProvider {

   // configuration property keys
   protected static final String GLOB_STUB_PROXY_ANNOT_CACHE_SIZE = "GlobalStubProxyAnnotationCacheSize";
   protected static final String GLOB_STUB_PROXY_LAZY_METHOD_VALID_TIME = "GlobalStubProxyLazyMethodValidTime";

   // priorities of the communication protocols, a lower value is preferred
   protected Map<String, Integer> protocolPriority;

   // member variables
   protected final GlobalRegistryCache globalRegCache;

   /*
    * Fields for global invocation and registry lookup
    */
   private final InvocationStubFactory<ADEPT2Service> globalStubFactory;

   /*
    * Fields for checking the IP addresses of the communication services against the licence
    */
   private Map<CommunicationService<?, ?, ?, ?>, String> uncheckedCommServices;
   // Names of communication service instances whose listening address has already passed the
   // licence check, so getCommunicationService checks each name once. Also serves as the monitor
   // for the handover from uncheckedCommServices, which initLicenceManager sets to null after
   // checking the deferred entries.
   private final Set<String> checkedCommServices;
   // IP address limit from the licence, packed as a 32-bit int; 0 makes checkIPAddress accept
   // every address. Volatile because initLicenceManager writes it while other threads may already
   // be fetching and checking communication services.
   private volatile int licIPAddress;
   // Prefix length of the licensed address range, read by checkIPAddress: 24 compares the first
   // three bytes, 0 compares none, and 32 or more compares all four.
   private volatile int licAddressMask;

   /*
    * Fields for using the global registry
    */
   protected final String clusterName;
   // Hierarchical name of this registry instance; getGlobRegUriFromProvider uses it to look up the
   // GlobalRegistryProvider that belongs to this registry.
   protected final String hierInstName;

   // Resolved global registry, guarded by globRegLock. Null means it has to be resolved again on
   // the next getGlobalRegistry call; invalidateGlobalRegistry resets it to null after connection
   // failures.
   private GlobalRegistry globalRegistry;
   // Set on the first resolution to whether the provider returned a result that includes its
   // provider object; when true, later calls through globalRegistryChanged ask the provider for
   // the URI instead of using the one passed in.
   private boolean grpAvailable;
   // Guards globalRegistry, grpAvailable and globRegFuture. getGlobRegUriFromProvider releases and
   // re-acquires it around the provider call, so other threads are not blocked for the duration of
   // that remote call.
   private final Lock globRegLock;
   // Pending provider request shared by concurrent callers of getGlobRegUriFromProvider; null when
   // no request is running. Read and written only while globRegLock is held.
   private Future<Pair<URI, GlobalRegistryProvider>> globRegFuture;

   /**
    * Creates a ServiceRegistry.
    * 
    * @param confMgr
    *           the configuration manager for the configuration of the service registry.
    * @param configuration
    *           the configuration of the service registry.
    * @param registry
    *           a handle to the external service registry.
    * @throws ConfigurationException
    *            in case of a wrong service registry service configuration.
    */
   protected ServiceRegistry(UrlConfigurationManager confMgr, Configuration configuration, Registry registry)
         throws ConfigurationException {
      this(confMgr, configuration, registry, null);
   }

   /**
    * Creates a ServiceRegistry for the designated release.
    * 
    * @param confMgr
    *           {@inheritDoc}
    * @param configuration
    *           {@inheritDoc}
    * @param registry
    *           {@inheritDoc}
    * @param release
    *           {@inheritDoc}
    * 
    * @throws ConfigurationException
    *            {@inheritDoc}
    * 
    * @see LocalServiceRegistry#LocalServiceRegistry(UrlConfigurationManager, Configuration, Registry, SerialisablePair)
    */
   protected ServiceRegistry(
                             UrlConfigurationManager confMgr,
                             Configuration configuration,
                             Registry registry,
                             SerialisablePair<String, String> release)
         throws ConfigurationException {

      super(confMgr, configuration, registry, release);

      // Cache of global and local URIs per service type and instance. It is filled by
      // prepareExport and by lookups, and emptied whenever the global registry is replaced or
      // invalidated.
      globalRegCache = new GlobalRegistryCache();

      // initialise and access fields
      Pair<String, String> pair = resolveInstanceName(configuration);
      // resolveInstanceName is abstract: the subclass decides how the cluster name (first) and the
      // instance name (second) are read from the configuration.
      clusterName = pair.getFirst();
      String instName = pair.getSecond();

      hierInstName = getHierarchicalInstanceName(instName, instName);

      // service access for the global stub factory
      ServiceAccess servAccess = createRegistryWrapper(instName, true, null, null);

      int cacheSize = configuration.getInt(GLOB_STUB_PROXY_ANNOT_CACHE_SIZE);
      Map<Class<?>, Boolean> proxyAnnotCache;
      // A positive size creates a bounded Cache for proxy-annotation lookups. A size of 0 or below
      // passes null to the stub factory, which turns that cache off, as the property description
      // states.
      if (0 < cacheSize) {
         proxyAnnotCache = new Cache<Class<?>, Boolean>(cacheSize);
      } else {
         proxyAnnotCache = null;
      }

      long lazyTime = configuration.getLong(GLOB_STUB_PROXY_LAZY_METHOD_VALID_TIME);
      // Stubs for URIs with the global scheme are built by this factory. Their calls go through a
      // GlobalInvocationTarget that is given this registry, which implements
      // GlobalInvocationResolver through getInvocationTarget. lazyTime sets how long lazy method
      // results are reused; 0 or below turns that reuse off.
      globalStubFactory = new ServiceInvocationStubFactory(
            servAccess, new GlobalInvocationTarget(this), getGlobalSequence("InvocationSequence"),
            lazyTime, null, proxyAnnotCache, this);

      globRegLock = new ReentrantLock();

      // A non-null map marks the phase before the licence manager is initialised. Communication
      // services fetched during that phase are collected here with their instance name and checked
      // later by initLicenceManager, which then sets the field to null. The 5 is only the initial
      // capacity.
      uncheckedCommServices = new HashMap<CommunicationService<?, ?, ?, ?>, String>(5);
      checkedCommServices = new HashSet<String>(5);
      // Limit and mask stay zero until initLicenceManager reads the licence, so checkIPAddress
      // accepts everything before that.
      licIPAddress = 0;
      licAddressMask = 0;
   }

   // Classifies one declared service. With an Implementation property it is local: without a
   // non-blank ExportVia entry the superclass handles it; otherwise it becomes an exported local
   // service, built from an implementation string or from an injected ADEPT2Service object.
   // Without Implementation it is remote: private when ServiceURI is set, public otherwise,
   // resolved later through the global registry. The result is stored in declaredInstances under
   // the hierarchical name.
   @Override
   protected void readMetaConfiguration(Configuration registryConfiguration, String componentType, String simpleInstanceName)
         throws ConfigurationException {

      String msg = null;
      String instanceName = getHierarchicalInstanceName(componentType, simpleInstanceName);
      InstantiationMode instantiationMode = getInstantiationMode(componentType, simpleInstanceName, registryConfiguration);
      // For the simple instance name Foo the key is Foo.Implementation; the ExportVia,
      // PublishService and ServiceURI keys are built the same way by the helpers below.
      String key = String.format("%s.%s", simpleInstanceName, "Implementation");

      ServiceInformation serviceInformation;

      if (ConfigurationTools.propertyPresent(registryConfiguration, key)) {
         Object value = registryConfiguration.getProperty(key);
         List<String> exportServiceInstances = getExportServiceInstances(simpleInstanceName, registryConfiguration);

         // Update autoStartServices
         if (autoStartServices.contains(simpleInstanceName)) {
            // autoStartServices holds simple names from the configuration. The entry is replaced
            // by the hierarchical name, which is the key used in declaredInstances. This happens
            // before the early return below, so plain local services are renamed as well.
            autoStartServices.remove(simpleInstanceName);
            autoStartServices.add(instanceName);
         }

         // The list is empty after getExportServiceInstances has dropped blank entries, so an
         // ExportVia that holds only whitespace also leaves the service unexported.
         if (exportServiceInstances.size() <= 0) {
            // do default meta configuration reading
            super.readMetaConfiguration(registryConfiguration, componentType, simpleInstanceName);
            return;
         }

         boolean publish = getPublishService(simpleInstanceName, registryConfiguration);
         String[] expServInst = exportServiceInstances.toArray(new String[exportServiceInstances.size()]);

         // A String value is passed on as the implementation, to be instantiated according to
         // instantiationMode. An ADEPT2Service value is an object that already exists; it is
         // recorded through checkAndStoreProvidedObject and mentioned in the log message.
         if (value instanceof String) {
            serviceInformation = ServiceInformation.createExportedLocalService(
                  componentType, instantiationMode, (String) value, expServInst, publish);
         } else if (value instanceof ADEPT2Service) {
            serviceInformation = ServiceInformation.createExportedLocalServiceForObject(
                  componentType, (ADEPT2Service) value, expServInst, publish);
            checkAndStoreProvidedObject(instanceName, serviceInformation);

            msg = String.format(" provided as object of class '%s'", value.getClass());
         } else {
            // Any other injected type, for example an Integer, is rejected with a
            // ConfigurationException that names the actual class.
            msg = "The injected implementation for service '%s' of type '%s' needs to be an %s";
            msg = String.format(msg, simpleInstanceName, value.getClass().getName(), ADEPT2Service.class.getName());
            throw new ConfigurationException(msg);
         }
      } else {
         // getServiceURI returns null when ServiceURI has no value and throws on bad syntax.
         // Reaching the else branch therefore means a public remote service, looked up by type and
         // name in the global registry.
         URI serviceURI = getServiceURI(simpleInstanceName, registryConfiguration);
         if (serviceURI != null) {
            serviceInformation = ServiceInformation.createPrivateRemoteService(componentType, serviceURI);
         } else {
            serviceInformation = ServiceInformation.createPublicRemoteService(componentType);
         }
      }

      // Replaces any earlier entry for the same hierarchical name.
      declaredInstances.put(instanceName, serviceInformation);

      // report
      StringBuilder logMessage = new StringBuilder("Service '");
      logMessage.append(instanceName);
      logMessage.append("' ");

      if (msg != null) {
         logMessage.append(msg);
      }

      // The message reads, for example, Service '<name>' to be exported and not published in
      // global registry. For an injected object, the provided-as-object phrase comes before it.
      if (serviceInformation.isExportedLocal()) {
         // exported local service
         logMessage.append("to be exported and ");

         if (!serviceInformation.publish) {
            logMessage.append("not ");
         }

         logMessage.append("published in global registry.");
      }
      else {
         logMessage.append("not to be exported.");
      }

      if (logger.isLoggable(Level.FINE)) {
         logger.fine(String.format(logMessage.toString(), instanceName));
      }
   }

   // Reads the ExportVia list of a service, that is the communication service instances it is
   // exported with. Entries that are empty or only whitespace are removed, for example [A, ' ', B]
   // becomes [A, B], while null entries are kept. The list is changed in place through its
   // iterator, so it must be a mutable list.
   private List<String> getExportServiceInstances(String simpleServiceName, Configuration registryConfiguration) {
      String key = String.format("%s.%s", simpleServiceName, "ExportVia");
      List<String> ret = ConfigurationTools.getList(registryConfiguration, key);

      // remove empty strings
      for (Iterator<String> it = ret.iterator(); it.hasNext();) {
         String value = it.next();

         if (value != null && value.trim().length() <= 0) {
            it.remove();
         }
      }

      return ret;
   }

   // Returns false when no PublishService value is present; otherwise returns the boolean read
   // from registryConfiguration.
   private boolean getPublishService(String simpleServiceName, Configuration registryConfiguration) {
      boolean ret = false;
      String key = String.format("%s.%s", simpleServiceName, "PublishService");

      if (ConfigurationTools.propertyValuePresent(configuration, key)) {
         ret = registryConfiguration.getBoolean(key);
      }

      return ret;
   }

   // Parses the optional ServiceURI property and returns null when it has no value. A value that
   // is not a valid URI is logged as SEVERE and thrown as ConfigurationException, which propagates
   // out of readMetaConfiguration.
   private URI getServiceURI(String simpleServiceName, Configuration registryConfiguration)
         throws ConfigurationException {
      String key = new StringBuilder().append(simpleServiceName).append(".").append("ServiceURI").toString();
      URI ret = null;

      if (ConfigurationTools.propertyValuePresent(registryConfiguration, key)) {
         try {
            ret = new URI(registryConfiguration.getString(key));

         } catch (URISyntaxException use) {
            String message = String.format(
                  "The specified URI ('%1$s') for service '%2$s' has an illegal syntax in the configuration file.",
                  registryConfiguration.getProperty(key), simpleServiceName);

            logger.log(Level.SEVERE, message, use);
            throw new ConfigurationException(message, use);
         }
      }

      return ret;
   }

   /**
    * Starts all exported local services (and the services they require) in the order of their dependencies.
    * 
    * @throws AbortServiceException
    *            in case the services to export have a cyclic dependency or starting one of them fails.
    */
   protected void initExportServices(SessionToken session) throws AbortServiceException {

      // Collects the local objects of all exported local services by name. getLocalServiceObject
      // returns null for remote services; the isExportedLocal test keeps those out.
      Map<String, ADEPT2Service> exportedLocalServices = new HashMap<>();
      for (String serviceName : declaredInstances.keySet()) {
         ServiceInformation serviceInformation = getServiceInformation(serviceName);

         if (serviceInformation != null && serviceInformation.isExportedLocal()) {
            // stores all services that should be exported
            exportedLocalServices.put(
                  serviceName,
                  getLocalServiceObject(session, serviceName, ADEPT2Service.class));
         }
      }

      // build the dependency graph of the services to export
      ServiceLoadGraph loadGraph = new ServiceLoadGraph(new ServiceNameResolution(createChildSession(session)));
      // The graph resolves required services by name in a child session. Its cycles and its
      // top-level services decide how the services are started below.
      loadGraph.addServices(exportedLocalServices);

      // error if cycle between objects
      if (loadGraph.containsCycle()) {
         StringBuilder cycle = new StringBuilder();

         for (String cyclicService : loadGraph.getAnyCycle()) {
            cycle.append('\'');
            cycle.append(cyclicService);
            cycle.append('\'');
            cycle.append(" -> ");
         }

         // Each entry is appended as 'name' -> , so the last four characters are the trailing
         // arrow. For a cycle A, B the text is 'A' -> 'B' -> and becomes 'A' -> 'B' after the
         // deletion.
         cycle.delete(cycle.length() - 4, cycle.length());

         String message = String.format("The services to export can not be started since they have at least one cycle in their required-dependency: %1$s", cycle);
         logger.severe(message);
         throw new ConfigurationException(message);
      }

      // run a service starter for each top level service
      List<String> topLevelServices = loadGraph.getTopLevelServices();
      // One starter per top-level service of the graph. Each starter only requests its service
      // through getService, and that request is what starts it here.
      ServiceStarter[] serviceStarters = new ServiceStarter[topLevelServices.size()];
      // All starters share one child session, separate from the one given to the graph.
      SessionToken subSession = createChildSession(session);

      for (int i = 0; i < topLevelServices.size(); i++) {
         final String topLevelService = topLevelServices.get(i);
         serviceStarters[i] = new ServiceStarter() {

            @Override
            public String getServiceName() {
               return topLevelService;
            }

            @Override
            public Boolean call() throws ServiceNotKnownException {
               // Privileges are raised on the thread the starter runs on before the service is
               // requested.
               privilegeThread();
               getService(subSession, topLevelService, ADEPT2Service.class);

               return Boolean.TRUE;
            }
         };
      }

      try {
         // syncExecute reports a failed starter as ExecutionException. Its cause, not the wrapper,
         // is logged and passed into AbortServiceException, which stops the automatic start.
         syncExecute(serviceStarters);

      } catch (ExecutionException ee) {
         String message = String.format("An exception occurred while starting one exported or required service. Aborting start.");
         logger.log(Level.SEVERE, message, ee.getCause());

         throw new AbortServiceException(message, ee.getCause());
      }

      logger.info("Initialised, started and exported all exported services.");
   }

   // Builds the export data for one service before it is exported. For an exported local service,
   // each entry of exportServiceInstances yields an ADEPT2ServiceExport and a prepared local URI
   // at the same index. A published service also gets global URIs from the global registry, and
   // both URI lists are stored in globalRegCache. Other services are handled by the superclass.
   @Override
   protected ServiceExportInformation prepareExport(
         SessionToken session, String serviceName, ADEPT2Service service)
         throws AbortServiceException {

      // sessionActive and the matching sessionFinished in the finally block bracket the work, so
      // the session is finished on every exit path, exceptions included; the other public and
      // protected methods use the same pattern.
      super.sessionActive(session);

      try {
         ServiceInformation serviceInformation = getServiceInformation(serviceName);
         ServiceExportInformation ret;

         // only exported local services are prepared here
         if (serviceInformation.isExportedLocal()) {

            String simpleServiceName = getSimpleInstanceName(serviceName);
            String serviceTypeName = getComponentType(serviceName);
            @SuppressWarnings("unchecked")
            Class<? extends ADEPT2Service> serviceType = (Class<? extends ADEPT2Service>) getInterfaceForComponentType(serviceTypeName);

            ADEPT2ServiceExport[] serviceExports = new ADEPT2ServiceExport[serviceInformation.exportServiceInstances.length];
            URI[] localUris = new URI[serviceInformation.exportServiceInstances.length];

            for (int i = 0; i < serviceInformation.exportServiceInstances.length; i++) {

               // make export at the communication services
               CommunicationService<?, ?, ?, ?> communication;

               // A missing communication service is treated as a configuration error. A
               // ConfigurationException cause is rethrown unchanged; anything else is wrapped with
               // the name of the unknown instance.
               try {
                  communication = getCommunicationService(
                        session, serviceInformation.exportServiceInstances[i]);
               } catch (ServiceNotKnownException snke) {
                  Throwable cause = snke.getCause();

                  if (cause instanceof ConfigurationException) {
                     throw (ConfigurationException) cause;
                  }

                  String msg = "Could not retrieve communication service '%s' since  it is unknown.";
                  msg = String.format(msg, serviceInformation.exportServiceInstances[i]);
                  throw new ConfigurationException(msg, snke);
               }

               // The service object is not handed over here. exportService passes it to
               // export.exportService later, together with the URI prepared at this index.
               serviceExports[i] = communication.getADEPT2ServiceExport();
               localUris[i] = serviceExports[i].prepareServiceExport(
                     serviceTypeName, simpleServiceName, serviceType);
            }

            // get globally exported URI from global registry
            if (serviceInformation.publish) {
               List<URI> locList = Arrays.asList(localUris);
               GlobalRegistry gr = getGlobalRegistry(session);
               // The global registry maps the local URIs to global ones within clusterName. This
               // needs the registry, so getGlobalRegistry may resolve or contact it at this point.
               List<URI> globList = gr.prepareServicePublishing(
                     session, clusterName, serviceTypeName, simpleServiceName, locList);
               URI[] globalUris = globList.toArray(new URI[globList.size()]);
               // Caching both lists lets later lookups in this process find the service in
               // globalRegCache without asking the global registry.
               ret = new ServiceExportInformation(serviceExports, localUris, globalUris);

               // also store uris
               globalRegCache.publishService(serviceTypeName, simpleServiceName, globList, locList);
            }
            else {
               ret = new ServiceExportInformation(serviceExports, localUris);
            }
         }
         else {
            ret = super.prepareExport(session, serviceName, service);
         }

         return ret;

      } finally {
         super.sessionFinished(session);
      }
   }

   // Carries out the export prepared by prepareExport, and does nothing when the information says
   // the service is not exported. Each ADEPT2ServiceExport gets the local URI with the same index.
   // Afterwards every URI from getServiceUris is logged and printed, and a published service is
   // registered at the global registry with that list.
   @Override
   protected void exportService(
         SessionToken session, String serviceName, ADEPT2Service service, ServiceExportInformation serviceExportInformation)
         throws AbortServiceException {

      super.sessionActive(session);

      try {
         if (serviceExportInformation.isExported()) {

            String simpleServiceName = getSimpleInstanceName(serviceName);
            String serviceTypeName = getComponentType(serviceName);
            @SuppressWarnings("unchecked")
            Class<? extends ADEPT2Service> serviceType = (Class<? extends ADEPT2Service>) getInterfaceForComponentType(serviceTypeName);

            // start the exporting, i.e. really export ADEPT2Service now
            ADEPT2ServiceExport[] serviceExports = serviceExportInformation.getServiceExports();
            URI[] serviceUris = serviceExportInformation.getLocalServiceUris();
            for (int i = 0; i < serviceExports.length; i++) {
               ADEPT2ServiceExport export = serviceExports[i];
               // exportService returns whether the export wants its message printed on standard
               // output in addition to the log entry.
               boolean print = export.exportService(serviceUris[i], serviceType, service);
               String msg = "Service '%s' is locally exported as '%s'.";
               msg = String.format(msg, serviceName, serviceUris[i]);
               logger.info(msg);

               if (print) {
                  // the service export requests the message to be printed
                  System.out.println(msg);
               }
            }
            // From here on serviceUris holds the URIs from getServiceUris instead of the local
            // ones; these are the URIs that are printed and published.
            serviceUris = serviceExportInformation.getServiceUris();

            String msg = "Service '%s' is available via '%s'.";
            for (URI uri : serviceUris) {
               logger.info(String.format(msg, serviceName, uri));
               System.out.println(String.format(msg, serviceName, uri));
            }

            // publish service
            if (serviceExportInformation.published()) {
               List<URI> uriList = Arrays.asList(serviceUris);
               getGlobalRegistry(session).publishService(
                     session, serviceTypeName, simpleServiceName, uriList);

               msg = String.format("Service '%s' has been published.", serviceName);
               logger.info(msg);
               System.out.println(msg);
            }
         }
      } finally {
         super.sessionFinished(session);
      }
   }

   // Reverses prepareExport and exportService for one service. A published service is removed from
   // globalRegCache and unpublished at the global registry. An exported local service is
   // unregistered from each of its communication exports. Failures are logged as warnings and do
   // not stop the remaining steps.
   @Override
   protected void unpublishService(
         SessionToken session, String serviceName, ADEPT2Service service) {

      // A missing entry, or an entry of another InstanceInformation kind, skips all the steps
      // below.
      InstanceInformation instanceInformation = declaredInstances.get(serviceName);

      if (instanceInformation instanceof ServiceInformation) {
         ServiceInformation information = (ServiceInformation) instanceInformation;

         if (information.publish) {
            String simpleServiceName = getSimpleInstanceName(serviceName);
            String serviceTypeName = getComponentType(serviceName);
            // The URIs come from the running service object, not from the cache, so what is
            // unpublished is what the service itself reports.
            List<URI> uriList = Arrays.asList(service.getURIs());

            try {
               // The cache entry is dropped before the global registry is contacted, so it is gone
               // even when the unpublish call fails.
               globalRegCache.invalidateService(serviceTypeName, simpleServiceName);
               getGlobalRegistry(session).unpublishService(
                     session, clusterName, serviceTypeName, simpleServiceName, uriList);

            } catch (ServiceNotKnownException snke) {
               String msg = "Could not unpublish service '%s' at the global registry. The service may be still be contacted by other services. Please check the service name and whether the service has been published correctly. Continuing.";
               logger.warning(String.format(msg, serviceName));

            } catch (IllegalArgumentException iae) {
               String msg = "Could not unpublish service '%s' at the global registry. The service may be still be contacted by other services. Please check the service name and whether the service has been published correctly. Continuing.";
               logger.warning(String.format(msg, serviceName));
            }
         }

         if (information.isExportedLocal()) {
            // The local URIs are matched to exportServiceInstances by index, in the same order
            // prepareExport used when it created them.
            URI[] uris = service.getLocalUris();

            for (int i = 0; i < information.exportServiceInstances.length; i++) {

               try {
                  CommunicationService<?, ?, ?, ?> communication = getCommunicationService(
                        session, information.exportServiceInstances[i]);

                  communication.getADEPT2ServiceExport().unregisterService(uris[i]);

               } catch (ServiceNotKnownException snke) {
                  String msg = "Could not retrieve communication service '%s' for unregistering service '%s'. Ignoring unregistering.";
                  msg = String.format(msg, information.exportServiceInstances[i], uris[i]);

                  // When the lookup failed because of a configuration error, that cause is logged
                  // instead of the wrapper.
                  Throwable loggedException = snke;

                  if (snke.getCause() instanceof ConfigurationException) {
                     loggedException = snke.getCause();
                  }

                  logger.log(Level.WARNING, msg, loggedException);

               } catch (RuntimeException re) {
                  String msg = "Could not unregister service '%s' from the service export. The service may still be found in the global service export. Please check the service name and whether the service has been registered correctly. Continuing.";
                  msg = String.format(msg, serviceName);
                  logger.log(Level.WARNING, msg, re);
               }
            }
         }
      }
   }

   /**
    * Synchronously creates a stub with the required super-type.
    * 
    * @param <T>
    *           the expected type of the service.
    * @param session
    *           session.
    * @param serviceURI
    *           the URI of the service.
    * @param serviceType
    *           the expected remote super-type e.g. ADEPT2Service.
    * @return the remote service e.g. MetaData.
    * @throws ServiceNotKnownException
    *            if the service is not know by communication service, or could not be contacted.
    */
   private <T extends ADEPT2Service> T getServiceStub(SessionToken session, URI serviceURI, Class<T> serviceType)
         throws ServiceNotKnownException {

      // Builds a stub for a single URI and pings it before returning it. The URI scheme selects
      // the factory: the global scheme uses globalStubFactory, and any other scheme names a
      // communication service instance whose stub factory is used. A ServiceConnectionException
      // from the ping becomes a ServiceNotKnownException for that URI, which callers use to
      // invalidate stale entries.
      super.sessionActive(session);

      ADEPT2Service service;

      try {
         ADEPT2StubFactory<ADEPT2Service> stubFactory = null;

         String instName = serviceURI.getScheme();

         if (ConfigurationConstants.CommunicationProtocol.COMM_GLOBAL.getScheme().equals(instName)) {
            stubFactory = globalStubFactory;

         } else {
            CommunicationService<?, ?, ?, ?> cs = getCommunicationService(session, instName);
            stubFactory = cs.getADEPT2ServiceStubFactory();
         }

         if (logger.isLoggable(Level.FINE)) {
            String msg = "Creating a stub for service '%s', with the expected type '%s', using the stub factory implementation '%s'.";
            logger.fine(String.format(msg, serviceURI, serviceType, stubFactory));
         }

         T ret = stubFactory.getServiceStub(serviceURI, serviceType);

         try {
            // ping makes the first remote call here, so an unreachable target is reported now
            // rather than on the caller's first use of the stub.
            ret.ping();
            service = ret;

         } catch (ServiceConnectionException sce) {
            throw new ServiceNotKnownException(new URI[] { serviceURI }, sce);
         }

      } finally {
         super.sessionFinished(session);
      }

      return (T) service;
   }

   // Startup order: first the global registry must be reachable. Then the licence manager is set
   // up, so communication services fetched so far get their IP check. Then the superclass starts
   // the automatic services. Then the URIs of private remote services are checked, and last the
   // exported services are started.
   @Override
   protected void autoStartServices() throws AbortServiceException {
      SessionToken session = createSession();

      try {
         // Only resolves the registry; the result stays in globalRegistry for later lookups.
         getGlobalRegistry(session);

      } catch (InternalServiceException ise) {
         throw new AbortServiceException("The Global Registry is not available.", ise);
      }

      notifyDataSourceToConfMgr(false);

      // the licence manager is set up before the other services are started automatically
      try {
         // Runs before super.autoStartServices so that the licence limits are known before the
         // other services start; an invalid licence aborts the whole start.
         initLicenceManager(session);

      } catch (InvalidLicenceException ile) {
         throw new AbortServiceException(ile);
      }

      notifyDataSourceToConfMgr(false);

      super.autoStartServices();

      // A fresh session is used for the checks that follow the automatic start.
      session = createSession();

      // check the URIs of all private remote services
      for (String serviceName : declaredInstances.keySet()) {
         ServiceInformation serviceInformation = getServiceInformation(serviceName);

         // Only private remote services have a fixed ServiceURI. Public ones are resolved later
         // through the global registry, so there is nothing to check for them here.
         if (serviceInformation != null && serviceInformation.isRemote() && !serviceInformation.isPublic()) {

            try {
               checkServiceURI(session, serviceInformation.serviceURI);

            } catch (IllegalArgumentException iae) {
               String message = String.format(
                     "The specified URI ('%s') for service '%s' has an illegal syntax in the configuration file. Shutting down registry since the service will not be available.",
                     serviceInformation.serviceURI, serviceName);

               logger.log(Level.SEVERE, message, iae);
               throw new AbortServiceException(message, iae);
            }
         }
      }

      // Runs last, so exporting happens only after every earlier step has passed.
      initExportServices(session);
   }

   // Resolves a service by hierarchical name. A local service is returned from the superclass
   // after a type check. A private remote service uses its configured URI. A public service, or a
   // name without ServiceInformation, is looked up in two rounds, first global URIs and then local
   // URIs; each round tries globalRegCache before the global registry. The URIs found are passed
   // to getService with URIs.
   @Override
   public <T extends ADEPT2Service> T getService(
         SessionToken session, String serviceName, Class<T> serviceType)
         throws ServiceNotKnownException {

      T ret = null;
      URI[] serviceURIs = null;

      super.sessionActive(session);

      try {
         ServiceInformation serviceInformation = getServiceInformation(serviceName);

         if (serviceInformation != null && !serviceInformation.isRemote()) {
            // use local lookup

            try {
               // A ConfigurationException from checkSupertype is reported as
               // IllegalArgumentException that names the requested type, instead of as a missing
               // service.
               checkSupertype(serviceName, ADEPT2Service.class, serviceType);

            } catch (ConfigurationException ce) {
               String msg = String.format(
                     "The requested service type interface '%1$s' is not compatible with ADEPT2Service.",
                     serviceType);
               logger.warning(msg);
               throw new IllegalArgumentException(msg, ce);
            }

            ADEPT2Service localService = super.getService(
                  createChildSession(session), serviceName, serviceType);

            return serviceType.cast(localService);

         } else if (serviceInformation != null && !serviceInformation.isPublic()) {
            // create Stub for private remote service
            serviceURIs = new URI[] { serviceInformation.serviceURI };

         } else {
            // Public remote service, or a name without ServiceInformation: it is resolved by
            // component type and simple instance name.
            String servType = getComponentType(serviceName);
            String servInst = getSimpleInstanceName(serviceName);

            // Round i = 0 uses global URIs and round i = 1 uses local URIs; setting i to 2 after a
            // success ends the loop early.
            for (int i = 0; i < 2; i++) {
               List<URI> uriList;

               if (i % 2 == 0) {
                  uriList = globalRegCache.getGlobalServiceUris(servType, servInst);

               } else {
                  uriList = globalRegCache.getLocalServiceUris(servType, servInst);
               }

               if (uriList != null) {
                  serviceURIs = uriList.toArray(new URI[uriList.size()]);

                  // If a cached list fails with either kind of exception, it is removed from the
                  // cache and uriList is reset, so the same round falls through to the global
                  // registry.
                  try {
                     ret = getService(session, serviceURIs, serviceType);

                  } catch (RuntimeException re) {
                     globalRegCache.invalidateService(servType, servInst);
                     uriList = null;

                  } catch (ServiceNotKnownException snke) {
                     globalRegCache.invalidateService(servType, servInst);
                     uriList = null;
                  }
               }

               try {
                  if (uriList == null) {
                     // create stub for global public or local service
                     int retries = 1;

                     // Up to two attempts. retries starts at 1, and a successful registry call
                     // sets it to -1 so the condition fails. A ServiceConnectionException drops
                     // the registry handle through invalidateGlobalRegistry and tries again with a
                     // freshly resolved one. Trace: a first failure leaves retries at 1, the
                     // condition turns it into 0, and a second failure is rethrown.
                     do {

                        try {
                           GlobalRegistry gr = getGlobalRegistry(session);

                           if (i == 0) {
                              uriList = gr.getGlobalServiceUris(clusterName, servType, servInst);

                           } else {
                              uriList = gr.getLocalServiceUris(clusterName, servType, servInst);
                           }

                           // Set before the empty check, so a ServiceNotKnownException below
                           // leaves the retry loop instead of repeating it.
                           retries = -1;

                           // A missing or empty list means the registry does not know the service
                           // in this round.
                           if (uriList == null || uriList.size() <= 0) {
                              throw new ServiceNotKnownException(servType, servInst);
                           }

                           serviceURIs = uriList.toArray(new URI[uriList.size()]);

                           try {
                              ret = getService(session, serviceURIs, serviceType);

                           } catch (ServiceNotKnownException snke) {
                              // The URIs from the registry did not work, so the entry is
                              // invalidated in the global registry itself. Failures of that call
                              // are only logged at INFO, and the original exception is rethrown.
                              try {
                                 gr.invalidate(createChildSession(session), clusterName, servType, servInst);

                              } catch (WrongClusterException wce) {
                                 if (logger.isLoggable(Level.INFO)) {
                                    String msg = "Got a wrong cluster exception when invalidating service /%s/%s in the global registry in cluster '%s. Apparently the used global registry has a different cluster name.";
                                    msg = String.format(msg, servType, servInst, clusterName);
                                    logger.log(Level.INFO, msg, wce);
                                 }

                              } catch (RuntimeException re) {
                                 if (logger.isLoggable(Level.INFO)) {
                                    String msg = "An unexpected runtime exception occurred when invalidating service /%s/%s in the global registry in cluster '%s. Ignoring invalidation.";
                                    msg = String.format(msg, servType, servInst, clusterName);
                                    logger.log(Level.INFO, msg, re);
                                 }
                              }

                              throw snke;
                           }

                           // On a hit in the global round, the local URIs are fetched too and
                           // cached together with the global ones, as prepareExport does. A hit in
                           // the local round only renews the local list.
                           if (i == 0) {
                              List<URI> locUris = gr.getLocalServiceUris(clusterName, servType, servInst);
                              globalRegCache.publishService(servType, servInst, uriList, locUris);

                           } else {
                              globalRegCache.renew(servType, servInst, uriList);
                           }

                        } catch (ServiceConnectionException sce) {
                           invalidateGlobalRegistry();

                           if (retries <= 0) {
                              throw sce;
                           }
                        }

                     } while (retries-- > 0);
                  }
               } catch (ServiceNotKnownException snke) {
                  // A failure in the global round is ignored so that the local round runs next; in
                  // the local round the failure propagates.
                  if (i != 0) {
                     throw snke;
                  }
               }

               if (ret != null) {
                  i = 2;
               }
            }
         }

         // For a private remote service this is the only lookup, and its single configured URI is
         // passed on.
         if (ret == null) {
            ret = getService(session, serviceURIs, serviceType);
         }

         return ret;

      } finally {
         super.sessionFinished(session);
      }
   }

   // Resolves a service from a set of equivalent URIs. The URI with the best protocol priority is
   // chosen and checked, and a local-scheme URI goes to the superclass. For other schemes the
   // service object itself is returned when this process exports it; global URIs are first mapped
   // to local ones through globalRegCache or the global registry. Otherwise a pinged stub is
   // built. If the global registry was consulted and the lookup fails, the entry is invalidated
   // there.
   @Override
   public <T extends ADEPT2Service> T getService(
         SessionToken session, URI[] serviceURIs, Class<T> serviceType)
         throws ServiceNotKnownException {

      // An empty array is rejected in the same way as null, with NullArgumentException.
      if (serviceURIs == null || serviceURIs.length == 0 || serviceType == null) {
         String msg = "Neither of the arguments may be null. serviceURIs='%1$s', serviceType='%2$s'";
         msg = String.format(msg, Arrays.toString(serviceURIs), serviceType);

         logger.warning(msg);

         throw new NullArgumentException(msg);
      }

      super.sessionActive(session);

      try {
         SessionToken subSession = createChildSession(session);

         T ret;

         // get most appropriate communication service instance
         URI serviceURI = chooseAppropriateURI(serviceURIs);

         // Null means that no URI uses a scheme listed in protocolPriority, so no matching
         // communication service is configured here.
         if (serviceURI == null) {
            String msg = "Can not retrieve service with URIs '%s' since there is no appropriate communication service configured for this registry.";
            msg = String.format(msg, Arrays.toString(serviceURIs));
            throw new ServiceNotKnownException(serviceURIs, msg);
         }

         // The chosen URI is validated before any lookup; checkServiceURI decides how per scheme.
         checkServiceURI(session, serviceURI);

         if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format(
                  "Service with URI '%1$s' requested, expected type: '%2$s'", serviceURI, serviceType));
         }

         // lookup and build cache entries
         if (ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme().equals(serviceURI.getScheme())) {
            // All URIs are passed on, not only the chosen local one.
            ret = super.getService(subSession, serviceURIs, serviceType);

         } else {
            ret = null;
            List<URI> globList = Arrays.asList(serviceURIs);
            GlobalRegistry gr = null;
            String instName = serviceURI.getScheme();
            List<URI> locList = null;
            URI locUri = serviceURI;
            boolean renew = false;

            if (ConfigurationConstants.CommunicationProtocol.COMM_GLOBAL.getScheme().equals(instName)) {
               // For a global URI, globalRegCache may already know the matching local URIs; a hit
               // lets the service come from this process without contacting the global registry. A
               // failure there invalidates the cached entry and sets renew, so fresh data is
               // fetched and cached below.
               locList = globalRegCache.getLocalServiceUris(globList);

               if (locList != null) {
                  locUri = chooseAppropriateURI(locList.toArray(new URI[locList.size()]));

                  try {
                     ret = getLocallyExportedService(subSession, locUri, serviceURIs, serviceType);

                  } catch (RuntimeException re) {
                     globalRegCache.invalidateService(globList);
                     renew = true;

                  } catch (ServiceNotKnownException snke) {
                     globalRegCache.invalidateService(globList);
                     renew = true;
                  }

               } else {
                  renew = true;
               }
            }

            try {
               if (ret == null) {
                  if (ConfigurationConstants.CommunicationProtocol.COMM_GLOBAL.getScheme().equals(instName)) {
                     // The registry is asked when there was no cached local list or the cached one
                     // failed. The loop body runs at most once: the post-decrement leaves retries
                     // at 0 inside the body, so a ServiceConnectionException drops the registry
                     // handle and is rethrown. When the cached list only failed to match a local
                     // export, retries is -1 and the registry is skipped.
                     int retries = null == locList || renew ? 1 : -1;

                     while (retries-- > 0) {

                        try {
                           gr = getGlobalRegistry(session);

                           locList = gr.getLocalServiceUris(clusterName, serviceURIs);

                           if (null != locList) {
                              locUri = chooseAppropriateURI(locList.toArray(new URI[locList.size()]));
                           }

                           retries = -1;

                        } catch (ServiceConnectionException sce) {
                           invalidateGlobalRegistry();

                           if (retries <= 0) {
                              throw sce;
                           }
                        }
                     }
                  }

                  // For a non-global URI, locUri is the chosen URI itself; for a global one it is
                  // the best local URI. In both cases a null result means this process does not
                  // export the service under that URI.
                  ret = getLocallyExportedService(subSession, locUri, serviceURIs, serviceType);

                  // The global and local lists are written back to the cache only after they were
                  // refreshed.
                  if (renew) {
                     globalRegCache.renew(globList, locList);
                  }
               }

               // The service is not exported here, so a remote stub is created for the chosen URI
               // and pinged.
               if (ret == null) {
                  ret = getServiceStub(subSession, serviceURI, serviceType);
               }

            } catch (ServiceNotKnownException snke) {
               // gr is set only when the global registry was asked during this call, so only then
               // is the stale mapping invalidated there. Failures of that invalidation are logged,
               // and the original exception is rethrown.
               if (null != gr) {
                  subSession = createChildSession(session);

                  try {
                     gr.invalidate(subSession, clusterName, serviceURIs);

                  } catch (WrongClusterException wce) {
                     if (logger.isLoggable(Level.INFO)) {
                        String msg = "Got a wrong cluster exception when invalidating service '%s' in the global registry in cluster '%s. Apparently the used global registry has a different cluster name.";
                        msg = String.format(msg, Arrays.toString(serviceURIs), clusterName);
                        logger.log(Level.INFO, msg, wce);
                     }

                  } catch (RuntimeException re) {
                     if (logger.isLoggable(Level.INFO)) {
                        String msg = "An unexpected runtime exception occurred when invalidating service '%s' in the global registry in cluster '%s. Ignoring invalidation.";
                        msg = String.format(msg, Arrays.toString(serviceURIs), clusterName);
                        logger.log(Level.INFO, msg, re);
                     }
                  }
               }

               throw snke;
            }
         }

         return ret;

      } finally {
         super.sessionFinished(session);
      }
   }

   // Returns the exported object itself when chosenUri is registered at the export of the
   // communication service named by its scheme, so calls inside this process skip the stub. The
   // exported interface must fit serviceType; otherwise a ServiceNotKnownException is thrown with
   // all serviceUris. Returns null when the URI is not registered there.
   protected <T extends ADEPT2Service> T
         getLocallyExportedService(
                                   SessionToken session, URI chosenUri, URI[] serviceUris,
                                   Class<T> serviceType)
               throws ServiceNotKnownException {

      T ret = null;

      String commServName = chosenUri.getScheme();
      ADEPT2ServiceExport serviceExport = getCommunicationService(session, commServName).getADEPT2ServiceExport();

      if (serviceExport.isRegisteredService(chosenUri)) {
         Class<?> exportedServiceInterface = serviceExport.getRemoteInterfaceForExportedService(chosenUri);

         try {
            checkSupertype(getInstanceNameFromServiceURI(chosenUri), serviceType, exportedServiceInterface);

         } catch (ConfigurationException ce) {
            throw new ServiceNotKnownException(serviceUris, ce);
         }

         ret = serviceType.cast(serviceExport.getExportedService(chosenUri));
      }

      return ret;
   }

   // protocolPriority is assigned only here and chooseAppropriateURI reads it, so URI selection
   // requires init to have run. The input is the list of configured Instances.CommunicationService
   // names.
   @Override
   public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
      super.init(localExportedUris, globalExportedUris);

      String propertyName = String.format("%s.%s", "Instances", "CommunicationService");
      protocolPriority = prioritiseProtocols(ConfigurationTools.getList(configuration, propertyName));
   }

   @Override
   public void start() throws AbortServiceException {
      super.start();
   }

   // Turns a ConfigurationException from the lookup into null, so callers in this class test for
   // null instead of catching.
   @Override
   protected ServiceInformation getServiceInformation(String instanceName) {
      ServiceInformation ret;

      try {
         ret = super.getServiceInformation(instanceName);

      } catch (ConfigurationException ce) {
         ret = null;
      }

      return ret;
   }

   @Override
   protected Registry createRegistryWrapper(
                                            String serviceName,
                                            boolean earlyService,
                                            InstanceToInstanceRegistry mfRegistry,
                                            ModelViewerProvider mvProvider) {

      return new RegistryWrapper(
            clusterName, nodeName, release, serviceName, earlyService, this, mfRegistry, mvProvider);
   }

   // Example: cluster c1, type T, instance i gives
   // com.bellero.bpm.jmx:cluster=c1,type=T,instance=i. Values containing characters that JMX
   // reserves cause MalformedObjectNameException.
   @Override
   protected ObjectName createMBeanName(String serviceName)
         throws MalformedObjectNameException {
      ObjectName ret;

      // When StringTools.hasValue rejects clusterName, the inherited MBean naming is used.
      if (!StringTools.hasValue(clusterName)) {
         ret = super.createMBeanName(serviceName);

      } else {
         String type = getComponentType(serviceName);
         String inst = getSimpleInstanceName(serviceName);
         ret = new ObjectName(
               String.format(
                     "com.bellero.bpm.jmx:cluster=%s,type=%s,instance=%s",
                     clusterName, type, inst));
      }

      return ret;
   }

   // Remote services and unknown names yield null, since they have no local object; only local
   // services are created by the superclass.
   @SuppressWarnings("unchecked")
   @Override
   protected <T extends ADEPT2Service> T getLocalServiceObject(
                                                               SessionToken session, String serviceName,
                                                               Class<T> requestedType)
         throws ConfigurationException {

      super.sessionActive(session);

      try {
         ServiceInformation serviceInformation = getServiceInformation(serviceName);
         T ret;

         if (serviceInformation != null && !serviceInformation.isRemote()) {
            ret = super.getLocalServiceObject(session, serviceName, requestedType);

         } else {
            ret = null;
         }

         return ret;

      } finally {
         super.sessionFinished(session);
      }
   }

   // Fetches the licence manager and passes this registry to setViolationShutdown. Then it reads
   // the IP limit and mask and checks every communication service collected up to this point. A
   // licence manager without an implementation class ends the method early and leaves
   // uncheckedCommServices set. An InvalidLicenceException nested inside an AbortServiceException
   // inside a ServiceNotKnownException is unwrapped, so autoStartServices sees the licence failure
   // itself.
   private void initLicenceManager(SessionToken session)
         throws InvalidLicenceException, ServiceNotKnownException {

      try {
         String hierachicalInstanceName = defaultInstances.get("LicenceManager");
         LicenceManager lMgr = getService(session, hierachicalInstanceName, LicenceManager.class);

         ServiceInformation information = getServiceInformation(hierachicalInstanceName);

         if (information != null && information.getImplementationClass() != null) {
            lMgr.setViolationShutdown(session, this);
         } else {
            // the licence manager is only initialised if it has an implementation
            return;
         }

         LicenceInformation licInformation;

         // The call without arguments is tried first. An UndeclaredThrowableException from it is
         // taken to mean a licence manager of the old model, which only offers the variant that
         // takes a session.
         try {
            licInformation = lMgr.getLicenceInformation();

         } catch (UndeclaredThrowableException ute) {
            if (logger.isLoggable(Level.INFO)) {
               String msg = "Your licence manager uses the old licence model. Please update the server and the licence.";
               logger.log(Level.INFO, msg);
            }

            // backward compatability
            licInformation = lMgr.getLicenceInformation(session);
         }

         licIPAddress = licInformation.getIPAddressLimit();
         licAddressMask = licInformation.getIPAddressMask();

         // The deferred services are checked and marked while holding the monitor that
         // getCommunicationService uses when it adds to the map.
         synchronized (checkedCommServices) {

            for (Map.Entry<CommunicationService<?, ?, ?, ?>, String> comm : uncheckedCommServices.entrySet()) {
               checkIPAddress(comm.getKey().getListeningAddress(), comm.getValue());
               checkedCommServices.add(comm.getValue());
            }
         }

         // From now on getCommunicationService checks new communication services immediately
         // instead of collecting them.
         uncheckedCommServices = null;

      } catch (ServiceNotKnownException snke) {
         Throwable cause = snke.getCause();

         // Only that exact nesting is unwrapped; any other cause is rethrown inside the original
         // ServiceNotKnownException.
         if (cause instanceof AbortServiceException) {
            AbortServiceException innerASE = (AbortServiceException) cause;
            Throwable innerCause = innerASE.getCause();

            if (innerCause instanceof InvalidLicenceException) {
               throw (InvalidLicenceException) innerCause;
            }
         }

         throw snke;
      }
   }

   // Throws InvalidLicenceException when the address lies outside the licensed range, unless its
   // first byte is 127. The address bytes are packed into an int and compared with licIPAddress
   // under a mask made of licAddressMask leading ones.
   private void checkIPAddress(InetAddress address, String commInstance)
         throws InvalidLicenceException {

      // A zero limit turns the check off; the limit is zero until initLicenceManager reads the
      // licence.
      if (licIPAddress != 0) {
         // check that the given address matches the listening requirements
         int mask = ~0;
         int intAddress = 0;

         // The guard is needed because Java uses only the low five bits of an int shift distance:
         // a shift by 32 would leave ~0 unchanged and give mask 0, accepting every address.
         // Example: licAddressMask 24 gives ~(0xFFFFFFFF >>> 24) = ~0x000000FF = 0xFFFFFF00. A
         // value of 0 gives mask 0, so every address matches.
         if (licAddressMask < 32) {
            // creates a number with licAddressMask leading ones followed by trailing zeros
            mask = ~(mask >>> licAddressMask);
         }

         byte[] byteAddress = address.getAddress();

         // create address from bytes
         for (int i = 0; i < address.getAddress().length; i++) {
            // Each byte is shifted in from the right and masked with 0xFF to undo sign extension;
            // the bytes 0x12 0x34 0x56 0x78 become 0x12345678.
            intAddress <<= 8;
            intAddress |= byteAddress[i] & 0xFF;
         }

         // check whether the requested address has the same prefix as the allowed ones
         if ((mask & intAddress) != (mask & licIPAddress)) {

            /*
             * Loopback addresses are always allowed.
             * 127.0.0.1/8 = : 0111 1111 0000 0000 0000 0000 0000 0000
             */
            if ((~0xFFFFFF & intAddress) != 0x7F000000) {
               String msg = "Your licence is not valid for the IP address '%s' of the communication service '%s'. Aborting.";
               throw new InvalidLicenceException(String.format(msg, address, commInstance), 10000);
            }
         }
      }
   }

   // A communication service that asks for it receives a wrapper around this registry, the cluster
   // name and this registry as resolver.
   private void setGlobalServiceExport(GlobalServiceExportConsumer cons) throws ServiceNotKnownException {
      if (cons.requiresGlobalServiceExport()) {
         cons.setExportService(new SessionFactoryProviderWrapper(this), clusterName, this);
      }
   }

   // Returns the cached global registry or resolves it. The first read under the lock avoids
   // session bookkeeping when a registry is already cached. Otherwise the lock is taken again and
   // globalRegistry is checked once more, since another thread may have resolved it in the
   // meantime, before adaptAndGetGlobalRegistry runs with globRegLock held.
   @SuppressWarnings("unchecked")
   @Override
   public GlobalRegistry getGlobalRegistry(SessionToken session)
         throws ServiceNotKnownException {

      GlobalRegistry ret;

      globRegLock.lock();

      try {
         ret = globalRegistry;

      } finally {
         globRegLock.unlock();
      }

      if (null == ret) {
         super.sessionActive(session);

         try {

            globRegLock.lock();

            try {
               if (null != globalRegistry) {
                  ret = globalRegistry;

               } else {
                  ret = adaptAndGetGlobalRegistry(session, null);
               }

            } finally {
               globRegLock.unlock();
            }

         } finally {
            super.sessionFinished(session);
         }
      }

      return ret;
   }

   // Must be called with globRegLock held. With an existing registry, as when called from
   // globalRegistryChanged, the requested URI, or the provider's URI when a provider was
   // available, replaces it unless that URI is null or already one of the registry's URIs. Without
   // an existing registry, the provider's URI is used when a GlobalRegistryProvider is declared. A
   // URI leads to a private remote registry at that URI; without a URI the explicitly declared
   // global registry is used.
   private GlobalRegistry adaptAndGetGlobalRegistry(SessionToken session, URI globRegUri)
         throws ServiceNotKnownException {

      Pair<URI, GlobalRegistryProvider> pair = null;
      ServiceNotKnownException provSnke = null;

      if (globalRegistry != null) {
         if (grpAvailable) {
            pair = getGlobRegUriFromProvider(session);
            globRegUri = pair.getFirst();
         }

         // Neither the caller nor the provider gave a URI, so the current registry is kept.
         if (globRegUri == null) {
            return globalRegistry;
         }

         // A connection failure while listing the current URIs is treated as a mismatch, so the
         // code goes on to switch to the requested URI.
         try {
            // keep the current global registry if it already has the requested URI
            for (URI uri : globalRegistry.getURIs()) {
               if (uri.equals(globRegUri)) {
                  return globalRegistry;
               }
            }
         } catch (ServiceConnectionException e) {
            // the current global registry is not reachable, switch to the requested URI
         }
      }
      else {
         // use the global registry provider only if one is declared
         if (defaultInstances.containsKey("GlobalRegistryProvider")) {
            // A provider failure is kept in provSnke and reported only if the declared fallback
            // below is missing as well.
            try {
               pair = getGlobRegUriFromProvider(session);
               globRegUri = pair.getFirst();

            } catch (ServiceNotKnownException snke) {
               provSnke = snke;
            }
         }

         // Remembered for later calls through globalRegistryChanged; it stays false when there is
         // no provider or the provider failed.
         grpAvailable = null != pair && null != pair.getSecond();
      }

      String defInst = defaultInstances.get("GlobalRegistry");
      String type = getComponentType(defInst);
      String simpleName = getSimpleInstanceName(defInst);

      // The declared information for the default GlobalRegistry instance is swapped for a private
      // remote entry with the new URI, and the service is fetched through that entry. Only on
      // success is globalRegCache emptied, since its entries came from the old registry. On
      // failure the old information is put back and the exception propagates.
      if (globRegUri != null) {
         /*
          * The service information of the global registry is replaced explicitly.
          * Synchronising on declaredInstances prevents interference with other requests.
          */
         synchronized (declaredInstances) {
            boolean successful = false;
            ServiceInformation oldServInf = getServiceInformation(defInst);
            ServiceInformation newServInf = ServiceInformation.createPrivateRemoteService(defInst, globRegUri);
            declaredInstances.put(defInst, newServInf);

            try {
               globalRegistry = getStartupIgnoredService(session, type, simpleName, GlobalRegistry.class);
               successful = true;
               globalRegCache.invalidateAll();

            } finally {
               if (!successful) {
                  declaredInstances.put(defInst, oldServInf);
               }
            }
         }

      } else {
         // without a URI the global registry needs to be declared explicitly
         String hierName = getHierarchicalInstanceName(type, simpleName);
         ServiceInformation serviceInformation = getServiceInformation(hierName);

         // A declared local or private remote global registry is used directly. A public one is
         // not, since looking it up would itself need the global registry.
         if (null != serviceInformation && !serviceInformation.isPublic()) {
            globalRegistry = getStartupIgnoredService(session, type, simpleName, GlobalRegistry.class);

         } else {
            ServiceNotKnownException current;

            // The message depends on whether the provider failed, in which case its exception is
            // attached as the cause, or was not declared or gave no matching URI.
            if (null == provSnke) {
               String msg = "Cannot retrieve global registry. It is neither declared explicitly nor a global registry provider has an appropriate URI.";
               current = new ServiceNotKnownException(null, type, simpleName, msg);

            } else {
               String msg = "Cannot retrieve global registry. It is neither declared explicitly and the global registry provider has problems providing one. You may configure an INFO log for de.bellero.adept2.base.globalregistry.GlobalRegistryProvider to get more details.";
               current = new ServiceNotKnownException(null, type, simpleName, msg, provSnke);
            }

            throw current;
         }
      }

      return globalRegistry;
   }

   // Asks the GlobalRegistryProvider for the global registry URI; one thread makes the call while
   // the others wait for its result. Must be entered with globRegLock held. One hold is released
   // for the provider call and taken back before returning or throwing. Returns the best URI by
   // protocol priority, or null when none matches, paired with the provider.
   private Pair<URI, GlobalRegistryProvider> getGlobRegUriFromProvider(SessionToken session)
         throws ServiceNotKnownException {

      Pair<URI, GlobalRegistryProvider> ret = null;
      Throwable excpRet = null;

      // make sure only one thread requests the information from the GlobalRegistryProvider
      Future<Pair<URI, GlobalRegistryProvider>> result = null;
      CompletableFuture<Pair<URI, GlobalRegistryProvider>> myResult = null;

      // The first thread installs its own future and makes the request; threads arriving later
      // find that future and wait on it.
      if (null == globRegFuture) {
         // tell all others in a concurrent thread that no information is presently available
         myResult = new CompletableFuture<Pair<URI, GlobalRegistryProvider>>();
         globRegFuture = myResult;

      } else {
         // if globRegFuture is set another thread is already providing the information
         result = globRegFuture;
      }

      try {
         // Releasing the lock here lets other threads reach globRegFuture and wait on it, instead
         // of blocking on the lock for the whole remote call.
         globRegLock.unlock();

         try {
            if (null != myResult) {
               GlobalRegistryProvider provider = getServiceForInstance(
                     session, hierInstName, "GlobalRegistryProvider",
                     GlobalRegistryProvider.class);

               // call the provider with a privileged thread
               boolean unprivilege = privilegeThread();
               URI[] uris;

               try {
                  uris = provider.getGlobalRegistry(session);

               } finally {
                  // The flag returned by privilegeThread decides whether unprivilegeThread is
                  // called afterwards, even when the provider throws.
                  if (unprivilege) {
                     unprivilegeThread();
                  }
               }

               URI globRegUri = chooseAppropriateURI(uris);

               ret = new Pair<URI, GlobalRegistryProvider>(globRegUri, provider);

            } else {
               try {
                  ret = result.get();

               } catch (ExecutionException ee) {
                  // An ExecutionException without a cause is wrapped; otherwise the owner's
                  // original exception is passed on to this waiter.
                  if (null == ee.getCause()) {
                     throw new ServiceNotKnownException("GlobalRegistryProvider", ee);
                  }

                  // Rethrown below, like the requester's own failure, once the lock is held again.
                  throw ee.getCause();

               } catch (InterruptedException ie) {
                  throw new ServiceNotKnownException("GlobalRegistryProvider", ie);
               }
            }
         } finally {
            // Taken back in finally, so everything below runs with the lock held again.
            globRegLock.lock();
         }

      } catch (Throwable t) {
         // Every Throwable is caught so that the future is completed in all cases; otherwise
         // waiting threads would block forever.
         excpRet = t;
      }

      // The owner clears globRegFuture before completing it, so the next caller starts a fresh
      // request instead of reusing this result.
      if (null != myResult) {
         globRegFuture = null;
      }

      // Waiters get the same exception through completeExceptionally. Here
      // ServiceNotKnownException, Error and RuntimeException are rethrown unchanged, and any other
      // exception is wrapped.
      if (null != excpRet) {
         if (null != myResult) {
            myResult.completeExceptionally(excpRet);
         }

         if (excpRet instanceof ServiceNotKnownException) {
            throw (ServiceNotKnownException) excpRet;
         } else if (excpRet instanceof Error) {
            throw (Error) excpRet;
         } else if (excpRet instanceof RuntimeException) {
            throw (RuntimeException) excpRet;
         }

         throw new ServiceNotKnownException("GlobalRegistryProvider", excpRet);
      }

      if (null != myResult) {
         myResult.complete(ret);
      }

      return ret;
   }

   // Switches the global registry to globRegUri, or to the provider's URI when a provider was
   // available, while holding globRegLock; adaptAndGetGlobalRegistry decides when the current
   // registry is kept instead.
   public GlobalRegistry globalRegistryChanged(
                                               SessionToken session, URI globRegUri)
         throws ServiceNotKnownException {

      super.sessionActive(session);

      try {
         globRegLock.lock();

         try {
            return adaptAndGetGlobalRegistry(session, globRegUri);

         } finally {
            globRegLock.unlock();
         }

      } finally {
         super.sessionFinished(session);
      }
   }

   // Maps a URI to the invocation target of a communication service and the local URI to call. A
   // non-global URI is used as it is. A global URI is mapped to local URIs through globalRegCache
   // or, on a miss, through the global registry, with one retry after connection failures; the
   // best local URI by priority is then chosen. All failures are reported as
   // ServiceConnectionException.
   @Override
   public Pair<InvocationTarget, URI> getInvocationTarget(URI uri) {
      String msg = null;
      CommunicationService<?, ?, ?, ?> ret = null;
      ServiceNotKnownException snke = null;
      SessionToken session = createSession();

      // lookup and build cache entries
      String instName = uri.getScheme();
      URI[] locUris;
      URI locUri;

      if (!ConfigurationConstants.CommunicationProtocol.COMM_GLOBAL.getScheme().equals(instName)) {
         locUris = new URI[1];
         locUris[0] = uri;
         locUri = uri;

      } else {
         List<URI> locUriList = globalRegCache.getLocalServiceUris(uri);
         if (locUriList == null) {
            // Up to two attempts. If getGlobalRegistry fails, gr stays null and the loop repeats
            // while retries allows it. A ServiceConnectionException from the registry drops the
            // handle and retries. A service that is not published is not retried and is reported
            // at once.
            int retries = 1;

            do {
               GlobalRegistry gr = null;

               try {
                  gr = getGlobalRegistry(session);

               } catch (ServiceNotKnownException e) {
                  if (retries <= 0) {
                     msg = "Cannot resolve '%s' to local URIs since the global registry is not available. Cannot establish a connection.";
                     msg = String.format(msg, uri);

                     throw new ServiceConnectionException(msg, e);
                  }
               }

               if (null != gr) {
                  try {
                     locUriList = gr.getLocalServiceUris(clusterName, uri);
                     retries = -1;

                  } catch (ServiceNotKnownException e) {
                     msg = "Global registry cannot resolve '%s' to local URIs since the corresponding service has not been published. Cannot establish a connection.";
                     msg = String.format(msg, uri);

                     throw new ServiceConnectionException(msg, e);

                  } catch (RuntimeException re) {
                     // Only connection failures are retried; other runtime exceptions propagate
                     // unchanged.
                     if (!(re instanceof ServiceConnectionException)) {
                        throw re;
                     }

                     invalidateGlobalRegistry();

                     if (retries <= 0) {
                        throw re;
                     }
                  }
               }
            } while (retries-- > 0);

            // The fetched mapping is cached, so later calls for the same URI do not need the
            // registry.
            globalRegCache.addAndRenew(uri, locUriList);
         }

         locUris = locUriList.toArray(new URI[locUriList.size()]);
         locUri = chooseAppropriateURI(locUris);
         instName = locUri.getScheme();
      }

      // The first attempt uses the scheme of the chosen local URI. After each failure the next
      // attempt takes the scheme of locUris[i] in array order, so at most length + 1 attempts are
      // made and the chosen scheme may be tried twice. Example: with two local URIs the order is
      // the chosen one, then locUris[0], then locUris[1].
      for (int i = 0; i <= locUris.length; i++) {
         try {
            ret = getCommunicationService(session, instName);
            break;

         } catch (ServiceNotKnownException e) {
            snke = e;
            msg = "Could not retrieve one communication service from '%s' for '%s'. The last tried communication service '%s' could not be retrieved.";
            if (i < locUris.length) {
               locUri = locUris[i];
               instName = locUri.getScheme();
            }
         }
      }

      // The message lists all local URIs, the requested URI and the last local URI tried, with the
      // last lookup failure as the cause.
      if (ret == null) {
         msg = String.format(msg, Arrays.toString(locUris), uri, locUri);

         if (snke != null) {
            throw new ServiceConnectionException(msg, snke);
         }
         throw new ServiceConnectionException(msg);
      }

      // The returned URI is the local one that belongs to the communication service found; it is
      // the one to use for the actual call.
      return new Pair<InvocationTarget, URI>(ret.getInvocationTarget(), locUri);
   }

   // Drops the registry handle and all cached URI mappings, so the next getGlobalRegistry call
   // resolves the registry again. Lookups call this after a ServiceConnectionException from the
   // registry.
   @Override
   public void invalidateGlobalRegistry() {
      globRegLock.lock();

      try {
         globalRegistry = null;
         globalRegCache.invalidateAll();

      } finally {
         globRegLock.unlock();
      }
   }

   // Fetches a communication service by simple instance name and records it as required by the
   // service currently starting. Before the licence manager is initialised the service is only
   // remembered. Afterwards its listening address is checked once per name, and a licence
   // violation is reported as ServiceNotKnownException.
   protected CommunicationService<?, ?, ?, ?> getCommunicationService(
                                                                      SessionToken session,
                                                                      String simpleInstanceName)
         throws ServiceNotKnownException {

      CommunicationService<?, ?, ?, ?> ret =
            getStartupIgnoredService(
                  session, "CommunicationService", simpleInstanceName,
                  CommunicationService.class);

      // A communication service that asks for it is given access to this registry for global
      // export, on every fetch.
      if (ret instanceof GlobalServiceExportConsumer) {
         setGlobalServiceExport((GlobalServiceExportConsumer) ret);
      }

      boolean checkNow = false;

      // Whether to defer or to check is decided under the monitor, so it cannot interleave with
      // the handover in initLicenceManager.
      synchronized (checkedCommServices) {

         if (uncheckedCommServices != null) {
            uncheckedCommServices.put(ret, simpleInstanceName);

         } else {
            checkNow = !checkedCommServices.contains(simpleInstanceName);
         }
      }

      if (checkNow) {

         try {
            checkIPAddress(ret.getListeningAddress(), simpleInstanceName);
            checkedCommServices.add(simpleInstanceName);

         } catch (InvalidLicenceException ile) {
            String msg = "Could not start communication service '%s' since the licence does not allow the service to listen on the configured IP-addresses '%s'. You need to adapt the configuration of the communication service.";
            msg = String.format(msg, simpleInstanceName, ret.getListeningAddress());

            throw new ServiceNotKnownException(msg, ile);
         }
      }

      return ret;
   }

   // Requests a service by type and simple name. When a service is currently starting, the type is
   // added to the required list on top of startingRequiredServices. The top array is replaced by a
   // copy with the type appended once: [A] with type CommunicationService becomes [A,
   // CommunicationService], and a second request leaves it as it is.
   private <T extends ADEPT2Service> T getStartupIgnoredService(
                                                                SessionToken session, String serviceTypeName,
                                                                String simpleInstanceName, Class<T> serviceType)
         throws ServiceNotKnownException {

      Stack<String[]> startupStack = startingRequiredServices.get();

      // add the service type as required service of the currently starting service
      if(startupStack!=null && startupStack.peek()!=null) {
         List<String> requiredServices = new ArrayList<String>(Arrays.asList(startupStack.pop()));

         if (!requiredServices.contains(serviceTypeName)) {
            requiredServices.add(serviceTypeName);
         }

         startupStack.push(requiredServices.toArray(new String[requiredServices.size()]));
      }

      return getService(session, getHierarchicalInstanceName(serviceTypeName, simpleInstanceName), serviceType);
   }

   // Validates a URI by scheme. Local URIs go through the superclass. Global URIs are checked for
   // syntax only, since their target is resolved later. All others go through the identifier
   // factory of the communication service named by the scheme, which requires that service to be
   // obtainable.
   @Override
   protected void checkServiceURI(SessionToken session, URI serviceURI)
         throws ServiceNotKnownException {

      if (ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme().equals(serviceURI.getScheme())) {
         super.checkServiceURI(session, serviceURI);

      } else if (ConfigurationConstants.CommunicationProtocol.COMM_GLOBAL.getScheme().equals(serviceURI.getScheme())) {
         checkServiceUriSyntax(serviceURI);

      } else {
         String communicationServiceName = serviceURI.getScheme();

         CommunicationService<?, ?, ?, ?> communicationService = getCommunicationService(session, communicationServiceName);
         ADEPT2RemoteObjectIdentifierFactory roiFactory = communicationService.getADEPT2RemoteObjectIdentifierFactory();
         roiFactory.checkServiceURI(serviceURI);
      }
   }

   /**
    * Determines a priority for each registered communication service.
    * 
    * @param protocolNames
    *           the names of the communication service instances.
    * @return the priority for each protocol, a lower value is preferred.
    */
   protected Map<String, Integer> prioritiseProtocols(List<String> protocolNames) {

      // Lower values win in chooseAppropriateURI. The local and global schemes get their enum
      // ordinals. Each configured name gets the ordinal of its matching enum constant, or a value
      // past all ordinals when there is none. Example with an enum of three constants: unknown
      // names a then b get 3 and 4 in list order, so unknown protocols listed earlier are
      // preferred.
      Map<String, Integer> ret = new HashMap<String, Integer>(protocolNames.size()+1);

      // default values
      int unsupportedProtocolPriority = ConfigurationConstants.CommunicationProtocol.values().length;
      ret.put(ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme(), ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.ordinal());
      ret.put(ConfigurationConstants.CommunicationProtocol.COMM_GLOBAL.getScheme(), ConfigurationConstants.CommunicationProtocol.COMM_GLOBAL.ordinal());

      for (String protocol : protocolNames) {

         try {
            // set priorities for supported protocols from the enum ...
            ConfigurationConstants.CommunicationProtocol supportedProtocol = ConfigurationConstants.CommunicationProtocol.fromString(protocol);
            ret.put(protocol, supportedProtocol.ordinal());

         } catch (IllegalArgumentException iae) {
            // ... and set priorities for unsupported but present protocols which have lower priority than the default priorities
            ret.put(protocol, unsupportedProtocolPriority++);
         }
      }

      return ret;
   }

   /**
    * From the provided URIs, choose the one that has the highest registered priority.
    * This may be null if none of the protocols is supported.
    * 
    * @param serviceURIs
    *           the URIs to choose from.
    * @return the preferred URI if there is any or null.
    */
   @Override
   protected URI chooseAppropriateURI(URI[] serviceURIs) {

      // Picks the URI whose scheme has the lowest priority value; the strict comparison keeps the
      // first of several equal candidates. Schemes missing from protocolPriority are skipped, so
      // an empty array, or one with only unknown schemes, gives null.
      URI ret = null;
      int lowest = Integer.MAX_VALUE;

      for (URI uri : serviceURIs) {
         String scheme = uri.getScheme();

         if (protocolPriority.containsKey(scheme)) {
            int priority = protocolPriority.get(scheme);

            if (priority < lowest) {
               lowest = priority;
               ret = uri;
            }
         }
      }

      return ret;
   }

   /**
    * Resolves the cluster name and the instance name of this service registry.
    * 
    * @param configuration
    *           the configuration of this class.
    * @return the cluster name and an instance name available for this cluster.
    * @throws ConfigurationException
    *            in case of a missing configuration value.
    */
   protected abstract Pair<String, String> resolveInstanceName(Configuration configuration)
         throws ConfigurationException;

   // Local URIs are resolved by the superclass. For other schemes, the identifier factory of the
   // named communication service extracts the instance name, using a new session for that lookup.
   @Override
   public String getInstanceNameFromServiceURI(URI serviceURI) throws ServiceNotKnownException {
      String ret;

      if (ConfigurationConstants.CommunicationProtocol.COMM_LOCAL.getScheme().equals(serviceURI.getScheme())) {
         ret = super.getInstanceNameFromServiceURI(serviceURI);

      } else {
         String communicationServiceName = serviceURI.getScheme();
         SessionToken session = createSession();

         CommunicationService<?, ?, ?, ?> communicationService = getCommunicationService(session, communicationServiceName);
         ADEPT2RemoteObjectIdentifierFactory roiFactory = communicationService.getADEPT2RemoteObjectIdentifierFactory();
         ret = roiFactory.getInstanceNameFromServiceURI(serviceURI);
      }

      return ret;
   }

   // Adds checks for remote use to the inherited validation: how the global registry and the
   // licence manager are provided and exported, and whether the communication services named for
   // their exports are declared and have an implementation.
   public static class ConfigurationValidator
         extends LocalServiceRegistry.ConfigurationValidator {

      /**
       * Checks the licence manager settings. Returns its ExportVia list when it is implemented
       * here and published; otherwise returns null. A published licence manager needs ExportVia,
       * while a ServiceURI and explicitly declared instances are reported as illegal. An
       * unpublished one only causes a warning.
       */
      protected List<String> checkLicenceManager(Configuration configuration)
            throws ConfigurationException {

         List<String> ret = null;
         String key;

         key = String.format("%s.%s", "LicenceManager", "Implementation");

         if (ConfigurationTools.propertyValuePresent(configuration, key)) {
            key = String.format("%s.%s", "LicenceManager", "PublishService");

            if (ConfigurationTools.propertyValuePresent(configuration, key) && configuration.getBoolean(key)) {
               key = String.format("%s.%s", "LicenceManager", "ExportVia");

               if (!ConfigurationTools.propertyValuePresent(configuration, key)) {
                  rebukeIllegalValue(configuration, "ExportVia", "The licence manager is published and therefore needs to be exported! Set 'ExportVia' to an appropriate instance of a communication service.");
               }

               ret = ConfigurationTools.getList(configuration, key);

            } else {
               Logger logger = LoggerTools.getLogger(ServiceRegistry.class);
               // At this point key still holds the LicenceManager.PublishService key, so the
               // warning names the property to set.
               logger.warning("The licence manager is not published. This does not provide licences to other services. The licence manager should be published by setting '" + key + "' to 'true'.");
            }
         }

         key = String.format("%s.%s", "LicenceManager", "ServiceURI");

         if (ConfigurationTools.propertyValuePresent(configuration, key)) {
            String msg = "A licence manager needs to be a local or a published service. The property 'ServiceURI' is not allowed for it.";
            rebukeIllegalValue(configuration, "ServiceURI", msg);
         }

         key = String.format("%s.%s", "Instances", "LicenceManager");

         if (ConfigurationTools.propertyValuePresent(configuration, key)) {
            String msg = "A licence manager must only have the anonymous instance. Remove the explicit declared one(s).";
            rebukeIllegalValue(configuration, key, msg);
         }

         return ret;
      }

      @Override
      protected void validate(Configuration configuration)
            throws ConfigurationException {

         // Plugin types are checked first, before the rules specific to this registry.
         checkAllPluginTypes(configuration);

         List<Object> expCommServs = null;
         String key;

         key = String.format("%s.%s", "GlobalRegistry", "Implementation");

         // With a local global registry, ExportVia is expected, publishing it is illegal and the
         // licence manager is checked; the communication services of both exports are collected in
         // expCommServs. Without a local one, either a ServiceURI or a GlobalRegistryProvider
         // implementation must be given.
         if (ConfigurationTools.propertyPresent(configuration, key)) {
            // a global registry is provided -> do some additional checks

            key = String.format("%s.%s", "GlobalRegistry", "ExportVia");

            if (ConfigurationTools.propertyValuePresent(configuration, key)) {
               // check export of global registry
               expCommServs = configuration.getList(key);
               key = String.format("%s.%s", "GlobalRegistry", "PublishService");

               if (ConfigurationTools.propertyValuePresent(configuration, key)) {
                  boolean publishService = configuration.getBoolean(key);

                  if (publishService) {
                     rebukeIllegalValue(configuration, "PublishService", "global registry is an exported local service, but must not be published");
                  }
               }

               // checkLicenceManager runs only in this branch, that is when the global registry is
               // implemented here and has an ExportVia value.
               List<String> licMgrExps = checkLicenceManager(configuration);

               if (licMgrExps != null) {
                  expCommServs.addAll(licMgrExps);
               }

            } else {
               // export not configured
               Logger logger = LoggerTools.getLogger(ServiceRegistry.class);

               logger.warning("The global registry is a non-exported local service. At least one service export should be provided.");
            }

         } else if (!ConfigurationTools.propertyValuePresent(configuration, String.format("%s.%s", "GlobalRegistry", "ServiceURI"))
               && !ConfigurationTools.propertyValuePresent(configuration, String.format("%s.%s", "GlobalRegistryProvider", "Implementation"))) {

            String msg = "The service registry needs either a global registry ('%1$s') either as local service ('%2$s'), as private remote service ('%3$s') or an appropriate global registry provider service ('%4$s.%2$s').";
            msg = String.format(msg, "GlobalRegistry", "Implementation", "ServiceURI", "GlobalRegistryProvider");
            rebuke(msg);
         }

         key = String.format("%s.%s", "Instances", "GlobalRegistry");

         if (ConfigurationTools.propertyValuePresent(configuration, key)) {
            String msg = "A global registry must only have the anonymous instance. Remove the explicit declared one(s).";
            rebukeIllegalValue(configuration, key, msg);
         }

         checkForNonExportedLocal(configuration, "CommunicationService");

         // verify implementation of communication services
         key = String.format("%s.%s", "Instances", "CommunicationService");
         // Every declared communication service instance needs its own Implementation property.
         List<String> communicationServiceInstances = ConfigurationTools.getList(configuration, key);

         for (String communicationServiceInstance : communicationServiceInstances) {
            key = String.format("%s.%s", communicationServiceInstance, "Implementation");

            if (!ConfigurationTools.propertyPresent(configuration, key)) {
               rebukeMissingValue(key);
            }
         }

         // verify that the communication services used for exports are declared
         if (expCommServs != null) {
            // Each export name is compared with equals against the declared instance names; a name
            // that is not declared is reported through rebuke.
            for (Object expCommServ : expCommServs) {

               boolean found = false;

               for (Object communicationServiceInstance : communicationServiceInstances) {
                  if (expCommServ.equals(communicationServiceInstance)) {
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  String msg = "The communication service '%s' is not declared but the  global registry or licence manager should be exported with it. Either declare the communication service instance or change the service export.";
                  rebuke(String.format(msg, expCommServ));
               }
            }
         }
      }
   }
}
