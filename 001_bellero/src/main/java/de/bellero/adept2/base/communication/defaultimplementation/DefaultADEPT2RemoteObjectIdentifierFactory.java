package de.bellero.adept2.base.communication.defaultimplementation;

import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.service.LogService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

/**
 * The default implementation of the {@link ADEPT2RemoteObjectIdentifierFactory} interface.
 * 
 */
public class DefaultADEPT2RemoteObjectIdentifierFactory implements ADEPT2RemoteObjectIdentifierFactory
{
  private final String schemaIdentifier;
  /**
   * IDs start at 0 and only grow, so they are unique per factory instance only.
   */
  private long         nextCallbackID = 0;

  private final String hostname;
  private final int    port;

  /** The case-useful logger. */
  protected final Logger logger;


  /**
   * Constructs a new DefaultADEPT2RemoteObjectIdentifierFactory for the given schemaIdentifier.
   * 
   * @param simpleInstanceName
   *          the schema identifier of all generated {@link URI}s
   * @param hostname
   *          the hostname of all generated {@link URI}s
   * @param port
   *          the port of all generated {@link URI}s
   * @param logService
   *          the {@link LogService}
   */
  public DefaultADEPT2RemoteObjectIdentifierFactory(String simpleInstanceName, String hostname, int port,
      LogService logService)
  {
    this.schemaIdentifier = simpleInstanceName;
    this.hostname = hostname;
    this.port = port;
    // Unlike the export classes, a null logService is not tolerated here.
    this.logger = logService.getClassSpecificJulLogger(this.getClass());
  }


  @Override
  public URI createCallbackIdentifier(Class<?> callbackInterface)
  {
    try
    {

      // The path carries the interface's binary name, which Class.forName finds (also "a.B$C" of a
      // nested interface), and the query carries the ID, e.g. "/a.B?7".
      return new URI(this.schemaIdentifier, null, this.hostname, this.port,
          "/" + callbackInterface.getName(), Long.toString(this.generateCallbackID()), null);
    }
    catch (URISyntaxException e)
    {
      String errorMessage = String.format("Cannot create CallbackIdentifier, an URISyntaxException occurred.");
      throw new RuntimeException(errorMessage, e);
    }
  }


  @Override
  public URI createRemoteObjectIdentifier(String serviceType, String serviceInstance)
  {
    {
      try
      {
        return new URI(this.schemaIdentifier, null, this.hostname, this.port,
            "/" + serviceType + "/" + serviceInstance, null, null);
      }
      catch (URISyntaxException e)
      {
        String errorMessage = String.format("Cannot create remote object identifier, an URISyntaxException occurred.");
        throw new RuntimeException(errorMessage, e);
      }
    }
  }


  /**
   * Clients transmit the ID to the server to identify the callback object.
   * 
   * @return the next ID for a callback
   */
  private synchronized long generateCallbackID()
  {
    // Synchronized so concurrent callers never receive the same ID. The post-increment hands out 0
    // first.
    return this.nextCallbackID++;
  }


  @Override
  public void checkServiceURI(URI serviceURI)
  {
    // check for errors
    String message = null;

    // the schema has to match
    if (serviceURI.getScheme() == null || !serviceURI.getScheme().equals(this.schemaIdentifier))
    {
      message = String.format("The schema of the service URI '%s' is not valid for this communication service.",
          serviceURI);
    }
    // the path has to be of a special form
    String path = serviceURI.getPath();

    // A later path message replaces a scheme message, but either one leads to the exception below.
    if (path == null || path.equals(""))
    {
      message = String.format("The path '%s' is not a valid format of a hierarchical instance name.", path);
    }
    else if (!path.startsWith("/") || path.lastIndexOf("/") <= 1)
    {
      message = String.format("The path '%s' is not a valid format of a hierarchical instance name.", path);
    }

    if (message != null)
    {
      logger.warning(message);
      throw new IllegalArgumentException(message);
    }
  }


  @Override
  public String getInstanceNameFromServiceURI(URI serviceURI)
  {
    // check for errors
    this.checkServiceURI(serviceURI);
    // all is ok, so extract the instance name from the path
    return serviceURI.getPath();
  }

}
