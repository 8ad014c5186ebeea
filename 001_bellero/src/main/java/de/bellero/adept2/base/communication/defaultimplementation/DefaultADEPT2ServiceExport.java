/*
 * Tracks services through a two-step export. prepareServiceExport builds a URI from the
 * communication service's identifier factory and records it as prepared. exportService then binds
 * that URI to a service object and its remote interface. Lookups by URI read the exported-service
 * and interface maps, and unregisterService clears a URI from all three collections. Locking is
 * done per collection by the synchronized wrappers, not across collections.
 */
package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Basic implementation of the {@link ADEPT2ServiceExport} interface.
 * 
 */
public class DefaultADEPT2ServiceExport implements ADEPT2ServiceExport
{
  /** The case-useful logger. */
  protected final Logger                            logger;

  /** the current communication service */
  protected final CommunicationService<?, ?, ?, ?>  communicationService;

  /**
   * This container maps service URIs to remote service interfaces.
   */
  protected final Map<URI, Class<? extends ADEPT2Service>> serviceInterfaces;

  /**
   * These service identifiers have been prepared but not exported, yet.
   */
  protected final Set<URI> preparedServices;

  /** maps the service URIs to the respective exported services */
  protected final Map<URI, ADEPT2Service>           exportedServices;


  /**
   * Constructs a basic service export implementation.
   * 
   * @param communicationService
   *          the {@link CommunicationService} used to retrieve the
   *          {@link ADEPT2RemoteObjectIdentifierFactory}.
   * @param logService
   *          the {@link LogService} for the component specific logger.
   */
  public DefaultADEPT2ServiceExport(CommunicationService<?,?,?,?> communicationService, LogService logService)
  {
    // A missing log service falls back to a logger from LoggerTools.
    if (null != logService)
    {
      this.logger = logService.getClassSpecificJulLogger(this.getClass());
    }
    else
    {
      this.logger = LoggerTools.getLogger(this);
    }

    this.communicationService = communicationService;
    this.serviceInterfaces = Collections.synchronizedMap(new HashMap<URI, Class<? extends ADEPT2Service>>());
    // Holds URIs that are prepared but not yet exported. exportService consumes an entry, so each
    // preparation allows one export.
    this.preparedServices = Collections.synchronizedSet(new HashSet<URI>());
    this.exportedServices = Collections.synchronizedMap(new HashMap<URI, ADEPT2Service>());
  }


  @Override
  public URI prepareServiceExport(String serviceType, String simpleServiceName,
      Class<? extends ADEPT2Service> serviceInterface) throws AbortServiceException
  {
    ADEPT2RemoteObjectIdentifierFactory roiFactory = this.communicationService
        .getADEPT2RemoteObjectIdentifierFactory();

    URI remoteIdentifier = roiFactory.createRemoteObjectIdentifier(serviceType, simpleServiceName);

    // A repeated preparation still returns the same URI but adds no second entry. For example, if
    // a service is prepared twice and then exported twice, the first export removes the single
    // entry and the second is rejected as not prepared.
    if (!this.preparedServices.add(remoteIdentifier))
    {
      String msg = "Export of service '%s/%s' has already been prepared with '%s'. This preparation will be ignored. However, exporting the service twice will fail.";
      this.logger.warning(String.format(msg, serviceType, simpleServiceName, remoteIdentifier));
    }

    return remoteIdentifier;
  }


  @Override
  public boolean exportService(URI serviceURI, Class<? extends ADEPT2Service> serviceInterface,
      ADEPT2Service service) throws AbortServiceException
  {
    // check if the export has been prepared
    if (!isExportPrepared(serviceURI))
    {
      String errMsg = String.format("The service export of service '%s' of type '%s' has not been prepared!",
          serviceURI, serviceInterface);
      throw new IllegalArgumentException(errMsg);
    }

    // check if a service is already registered with this URI
    if (isRegisteredService(serviceURI))
    {
      String errMsg = String.format(
          "There is already a service of type '%s' associated with the serviceURI '%s'!", serviceInterface, serviceURI);
      throw new IllegalArgumentException(errMsg);
    }

    // The service is stored only after both checks pass. Removing the URI from the prepared set
    // moves it from pending to exported. The result is false on every successful export.
    this.serviceInterfaces.put(serviceURI, serviceInterface);
    this.exportedServices.put(serviceURI, service);
    this.preparedServices.remove(serviceURI);

    return false;
  }


  @Override
  public void unregisterService(URI serviceURI)
  {
    // Removing from all three collections covers a URI in either state, prepared or exported. An
    // unknown URI leaves everything unchanged.
    this.serviceInterfaces.remove(serviceURI);
    this.exportedServices.remove(serviceURI);
    this.preparedServices.remove(serviceURI);
  }


  @Override
  public ADEPT2Service getExportedService(URI remoteIdentifier)
  {
    // Returns null for a URI that was never exported, was only prepared, or was already
    // unregistered.
    return this.exportedServices.get(remoteIdentifier);
  }


  @Override
  public Class<? extends ADEPT2Service> getRemoteInterfaceForExportedService(URI remoteIdentifier)
  {
    return this.serviceInterfaces.get(remoteIdentifier);
  }


  @Override
  public boolean isExportPrepared(URI remoteIdentifier)
  {
    return this.preparedServices.contains(remoteIdentifier);
  }


  @Override
  public boolean isRegisteredService(URI remoteObjectIdentifier)
  {
    return this.exportedServices.containsKey(remoteObjectIdentifier);
  }

}
