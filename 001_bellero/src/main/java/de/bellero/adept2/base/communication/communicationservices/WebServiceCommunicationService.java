/*
 * Runs a web service communication endpoint through three stages that must happen in order. The
 * constructor reads the properties and resolves the web service directory to a URL relative to the
 * location this class's own .class file was loaded from. init authenticates the service and opens
 * that directory and its WEB-INF/wsdl subdirectory to prove both exist. start looks up the servlet
 * and javadoc services, resolves the servlet host's address and builds the service export and stub
 * factory; the fields it sets stay null until then. Callback, stack and identifier-creation
 * operations throw UnsupportedOperationException, while checking service URIs and mapping them to
 * instance names are implemented.
 */
package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2CallbackExport;
import de.bellero.adept2.base.communication.ADEPT2RemoteObjectIdentifierFactory;
import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.ADEPT2StubFactory;
import de.bellero.adept2.base.communication.CommunicationService;
import de.bellero.adept2.base.communication.CommunicationStack;
import de.bellero.adept2.base.communication.InvocationTarget;
import de.bellero.adept2.base.communication.webservice.WebServiceServiceExport;
import de.bellero.adept2.base.communication.webservice.WebServiceStubFactory;
import de.bellero.adept2.base.communication.webservice.WsCsTools;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.javadoc.JavadocService;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.SessionFactoryProvider;
import de.bellero.adept2.base.service.SessionFactoryProviderWrapper;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * The WebServiceCommunicationService is the communication service providing service exports for ADEPT2 services
 * accessible via web service interface.
 */

@ConfigurationDescription(properties = {
    @Property(name = WebServiceCommunicationService.CONF_WEB_APP_NAME_PREFIX,
        type = Property.Type.STRING,
        defaultValue = "BelleRoWebService",
        description = "The prefix for the name of the web service servlets. This name is part of the URLs of the web "
            + "services that are exported by the communication service."),

    @Property(name = WebServiceCommunicationService.CONF_WS_DIRECTORY_NAME,
        type = Property.Type.STRING,
        defaultValue = "de/bellero/adept2/xml1/",
        description = "The name of the directory that houses the web service classes, WSDLs and "
            + "XSDs. This directory is relative to the root of the resource of the "
            + "WebServiceCommunicationService-class. Assume this class to be in a Jar-file then the default value of "
            + "this configuration property represents the directory" + "\"de/bellero/adept2/xml1/\" in this "
            + "Jar-file."),

    @Property(name = WebServiceCommunicationService.CONF_VALIDATE_REQUESTS,
        type = Property.Type.BOOLEAN,
        defaultValue = "true",
        description = "Whether to validate the XML requests of all exported service instances and stubs against "
            + "the corresponding XSD."),

    @Property(name = WebServiceCommunicationService.CONF_VALIDATE_RESPONSES,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Whether to validate the XML responses of all exported service instances and stubs against "
            + "the corresponding XSD.")

})
public class WebServiceCommunicationService extends AbstractAuthenticatedService
    implements CommunicationService<Object, Object, Object, Object>,
    ADEPT2RemoteObjectIdentifierFactory {

  // Compile-time constants so they can appear in the annotation above and also serve as
  // Configuration keys.
  protected final static String CONF_WEB_APP_NAME_PREFIX = "ServletNamePrefix";
  protected final static String CONF_WS_DIRECTORY_NAME   = "WSDirectoryName";
  protected final static String CONF_VALIDATE_REQUESTS   = "ValidateRequests";
  protected final static String CONF_VALIDATE_RESPONSES  = "ValidateResponses";

  // Field initializers run right after super(...) returns, so the inherited registry is already
  // usable here; the value is the simple form of this service's instance name and is the URI
  // scheme that checkServiceURI demands.
  protected final String        SCHEMA_IDENTIFIER        = registry.getSimpleInstanceName(registry.getInstanceName());

  protected final String        WEB_APP_NAME_PREFIX;
  protected final String        WS_DIRECTORY_NAME;

  protected final boolean       VALIDATE_REQUESTS;
  protected final boolean       VALIDATE_RESPONSES;

  // Resolved once in the constructor; init probes it and start hands it to the export.
  protected final URL           virtualBase;

  // Set only in start, so these three fields are null before it has run.
  protected InetAddress         serverHostIP;
  protected ADEPT2ServiceExport serviceExport;
  protected ADEPT2StubFactory<ADEPT2Service> stubFactory;

  public WebServiceCommunicationService(Configuration configuration, Registry registryWrapper)
      throws ConfigurationException {
    // The first array names the two services that start later fetches from the registry under the
    // same names.
    super(configuration, registryWrapper,
        new String[] { "ServletService", "JavadocService" }, new String[] {}, CommunicationService.class);

    WEB_APP_NAME_PREFIX = configuration.getString(CONF_WEB_APP_NAME_PREFIX);
    WS_DIRECTORY_NAME = configuration.getString(CONF_WS_DIRECTORY_NAME);

    VALIDATE_REQUESTS = configuration.getBoolean(CONF_VALIDATE_REQUESTS);
    VALIDATE_RESPONSES = configuration.getBoolean(CONF_VALIDATE_RESPONSES);

    try {
      // A MalformedURLException is rethrown as a ConfigurationException naming the directory, so a
      // bad path stops construction.
      virtualBase = getVirtualBase(WS_DIRECTORY_NAME);
    } catch (MalformedURLException mue) {
      String msg = "Cannot transform the configured directory '%s' to a valid base URL.";
      throw new ConfigurationException(String.format(msg, WS_DIRECTORY_NAME), mue);
    }
  }

  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris)
      throws AbortServiceException {

    // The superclass init runs first; authentication and the resource checks below follow it.
    super.init(localExportedUris, globalExportedUris);

    try {
      // On failure init aborts with the service URIs in the message and the original exception as
      // cause.
      authenticateService();
    } catch (AuthenticationException ae) {
      String msg = String.format(
          "Failed to authenticate at the local security manager due to wrong authentication data. Check the configuration of the service '%s'",
          Arrays.toString(getURIs()));
      throw new AbortServiceException(msg, ae);
    }

    // check that the virtual base can be retrieved
    try {
      // Opening and closing a stream is how existence is tested: getInputStream throws IOException
      // for a missing directory, which the outer handler turns into a ConfigurationException.
      URLConnection conn = virtualBase.openConnection();

      if (conn == null) {
        String msg = "Cannot get the virtual base '%s'. " +
            "Please make sure the configured directory '%s' is correct.";
        msg = String.format(msg, virtualBase, WS_DIRECTORY_NAME);
        throw new ConfigurationException(msg);
      }

      InputStream in = conn.getInputStream();
      // A failure to close is only logged at INFO and does not stop init, since the existence
      // check has already passed.
      try {
        in.close();
      } catch (IOException | RuntimeException e) {
        if (logger.isLoggable(Level.INFO)) {
          String msg = "An exception occurred when closing the input stream for URL connection '%s' to virtual base '%s'. "
              + "Continuing, but a file handle (lock) may be kept.";
          msg = String.format(msg, conn, virtualBase);
          logger.log(Level.INFO, msg, e);
        }
      }
    } catch (IOException ioe) {
      String msg = "Cannot get the virtual base '%s'. " +
          "Please make sure the configured directory '%s' is correct.";
      msg = String.format(msg, virtualBase, WS_DIRECTORY_NAME);
      throw new ConfigurationException(msg, ioe);
    }

    // check that the WEB-INF/wsdl-directory can be retrieved
    try {
      // Resolved relative to virtualBase, so the trailing slash matters: ".../adept2/xml1/" gives
      // ".../adept2/xml1/WEB-INF/wsdl", whereas ".../adept2/xml1" has its last segment replaced
      // and gives ".../adept2/WEB-INF/wsdl".
      URL wsdlDir = new URL(virtualBase, "WEB-INF/wsdl");
      URLConnection conn = wsdlDir.openConnection();

      if (conn == null) {
        String msg =
            "Cannot get the WEB-INF/wsdl-subdirectory in the virtual base '%s'. " +
 "Please make sure the configured directory '%s' is correct."
                + " This directory is needed by the web service servlet and has to contain all WSDL and XSDs for the web services.";
        msg = String.format(msg, virtualBase, WS_DIRECTORY_NAME);
        throw new ConfigurationException(msg);
      }

      InputStream in = conn.getInputStream();
      try {
        in.close();
      } catch (IOException | RuntimeException e) {
        if (logger.isLoggable(Level.INFO)) {
          String msg = "An exception occurred when closing the input stream for URL connection '%s' to the wsdl "
              + "directory '%s'. Continuing, but a file handle (lock) may be kept.";
          msg = String.format(msg, conn, wsdlDir);
          logger.log(Level.INFO, msg, e);
        }
      }
    } catch (MalformedURLException mue) {
      // Java requires this handler to precede the IOException one, since MalformedURLException is
      // its subclass.
      String msg =
          "Cannot get the WEB-INF/wsdl-subdirectory in the virtual base '%s'. " +
              "Please make sure the configured directory '%s' is correct.";
      msg = String.format(msg, virtualBase, WS_DIRECTORY_NAME);
      throw new ConfigurationException(msg, mue);
    } catch (IOException ioe) {
      String msg =
          "Cannot get the WEB-INF/wsdl-subdirectory in the virtual base '%s'. " +
              "Please make sure the configured directory '%s' is correct."
              + " This directory is needed by the web service servlet and has to contain all WSDL and XSDs for the web services.";
      msg = String.format(msg, virtualBase, WS_DIRECTORY_NAME);
      throw new ConfigurationException(msg, ioe);
    }
  }

  @Override
  public void start() throws AbortServiceException {
    super.start();

    // A token for this service's own URIs is used for both registry lookups below.
    SessionToken st = getSessionFactory().getSessionToken(getURIs());

    ServletService servletService = registry.getServiceOfType(st, "ServletService", ServletService.class);
    JavadocService javadocService = registry.getServiceOfType(st, "JavadocService", JavadocService.class);

    // The servlet container's host is resolved once here; an unresolvable name aborts start, and
    // getListeningAddress later returns this address.
    String hostname = servletService.getBaseURL().getHost();

    try {
      serverHostIP = InetAddress.getByName(hostname);
    } catch (UnknownHostException uhe) {
      String msg = "Host name '%s' of base URL '%s' of servlet container cannot be resolved. Aborting start.";
      msg = String.format(msg, hostname, servletService.getBaseURL());
      throw new ConfigurationException(msg, uhe);
    }

    // Turns the directory into a package prefix, e.g. "de/bellero/adept2/xml1/" becomes
    // "de.bellero.adept2.xml1.". The trailing dot is kept.
    String wsClassPrefix = WS_DIRECTORY_NAME.replace('/', '.');

    // The export gets a wrapper around this service as its SessionFactoryProvider instead of a
    // factory fetched now.
    SessionFactoryProvider sfProvider = new SessionFactoryProviderWrapper(this);

    // The export and the stub factory receive the same class prefix and the same two validation
    // flags.
    serviceExport = new WebServiceServiceExport(sfProvider, registry, getURIs(), SCHEMA_IDENTIFIER,
        virtualBase, WEB_APP_NAME_PREFIX, servletService, javadocService.getServletBaseUrl(), wsClassPrefix,
        VALIDATE_REQUESTS, VALIDATE_RESPONSES, this);
    stubFactory = new WebServiceStubFactory(wsClassPrefix, VALIDATE_REQUESTS, VALIDATE_RESPONSES);
  }

  /**
   * Returns the export of all web services hosted here.
   *
   * @return export of all web services hosted here
   */
  @Override
  public ADEPT2ServiceExport getADEPT2ServiceExport() {
    // Null until start has run.
    return serviceExport;
  }

  /**
   * Does NOT support callback exports.
   *
   * @throws UnsupportedOperationException in all cases
   */
  @Override
  public ADEPT2CallbackExport getADEPT2CallbackExport() {
    throw new UnsupportedOperationException();
  }

  @Override
  public ADEPT2StubFactory<ADEPT2Service> getADEPT2ServiceStubFactory() {
    // Null until start has run.
    return stubFactory;
  }

  /**
   * Does NOT support callback stubs.
   *
   * @throws UnsupportedOperationException in all cases
   */
  @Override
  public ADEPT2StubFactory<Object> getADEPT2CallbackStubFactory() {
    throw new UnsupportedOperationException();
  }

  /**
   * Does NOT support skeleton comm. stacks.
   *
   * @throws UnsupportedOperationException in all cases
   */
  @Override
  public CommunicationStack<Object, Object> getSkeletonCommunicationStack() {
    throw new UnsupportedOperationException();
  }

  /**
   * Does NOT support stub comm. stacks.
   *
   * @throws UnsupportedOperationException in all cases
   */
  @Override
  public CommunicationStack<Object, Object> getStubCommunicationStack() {
    throw new UnsupportedOperationException();
  }

  /**
   * Does NOT support skeleton invocation target.
   *
   * @throws UnsupportedOperationException in all cases
   */
  @Override
  public InvocationTarget getInvocationTarget() {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns this service since it also acts as remote object identifier factory.
   *
   * @see CommunicationService#getADEPT2RemoteObjectIdentifierFactory()
   */
  @Override
  public ADEPT2RemoteObjectIdentifierFactory getADEPT2RemoteObjectIdentifierFactory() {
    return this;
  }

  @Override
  public InetAddress getListeningAddress() {
    // Null until start has resolved the servlet host.
    return serverHostIP;
  }

  @Override
  public String getVersion() {
    return "";
  }

  /**
   * Does NOT support the generation of remote object identifier.
   *
   * @throws UnsupportedOperationException in all cases
   */
  @Override
  public URI createRemoteObjectIdentifier(String serviceType, String serviceInstance) {
    throw new UnsupportedOperationException();
  }

  /**
   * Does NOT support the generation of callback identifier.
   *
   * @throws UnsupportedOperationException in all cases
   */
  @Override
  public URI createCallbackIdentifier(Class<?> callbackInterface) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkServiceURI(URI serviceURI) {
    // getScheme returns null for a relative URI, so the argument must be absolute.
    String scheme = serviceURI.getScheme();

    // Two scheme checks apply: the URI's own scheme must equal SCHEMA_IDENTIFIER exactly
    // (case-sensitive), and the scheme of the URI returned by WsCsTools.decodedScheme must be http
    // or https.
    if (!scheme.equals(SCHEMA_IDENTIFIER)) {
      String msg = "The serviceURI '%s' does not refer to the schema identifier '%s' of"
          + "this web service communication service.";
      msg = String.format(msg, serviceURI, SCHEMA_IDENTIFIER);
      throw new IllegalArgumentException(msg);
    }

    try {
      URI decUri = WsCsTools.decodedScheme(serviceURI);
      scheme = decUri.getScheme();

      if (!scheme.equals("http") && !scheme.equals("https")) {
        String msg = "The serviceURI '%s' does not refer to a web service which needs http or https as schema.";
        throw new IllegalArgumentException(String.format(msg, serviceURI));
      }
    } catch (URISyntaxException urise) {
      // A syntax error in decoding is reported as an IllegalArgumentException with neither message
      // nor cause.
      throw new IllegalArgumentException();
    }
  }

  @Override
  public String getInstanceNameFromServiceURI(URI serviceURI) {
    String ret = null;

    // Example: "/BelleRoWebService/Type/Inst/op" splits into "", "BelleRoWebService",
    // "Type", "Inst", "op". The leading empty element comes from the leading '/'.
    String path = serviceURI.getPath();
    // Pattern.quote makes the slash literal; String.split drops trailing empty strings, so a
    // trailing '/' adds no element.
    String[] splits = path.split(Pattern.quote("/"));

    for (int i = 0; i < splits.length; i++) {
      String curr = splits[i];

      // In the example the prefix is at index 1 and 1 + 2 < 5, so "Type" and "Inst" form the
      // hierarchical name. Only the first occurrence followed by at least two segments is used;
      // "/BelleRoWebService/Type" has none and yields null.
      if (curr.equals(WEB_APP_NAME_PREFIX) && i + 2 < splits.length) {
        ret = registry.getHierarchicalInstanceName(splits[i + 1], splits[i + 2]);
        break;
      }
    }

    return ret;
  }

  protected URL getVirtualBase(String wsDirectory) throws MalformedURLException {
    // For example, this class becomes the class-loader resource path
    // "de/bellero/adept2/base/communication/communicationservices/WebServiceCommunicationService.class".
    String className = WebServiceCommunicationService.class.getCanonicalName().replace('.', '/');
    className = String.format("%s.class", className);

    // The lookup uses the class loader of WebServiceServiceExport. If it cannot find the resource,
    // getResource returns null, and the relative URL constructor below then throws
    // MalformedURLException, which the constructor turns into a ConfigurationException.
    URL ret = WebServiceServiceExport.class.getClassLoader().getResource(className);
    // Six "../" steps climb from the class file's directory through the six package levels (de,
    // bellero, adept2, base, communication, communicationservices) to the root. Moving this
    // class to another package depth requires changing the count.
    ret = new URL(ret, String.format("../../../../../../%s", wsDirectory));
    // With the default directory the result is the class-path root followed by
    // "de/bellero/adept2/xml1/", the directory that init then probes.
    return ret;
  }

}
