package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.GlobalRegistryServiceProvider;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.globalregistry.GlobalServiceExport;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.service.SessionFactoryProvider;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Service export that additionally exports every service via the global service export of the
 * global registry. This allows to re-export the services after the global registry has changed,
 * e.g. after a restart.
 *
 */
public class DefaultOneConnServiceExport extends DefaultADEPT2ServiceExport
{

  /** {@value #MAX_REEXPORT_RETRIES} retries to re-export the services. */
  protected static final int MAX_REEXPORT_RETRIES = 6;

  private final SessionFactoryProvider              sfProvider;

  /** The cluster in which this service is registered. */
  private final String                              clusterName;

  /** The ID of the client passed to the global service export. */
  protected final String                            clientId;

  /** Maps service URIs to service type, simple service name and all URIs of the service. */
  protected final Map<URI, Triple<String, String, URI[]>>            serviceNames;

  /** The provider for the global registry. */
  protected final GlobalRegistryServiceProvider     globRegProvider;

  /** The executor to re-export the services. */
  protected final ScheduledExecutorService          executor;
  /**
   * -1 means no registry has been seen yet, so the first lookup reports a change and fetches the
   * export.
   */
  private long                                      grInitDate;
  private GlobalServiceExport                       serviceExport;

  /** The time in milliseconds to wait before the next re-export try. */
  protected long                                    waitTime;

  /** The current number of re-export retries. */
  protected int                                     retries;

  /** The scheduled re-export task, if any. */
  protected ScheduledFuture<?> scheduledReexport;


  /**
   * Constructs a one-connection service export implementation for the specified cluster. The
   * {@link DefaultOneConnServiceExport#clientId} identifies the accessing client at the global
   * service export.
   *
   * @param communicationService
   *          the {@link CommunicationService} used to retrieve the
   *          {@link ADEPT2RemoteObjectIdentifierFactory} and the URIs for the session
   * @param sfProvider
   *          the {@link SessionFactoryProvider} for the cluster
   * @param clusterName
   *          the cluster in which this service is registered
   * @param clientId
   *          the ID of the client passed to the global service export
   * @param globRegProvider
   *          the {@link GlobalRegistryServiceProvider}
   * @param logService
   *          the {@link LogService} for the component specific logger
   */
  public DefaultOneConnServiceExport(CommunicationService<?, ?, ?, ?> communicationService, SessionFactoryProvider sfProvider,
      String clusterName, String clientId, GlobalRegistryServiceProvider globRegProvider, LogService logService)
  {
    super(communicationService, logService);
    this.sfProvider = sfProvider;
    this.clusterName = clusterName;
    this.clientId = clientId;

    this.serviceNames = Collections.synchronizedMap(new HashMap<URI, Triple<String, String, URI[]>>());

    this.globRegProvider = globRegProvider;
    // Reexports run on this executor, so they never block the caller of reexportAll.
    this.executor = ExecutorTools.createScheduledExecutor(1, "One-Connection Service-Reexport", this.logger, true);
    this.grInitDate = -1;
    this.serviceExport = null;
    this.waitTime = 0;
    this.retries = 0;
    this.scheduledReexport = null;
  }


  /**
   * Refreshes the global service export if the global registry has (probably) restarted. All access
   * to it must be synchronized.
   *
   * @return true iff the global registry has changed; the {@link GlobalServiceExport} of the
   *         {@link GlobalRegistry}
   * @throws ServiceNotKnownException
   *           if access to a global registry is currently impossible
   */
  protected Pair<Boolean, GlobalServiceExport> getGlobalServiceExport() throws ServiceNotKnownException
  {
    SessionToken session = this.sfProvider.getSessionFactory().getSessionToken(this.communicationService.getURIs());
    GlobalRegistry currGr = this.globRegProvider.getGlobalRegistry(session);

    // The remote ping runs outside the lock. Only the comparison and the swap of the cached export
    // are synchronized.
    long currInitDate = currGr.ping();
    boolean changed;
    GlobalServiceExport export;
    synchronized (this)
    {
      // A different ping value than last time is taken as a restarted or replaced registry.
      changed = (this.grInitDate != currInitDate);
      if (changed)
      {
        export = currGr.getGlobalServiceExport();
        this.grInitDate = currInitDate;
        this.serviceExport = export;
      }
      else
        export = this.serviceExport;
    }

    return new Pair<Boolean, GlobalServiceExport>(changed, export);
  }


  /**
   * Shuts down the executor and waits until it has terminated. If <em>emergency</em> is given all
   * running and remaining tasks are cancelled.
   * 
   * @param emergency
   *          whether to cancel currently running or not yet started tasks
   */
  public void shutdown(boolean emergency)
  {
    if (!emergency)
      this.executor.shutdown();
    else
      this.executor.shutdownNow();

    // Blocks until running tasks end. Without emergency, an already scheduled reexport still runs
    // first.
    ExecutorTools.awaitTermination(this.executor);
  }


  @Override
  public URI prepareServiceExport(String serviceType, String simpleServiceName,
      Class<? extends ADEPT2Service> serviceInterface) throws AbortServiceException
  {
    SessionToken session = this.sfProvider.getSessionFactory().getSessionToken(this.communicationService.getURIs());
    // The URI is assigned by the global service export, not by the local factory. Its first
    // element becomes the local key.
    GlobalServiceExport gse =  this.getGlobalServiceExport().getSecond();
    URI[] uris = gse.prepareServiceExport(session, this.clusterName, serviceType, simpleServiceName,
    		serviceInterface, this.clientId);

    if ((null == uris) || (uris.length < 1))
    {
      String msg = "Could not export service '%s' of type '%s' due to problems with the global export service. Aborting.";
      msg = String.format(msg, simpleServiceName, serviceType);
      throw new AbortServiceException(msg);
    }

    // Marking it prepared lets the superclass check in exportService pass.
    this.preparedServices.add(uris[0]);
    this.serviceNames.put(uris[0], new Triple<String, String, URI[]>(serviceType, simpleServiceName, uris));

    return uris[0];
  }


  @Override
  public boolean exportService(URI serviceURI, Class<? extends ADEPT2Service> serviceInterface,
      ADEPT2Service service) throws AbortServiceException
  {
    // Local registration happens first, so a failing global export below throws with the service
    // already recorded locally.
    boolean ret = super.exportService(serviceURI, serviceInterface, service);
    SessionToken session = this.sfProvider.getSessionFactory().getSessionToken(this.communicationService.getURIs());
    GlobalServiceExport gse =  this.getGlobalServiceExport().getSecond();

    // export via the global service export of the global registry, with all URIs it prepared (one
    // per communication service it exports through)
    Triple<String, String, URI[]> names = this.serviceNames.get(serviceURI);
    URI[] uris = null == names ? new URI[]{ serviceURI } : names.getThird().clone();
    Throwable[] expExcps =
        gse.exportService(session, uris, serviceInterface, service);

    for (int i = 0; (null != expExcps) && (i < expExcps.length); i++)
    {
      if (null != expExcps[i])
      {
        String msg = "Could not export service '%1$s'. Exporting it via the global service export failed.";
        msg = String.format(msg, uris[i]);
        throw new AbortServiceException(msg, expExcps[i]);
      }
    }

    return ret;
  }


  @Override
  public void unregisterService(URI serviceUri)
  {
    // Only services actually exported are unregistered globally. If the registry is unreachable,
    // this is logged and the local state is still cleared.
    ADEPT2Service exportedService = this.exportedServices.get(serviceUri);
    if (null != exportedService)
    {
      SessionToken session = this.sfProvider.getSessionFactory().getSessionToken(this.communicationService.getURIs());
      try
      {
        GlobalServiceExport gse =  this.getGlobalServiceExport().getSecond();
        gse.unregisterService(session, exportedService);
      }
      catch (ServiceNotKnownException snke)
      {
        String msg = "Unregistering service '%s' failed, the global registry could not be retrieved. "
            + "Some requests may fail to retrieve the service due to using its deprecated service URI.";
        msg = String.format(msg, serviceUri);
        this.logger.log(Level.WARNING, msg, snke);
      }
    }

    this.serviceNames.remove(serviceUri);
    super.unregisterService(serviceUri);
  }


  /** Try to re-export all services in a different thread (possibly after some waiting time). */
  public void reexportAll()
  {
    // The executor monitor guards scheduledReexport, waitTime and retries. While a reexport is
    // pending or running, further calls are dropped.
    synchronized (this.executor)
    {
      if (null == this.scheduledReexport)
        this.scheduledReexport =
            this.executor.schedule(new Reexport(), this.waitTime, TimeUnit.MILLISECONDS);
    }
  }


  /** {@link Runnable} for asynchronous re-export of all registered services. */
  protected class Reexport implements Runnable
  {
    @Override
    public void run()
    {
      // Not locked: only one Reexport is scheduled at a time, and scheduledReexport stays set
      // until this run resets it.
      retries++;

      try
      {
        if (logger.isLoggable(Level.FINE))
        {
          String msg = "Trying to reexport all services; try number %,d.";
          msg = String.format(msg, retries);
          logger.fine(msg);
        }

        asyncReexportAll();

        synchronized (executor)
        {
          // Reset so that the next reexportAll starts immediately with a fresh retry count.
          retries = 0;
          waitTime = 0;
          scheduledReexport = null;
        }

        if (logger.isLoggable(Level.FINER))
        {
          String msg = "Successfully reexported all services.";
          logger.finer(msg);
        }
      }
      catch (Throwable t)
      {
        // Retries 1 to 6 reschedule, so a seventh failure gives up, for seven attempts in total.
        if (MAX_REEXPORT_RETRIES >= retries)
        {
          synchronized (executor)
          {
            /* Update time to wait before retrying re-export. */
            waitTime = (long) Math.pow(4d, (retries - 1)) * 1000;
            scheduledReexport = executor.schedule(new Reexport(), waitTime, TimeUnit.MILLISECONDS);
          }

          if (logger.isLoggable(Level.INFO))
          {
            String msg = "Failed to reexport all services at try number %,d. Retrying it again in %,d milliseconds.";
            msg = String.format(msg, retries, waitTime);
            logger.log(Level.INFO, msg, t);
          }
        }
        else
        {
          // Captured before the reset below, so the log reports the real number of tries.
          final int failedTries = retries;
          synchronized (executor)
          {
            retries = 0;
            waitTime = 0;
            scheduledReexport = null;
          }

          if (logger.isLoggable(Level.WARNING))
          {
            String msg = "Failed to reexport all services at try number %,d. Giving up to reexport now. The services will no longer be available.";
            msg = String.format(msg, failedTries);
            logger.log(Level.WARNING, msg, t);
          }
        }
      }
    }

  }


  /**
   * Re-exports all registered services that are no longer registered at the global service export,
   * provided the global registry has changed.
   *
   * @throws ServiceNotKnownException
   *           if the global registry cannot be retrieved
   */
  protected void asyncReexportAll() throws ServiceNotKnownException
  {
    Pair<Boolean, GlobalServiceExport> gse = this.getGlobalServiceExport();

    // With an unchanged registry nothing is done, and the run counts as a success.
    if (gse.getFirst())
    {
      // Copy the keys: unregisterService and prepareServiceExport modify serviceNames during the
      // loop.
      Collection<URI> servUriCopy;
      synchronized (this.serviceNames)
      {
        servUriCopy = new HashSet<URI>(this.serviceNames.keySet());
      }
      for (URI uri : servUriCopy)
      {
        Triple<String, String, URI[]> triple = this.serviceNames.get(uri);
        if (null == triple)
          continue;
        String servType = triple.getFirst();
        String simpleServName = triple.getSecond();
        URI[] oldUris = triple.getThird();

        if (null != oldUris[0])
        {
          // Interface and service are read before unregisterService removes them from the maps.
          Class<? extends ADEPT2Service> iface = this.serviceInterfaces.get(uri);
          ADEPT2Service service = this.exportedServices.get(uri);

          if ((null != servType) && (null != simpleServName) && (null != iface)
              && (null != service))
          {
            // check which URIs are still registered
            boolean[] isRegistered = gse.getSecond().isRegisteredService(oldUris);
            for (int i = 0; (oldUris.length > i); ++i)
            {
              URI newUri = null;

              if (!isRegistered[i])
              {
                try
                {
                  /*
                   * Unregister before re-registering. The service is known locally under its
                   * first URI and is re-exported with all its URIs at once.
                   */
                  this.unregisterService(uri);

                  newUri = this.prepareServiceExport(servType, simpleServName, iface);

                  // are the URIs stable? then re-export
                  if (Arrays.equals(oldUris, this.serviceNames.get(newUri).getThird()))
                  {
                    this.exportService(newUri, iface, service);
                  }
                  else
                  {
                    if (this.logger.isLoggable(Level.WARNING))
                    {
                      String msg = "The URIs of service %s/%s was '%s' and has become '%s'. "
                          + "The URI must not change when re-exporting. The service will be unpublished.";
                      msg = String.format(msg, servType, simpleServName, oldUris[i], newUri);
                      this.logger.warning(msg);
                    }
                  }
                }
                catch (AbortServiceException ase)
                {
                  if (this.logger.isLoggable(Level.WARNING))
                  {
                    String msg;
                    if (null != newUri)
                      msg =
                          "Re-export of service %s/%s ('%s') failed. The service will be unpublished.";
                    else
                      msg =
                          "Preparation of re-export of service %s/%s ('%s') failed. Service is no longer exported.";
                    msg = String.format(msg, servType, simpleServName, oldUris[i]);
                    this.logger.log(Level.WARNING, msg, ase);
                  }

                  // A non-null newUri means preparation succeeded, so that preparation is undone
                  // as well.
                  if (null != newUri)
                  {
                    try
                    {
                      // Re-export / prepare did not work as expected => unregister service
                      this.unregisterService(newUri);
                    }
                    catch (RuntimeException re)
                    {
                      if (this.logger.isLoggable(Level.INFO))
                      {
                        String msg =
                            "An unexpected exception occurred when unregistering service %s/%s ('%s') after a failed re-export. "
                                + "The export status may be inconsistent, e.g. the service using the wrong URIs.";
                        msg = String.format(msg, servType, simpleServName, oldUris[i]);
                        this.logger.log(Level.INFO, msg, re);
                      }
                    }
                  }
                }
                catch (RuntimeException re)
                {
                  if (this.logger.isLoggable(Level.INFO))
                  {
                    String msg =
                        "An unexpected exception occurred when re-registering service %s/%s ('%s'). "
                            + "The export status may be inconsistent, e.g. the service using the wrong URIs.";
                    msg = String.format(msg, servType, simpleServName, oldUris[i]);
                    this.logger.log(Level.INFO, msg, re);
                  }
                }
                break;
              }
            }
          }
        }
      }
    }
  }

}
