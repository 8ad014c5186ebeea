/*
 * Keeps a registry of exported callback objects so that a callback URI can be resolved back to its
 * object and interface. The first export of an object gets a new URI from the communication
 * service's identifier factory. Later exports of the same object only raise a counter, and revokes
 * lower it until the object is dropped at zero. Two maps are kept in step: URI to interface plus a
 * weak object reference, and object to URI plus export count. All three public methods synchronize
 * on the instance because the maps are not thread-safe themselves.
 */
package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Basic implementation of the {@link ADEPT2CallbackExport} service.
 * 
 */
public class DefaultADEPT2CallbackExport implements ADEPT2CallbackExport
{

  // logger
  private final Logger                         logger;

  // communication service
  private final CommunicationService<?, ?, ?, ?> communicationService;

  // map for all registered callback URI
  private final Map<URI, Pair<Class<?>, Reference<Object>>> callbacks;

  // map for all callback objects and their URI respectively a reference counter
  private final Map<Object, Pair<URI, AtomicInteger>>      callbackUris;

  // set of all server side callback object
  private final Set<Object>                                serverSideCallbacks;


  /**
   * Constructs a basic callback export implementation.
   * 
   * @param communicationService
   *          the current communication service.
   * @param logService
   *          the {@link LogService}.
   */
  public DefaultADEPT2CallbackExport(CommunicationService<?, ?, ?, ?> communicationService, LogService logService)
  {
    // Without a log service the logger comes from LoggerTools, so the logger is never left unset.
    if (null != logService)
    {
      logger = logService.getClassSpecificJulLogger(getClass());
    }
    else
    {
      logger = LoggerTools.getLogger(this);
    }

    this.communicationService = communicationService;
    this.callbacks = new HashMap<>();
    // Keys are held weakly, so an object nobody else references drops out of this map and its URI
    // stops resolving in getCallback. Lookups use the object's equals and hashCode.
    this.callbackUris = new WeakHashMap<>();
    // Holds server-side callback objects strongly, which keeps them present in both weak
    // structures until their last export is revoked.
    this.serverSideCallbacks = new HashSet<>();
  }


  @Override
  public synchronized URI exportCallback(Class<?> callbackInterface, Object callbackObject, boolean serverSideCallback)
  {
    final int size = this.callbackUris.size();
    if (this.logger.isLoggable(Level.FINEST))
      this.logger.finest(String.format("Export callback for %s. (%d)", callbackObject, size));

    // An object that is already exported gets its existing URI back. For example, exporting it
    // twice leaves one URI with a count of 2. The serverSideCallback flag only takes effect on the
    // first export.
    Pair<URI, AtomicInteger> pair = this.callbackUris.get(callbackObject);
    URI ret;
    if (null == pair)
    {
      ADEPT2RemoteObjectIdentifierFactory roiFactory = this.communicationService
          .getADEPT2RemoteObjectIdentifierFactory();

      ret = roiFactory.createCallbackIdentifier(callbackInterface);

      // Only a weak reference is stored under the URI, so this map does not by itself keep the
      // callback reachable.
      Reference<Object> objRef = new WeakReference<Object>(callbackObject);

      this.callbacks.put(ret, new Pair<Class<?>, Reference<Object>>(callbackInterface, objRef));
      if (serverSideCallback)
      {
        this.serverSideCallbacks.add(callbackObject);
      }

      final int size1 = this.callbackUris.size();
      pair = new Pair<>(ret, new AtomicInteger(1));
      this.callbackUris.put(callbackObject, pair);
      final int size2 = this.callbackUris.size();

      if (this.logger.isLoggable(Level.FINEST))
        this.logger.finest(String.format("Register callback URI [%s] for %s. (%d -> %d)", ret, callbackObject, size1, size2));
    }
    else
    {
      ret = pair.getFirst();
      pair.getSecond().incrementAndGet();
    }

    return ret;
  }


  @Override
  public synchronized Pair<Class<?>, Object> getCallback(URI callbackUri)
  {
    Class<?> callbackInterface = null;
    Object callbackObject = null;

    // A URI resolves only while its referent is alive and still a key of callbackUris. Otherwise
    // the stale URI entry is removed here and null is returned, just as for an unknown URI.
    if (this.callbacks.containsKey(callbackUri))
    {
      Pair<Class<?>, Reference<Object>> pair = this.callbacks.get(callbackUri);

      callbackObject = pair.getSecond().get();
      if (null == callbackObject || !this.callbackUris.containsKey(callbackObject))
      {
        this.callbacks.remove(callbackUri);
      }
      else
      {
        callbackInterface = pair.getFirst();
      }
    }

    Pair<Class<?>, Object> ret = null;
    if (null != callbackObject)
    {
      ret = new Pair<Class<?>, Object>(callbackInterface, callbackObject);
    }
    return ret;
  }


  @Override
  public synchronized URI revokeCallbackExport(Object callbackObject)
  {
    ArgChecks.notNull(callbackObject, "callbackObject");

    final int size1 = this.callbackUris.size();
    Pair<URI, AtomicInteger> pair = this.callbackUris.get(callbackObject);

    if (pair == null)
    {
      String msg = "The object (type: '%s') is not registered as callback and therefore cannot be revoked. " +
          "Either it has not been registered at all or it has been revoked already.";
      throw new IllegalArgumentException(String.format(msg, callbackObject));
    }

    final URI ret = pair.getFirst();

    // only drop the callback when the last export has been revoked
    if (0 >= pair.getSecond().decrementAndGet())
    {
      this.callbackUris.remove(callbackObject);
      this.serverSideCallbacks.remove(callbackObject);
      final int size2 = this.callbackUris.size();

      if (this.logger.isLoggable(Level.FINEST))
        this.logger.finest(String.format("Remove callback URI for %s. (%d -> %d)", callbackObject, size1, size2));

      this.callbacks.remove(ret);
    }

    return ret;
  }

}
