/*
 * Exports services as web services in two phases. prepareServiceExport derives an implementation
 * class name from the service interface and asks the subclass's prepareExport for a URI and export
 * data. It then records the URI in the inherited preparedServices and records the export data and
 * web app name under that URI. exportService later looks that data up, passes it to the subclass's
 * export and only then registers through the superclass. unregisterService reverses the steps and
 * undeploys the web app. Preparing must come before exporting, or exportService throws
 * AbortServiceException.
 */
package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.base.communication.defaultimplementation.DefaultADEPT2ServiceExport;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.types.Pair;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * T is the per-service data that the subclass creates in prepareExport; it is handed back to
 * export and to unregisterService(T) for the same URI.
 */
public abstract class AbstractWsServiceExport<T> extends DefaultADEPT2ServiceExport {

    protected final LogService               logService;
    protected final Supplier<SessionFactory> sfSupplier;
    protected final URI[]                    serviceUris;
    protected final ServiceAccess            serviceAccess;
    protected final String                   webAppPrefix;
    protected final ServletService           servletService;
    protected final URL                      javadocServUrl;
    protected final String                   wsClassPrefix;
    protected final String                   wsImplSuffix;

    /** Maps the URIs of prepared services to their export data. */
    protected final Map<URI, T>              exportData;

    /** Maps the URIs of prepared services to their hierarchical names, which name their web apps. */
    protected final Map<URI, String>         webAppNames;

    protected AbstractWsServiceExport(Supplier<SessionFactory> sfSupplier, URI[] serviceUris, ServiceAccess serviceAccess, String webAppPrefix,
        ServletService servletService, URL javadocServUrl, String wsClassPrefix, String wsImplSuffix, LogService logService) {

        super(null, logService);

        this.logService = logService;
        this.sfSupplier = sfSupplier;
        // The array is copied so that later changes to the caller's array do not reach this
        // instance.
        this.serviceUris = serviceUris.clone();
        this.serviceAccess = serviceAccess;
        this.webAppPrefix = webAppPrefix;
        this.servletService = servletService;
        this.javadocServUrl = javadocServUrl;

        this.wsClassPrefix = wsClassPrefix;
        this.wsImplSuffix = wsImplSuffix;

        // Each single get, put or remove on these maps is synchronized, so prepare, export and
        // unregister calls from different threads can share them.
        this.exportData = Collections.synchronizedMap(new HashMap<>());
        this.webAppNames = Collections.synchronizedMap(new HashMap<>());

    }

    @Override
    public URI prepareServiceExport(String servType, String simpleName, Class<? extends ADEPT2Service> servIface)
            throws AbortServiceException {

        // The name is derived first because the log messages and the error message both use it.
        String wsImplName = getWebServiceImplClass(servIface);

        if(this.logger.isLoggable(Level.FINE)) {
            String msg = "About to prepare web service export for service '/%s/%s', interface '%s' using web service implemenation class '%s'.";
            msg = String.format(msg, servType, simpleName, servIface.getName(), wsImplName);
            this.logger.fine(msg);
        }

        Pair<URI, T> pair;
        try {
            pair = prepareExport(servType, simpleName, servIface, wsImplName);

        } catch(ClassNotFoundException cnfe) {
            String msg = "Cannot find the class '%s' as web service class for the service '%s' ('%s').";
            msg = String.format(msg, wsImplName, this.serviceAccess.getHierarchicalInstanceName(servType, simpleName),
                                servIface.getCanonicalName());
            throw new AbortServiceException(msg, cnfe);
        }

        // All three records use the same URI as key; if the subclass returns a URI that is already
        // known, the map entries are overwritten.
        URI ret = pair.getFirst();
        this.preparedServices.add(ret);
        this.exportData.put(ret, pair.getSecond());
        // The hierarchical name is kept so that unregisterService can undeploy the web app without
        // the service type and simple name.
        this.webAppNames.put(ret, this.serviceAccess.getHierarchicalInstanceName(servType, simpleName));

        if(this.logger.isLoggable(Level.INFO)) {
            String msg = "Successfully prepared web service export for service '/%s/%s', interface '%s' using web service class '%s'. The service URI is '%s'.";
            msg = String.format(msg, servType, simpleName, servIface.getName(), wsImplName, ret);
            this.logger.info(msg);
        }

        return ret;
    }

    protected abstract Pair<URI, T> prepareExport(String servType, String simpleName, Class<? extends ADEPT2Service> servIface, String wsImplName)
            throws ClassNotFoundException, AbortServiceException;

    @Override
    public boolean exportService(URI serviceUri, Class<? extends ADEPT2Service> servIface, ADEPT2Service service) throws AbortServiceException {

        if(this.logger.isLoggable(Level.FINE)) {
            String msg = "About to export service '%s', interface '%s' as web service with the URI '%s'.";
            msg = String.format(msg, service.getServiceInstanceName().getThird(), servIface.getName(), serviceUri);
            this.logger.fine(msg);
        }

        // Only the presence of export data is checked, so a URI that was already exported still
        // passes this test; isExportPrepared is the check that excludes registered services.
        T data = this.exportData.get(serviceUri);

        if(null == data) {
            String msg = "Cannot export the service '%s' as web service, the service export has not been prepared.";
            msg = String.format(msg, serviceUri);
            throw new AbortServiceException(msg);
        }

        // The subclass export runs before the superclass registration; if it throws, the service
        // stays prepared but is not registered.
        export(serviceUri, servIface, service, data);

        super.exportService(serviceUri, servIface, service);

        if(this.logger.isLoggable(Level.INFO)) {
            String msg = "Successfully exported service '%s', interface '%s' as web service with the URI '%s'.";
            msg = String.format(msg, service.getServiceInstanceName().getThird(), servIface.getName(), serviceUri);
            this.logger.info(msg);
        }

        // Failures are reported by exceptions, so a normal return is always true.
        return true;
    }

    protected abstract void export(URI serviceUri, Class<? extends ADEPT2Service> servIface, ADEPT2Service service, T data) throws AbortServiceException;

    @Override
    public void unregisterService(URI serviceUri) {

        if(this.logger.isLoggable(Level.FINE)) {
            String msg = "About to unregister web service with the URI '%s'.";
            msg = String.format(msg, serviceUri);
            this.logger.fine(msg);
        }

        super.unregisterService(serviceUri);

        T data = this.exportData.get(serviceUri);
        if(null != data) {
            // Because data has the unbounded type T, this call resolves to the abstract
            // unregisterService(T), not to this method.
            this.unregisterService(data);
            this.exportData.remove(serviceUri);
        }

        // The web app was deployed as "<prefix><name>" with the servlet named "<name>"; without
        // undeploying it, a later export of the service would land on the same context path.
        String name = this.webAppNames.remove(serviceUri);
        // The name is null for a URI that was never prepared or was already unregistered, so a
        // repeated call skips undeploying.
        if(null != name) {
            try {
                this.servletService.undeployWebApp(this.webAppPrefix + name, name);
            } catch(ServletDeploymentException sde) {
                // A failed undeploy is only logged; by this point the maps no longer hold the URI,
                // and the method still finishes normally.
                this.logger.log(Level.WARNING, String.format("The web app of '%s' could not be undeployed.", serviceUri), sde);
            }
        }

        if(this.logger.isLoggable(Level.INFO)) {
            String msg = "Successfully unregistered web service with the URI '%s'.";
            msg = String.format(msg, serviceUri);
            this.logger.info(msg);
        }
    }

    protected abstract void unregisterService(T data);

    @Override
    public boolean isExportPrepared(URI serviceUri) {
        // True only between prepareExport and exportService; after export the service is
        // registered, and after unregistering its data is removed.
        return this.exportData.containsKey(serviceUri) && !this.isRegisteredService(serviceUri);
    }

    /**
     * The interface name must start with "de.bellero.adept2.", whose 21 characters are cut off
     * unchecked. Example: with prefix "ws." and suffix "Impl",
     * "de.bellero.adept2.base.service.LogService" becomes "ws.base.service.LogServiceImpl".
     */
    protected String getWebServiceImplClass(Class<? extends ADEPT2Service> serviceInterface) {
        StringBuilder ret = new StringBuilder(this.wsClassPrefix);

        // The first 18 characters are dropped from any name, whatever its actual prefix; a name
        // shorter than that throws StringIndexOutOfBoundsException.
        String suffix = serviceInterface.getName().substring("de.bellero.adept2.".length());

        ret.append(suffix).append(this.wsImplSuffix);

        return ret.toString();
    }

}
