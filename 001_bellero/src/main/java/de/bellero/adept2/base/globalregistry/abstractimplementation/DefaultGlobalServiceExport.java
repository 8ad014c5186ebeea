/*
 * Publishes one service through several exporters, one per communication service, and tracks the
 * resulting URIs per service. init resolves the named communication services through the registry
 * and keeps their exporters in a list whose order is the slot index for every URI array.
 * prepareServiceExport fills slot i from exporter i, exportService stores that array in
 * exportedURIs, and unregisterService and isRegisteredService read it back slot by slot. init must
 * run before the other methods, because the exporter list is created there. A null slot marks an
 * exporter that failed to prepare or export.
 */
package de.bellero.adept2.base.globalregistry.abstractimplementation;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.globalregistry.GlobalServiceExport;
import de.bellero.adept2.base.globalregistry.WrongClusterException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * A basic implementation of the {@link GlobalServiceExport} interface, offering some convenience methods for implementing export services.
 * Use this class for an easier development of export services.
 */
public class DefaultGlobalServiceExport extends AbstractSubService<AbstractGlobalRegistry> implements GlobalServiceExport {

  /* fields */
  private final Registry                             registry;
  /** Assigned export services to use */
  protected List<ADEPT2ServiceExport>                exportServices;
  /** Service, service URIs for each export service */
  protected final Map<ADEPT2Service, URI[]>          exportedURIs;
  /** Name of the current cluster */
  protected final String                             clusterName;


  /* constructors */
  /**
   * Use as super constructor
   * 
   * @param service AbstractGlobalRegistry
   * @param clusterName The name of the cluster in which the service lies
   * @param registry The registry used to look up the communication services
   */
  public DefaultGlobalServiceExport(AbstractGlobalRegistry service, String clusterName,Registry registry) {
    super(new String[] {"CommunicationService"}, new String[] {}, service);
    this.clusterName = clusterName;
    this.registry = registry;
    this.exportedURIs = new HashMap<ADEPT2Service, URI[]>();
  }


  public void init(SessionToken session, Collection<String> exportServiceNames) throws AbortServiceException {
    // Replaces any earlier exporter list; the iteration order of exportServiceNames fixes each
    // exporter's slot in all URI arrays.
    exportServices = new ArrayList<ADEPT2ServiceExport>(exportServiceNames.size());
    for (String exportServiceName : exportServiceNames) {
      CommunicationService<?, ?, ?, ?> cService = registry.getService(session, exportServiceName, CommunicationService.class);
      exportServices.add(cService.getADEPT2ServiceExport());
    }
  }


  @Override
  public URI[] prepareServiceExport(SessionToken session, String reqClustName, String serviceTypeName, String simpleServiceName,
      Class<? extends ADEPT2Service> serviceInterface, String peerId) throws WrongClusterException {
    ArgChecks.notNull(session, "session");
    ArgChecks.notEmpty(serviceTypeName, "serviceTypeName");
    ArgChecks.notEmpty(simpleServiceName, "simpleServiceName");
    // A null cluster name skips this check; any other name must equal this cluster's name.
    if (null != reqClustName && !reqClustName.equals(clusterName)) { throw new WrongClusterException(reqClustName, serviceTypeName,
        simpleServiceName, clusterName); }

    // For simpleServiceName "Mail" and peerId "p1" the global name is "Mail_p1"; a null peerId
    // gives "Mail_null".
    String globalName = String.format("%s_%s", simpleServiceName, peerId);
    URI[] ret = new URI[exportServices.size()];
    int i = 0, failed = 0;
    for (ADEPT2ServiceExport export : exportServices) {
      try {
        // The index i++ is evaluated before the exporter is called, so a thrown exception still
        // advances i and leaves that slot null, keeping slots aligned with exporters.
        ret[i++] = export.prepareServiceExport(serviceTypeName, globalName, serviceInterface);
      } catch (AbortServiceException ase) {
        String msg = String.format(
            "Could not export service '%s' of type '%s' due to problems with an export service. Trying further export services.",
            simpleServiceName, serviceTypeName);
        logger.log(Level.WARNING, msg, ase);
        ++failed;
      }
    }
    // With two exporters and one failure, the returned array has one null slot; null is returned
    // only when every exporter fails, and no exporters yields an empty array.
    if (failed > 0) {
      if (failed == exportServices.size()) {
        ret = null;
      }
    }
    return ret;
  }


  @Override
  public Throwable[] exportService(SessionToken session, URI[] serviceURIs, Class<? extends ADEPT2Service> serviceInterface,
      ADEPT2Service expService) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notEmpty(serviceURIs, "serviceURIs");
    ArgChecks.notNull(serviceInterface, "serviceInterface");
    ArgChecks.notNull(expService, "expService");

    Throwable[] ret = new Throwable[serviceURIs.length];
    boolean allSucceeded = true;
    // The loop bound is the exporter count, so serviceURIs must be at least that long, as an array
    // from prepareServiceExport is.
    for (int i = 0; i < exportServices.size(); ++i) {
      if (serviceURIs[i] != null) {
        for (ADEPT2ServiceExport export : exportServices) {
          // Every exporter is asked whether it prepared this URI, not only the exporter at slot i.
          if (export.isExportPrepared(serviceURIs[i])) {
            try {
              export.exportService(serviceURIs[i], serviceInterface, expService);
            } catch (AbortServiceException ase) {
              ret[i] = ase;
              // Nulling the slot writes into the caller's array, which is stored below, so
              // unregisterService later skips this URI.
              serviceURIs[i] = null;
              allSucceeded = false;
            }
          }
        }
      }
    }
    exportedURIs.put(expService, serviceURIs);

    SerialisableTriple<String, String, String> servName = expService.getServiceInstanceName();
    if (null != servName) {
      String servType = registry.getComponentType(servName.getThird());
      String servInst = registry.getSimpleInstanceName(servName.getThird());
      // The owning registry service revalidates the exported service, identified by the type and
      // simple name derived from the third element of its instance name.
      service.revalidateService(session, servType, servInst);
    }
    if (allSucceeded) {
      // Null means full success; otherwise the array holds an exception at each failed slot and
      // null elsewhere.
      ret = null;
    }
    return ret;
  }


  @Override
  public void unregisterService(SessionToken session, ADEPT2Service expService) {
    ArgChecks.notNull(session, "session");
    ArgChecks.notNull(expService, "expService");

    // Removing the mapping makes a repeated call for the same service do nothing.
    URI[] serviceURIs = exportedURIs.remove(expService);
    int i = 0;
    if (serviceURIs != null) {
      for (ADEPT2ServiceExport export : exportServices) {

        if (serviceURIs[i] != null) {
          export.unregisterService(serviceURIs[i]);
        }
        ++i;
      }
    }
  }


  @Override
  public boolean[] isRegisteredService(URI[] serviceUris) {
    // Each URI is checked only by the exporter at the same slot, so the array length must equal
    // the exporter count.
    ArgChecks.arrayLength(serviceUris, exportServices.size(), "serviceUris");
    boolean[] ret = new boolean[serviceUris.length];
    for (int i = 0; serviceUris.length > i; ++i) {
      ret[i] = exportServices.get(i).isRegisteredService(serviceUris[i]);
    }
    return ret;
  }

}
