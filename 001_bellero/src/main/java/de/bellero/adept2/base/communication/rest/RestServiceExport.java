/*
 * Publishes each service as its own Jersey servlet web app whose context path is the web app
 * prefix followed by the service's hierarchical instance name. prepareExport loads and
 * instantiates the resource class by name and calls deployWebApp. deployWebApp builds the Jersey
 * servlet with createServlet, collects OpenAPI settings with getInitParams, deploys through the
 * servlet service and returns the servlet URI. export passes the service, the constructor-set URLs
 * and a lazily built shared ObjectMapper to the resource, and unregisterService delegates removal
 * to the resource. getInitParams also overwrites static OpenApiVariables maps on every deployment,
 * so these are shared by every export.
 */
package de.bellero.adept2.base.communication.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.bellero.adept2.base.communication.rest.handling.ExceptionLogger;
import de.bellero.adept2.base.communication.rest.handling.RequestHandlerFilter;
import de.bellero.adept2.base.communication.rest.handling.ResponseHandlerFilter;
import de.bellero.adept2.base.communication.rest.validation.ValidationConfigurationContextResolver;
import de.bellero.adept2.base.communication.webservice.AbstractWsServiceExport;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.servletcontainer.DynamicServlet;
import de.bellero.adept2.base.servletcontainer.DynamicServletWrapper;
import de.bellero.adept2.base.servletcontainer.ServletDeploymentException;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.util.types.Pair;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.ws.rs.Priorities;

import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.logging.LoggingFeature.Verbosity;
import org.glassfish.jersey.message.DeflateEncoder;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.EncodingFilter;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.glassfish.jersey.server.validation.ValidationFeature;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Represents the service export to make services available via REST.
 */
public class RestServiceExport extends AbstractWsServiceExport<ServiceResource> {

  protected final URL webAppBaseUrl;
  /**
   * Negative disables request logging, zero logs headers only, and a positive value logs payload
   * text up to that many bytes (see createServlet).
   */
  protected final int logEntitySize;
  protected final boolean enableGzip;
  protected final Locale validationLocale;
  protected final ServiceResourceConfig srConf;
  /**
   * Created on first use by getObjectMapper under the instance lock and then reused for every
   * resource of this export.
   */
  protected ObjectMapper objectMapper;

  /**
   * Creates a new REST service export for the given URIs, the given service access class and with the given name
   * prefix for deployed web apps.
   *
   * @param sfSupplier
   *                       a supplier for the session factory
   * @param serviceUris
   *                       URIs under which the service is accessible
   * @param serviceAccess
   *                       the service access object
   * @param webAppPrefix
   *                       the prefix for the servlet deployment
   * @param servletService
   *                       the service for deploying servlets
   * @param javadocServUrl
   *                       the URL of the javadoc servlet
   * @param wsClassPrefix
   *                       the prefix for the web service resource implementations
   * @param logEntitySize
   *                       the length for logging the entities
   * @param enableGzip
   *                       {@code true} if GZip/Deflate encoding shall be possible
   * @param validationLocale
   *                       the locale to use for the validation, if {@code null} bean validation is disabled
   * @param srConf
   *                       a service ressource configuration for some settings
   * @param logService
   *                       the logging service
   */
  public RestServiceExport(Supplier<SessionFactory> sfSupplier, URI[] serviceUris, ServiceAccess serviceAccess,
      String webAppPrefix, ServletService servletService, URL javadocServUrl, String wsClassPrefix, int logEntitySize,
      boolean enableGzip, Locale validationLocale, ServiceResourceConfig srConf, LogService logService)
      throws AbortServiceException {
    super(sfSupplier, serviceUris, serviceAccess, webAppPrefix, servletService, javadocServUrl, wsClassPrefix, "Rest",
        logService);
    try {
      this.webAppBaseUrl = new URL(servletService.getBaseURL(), webAppPrefix);
    } catch (MalformedURLException mue) {
      String msg = "Cannot create web app base URL consisting of base URL of servlet '%s' and the prefix for web app '%s'. Please check whether the web app name prefix is not valid.";
      msg = String.format(msg, servletService.getBaseURL(), webAppPrefix);
      throw new AbortServiceException(msg, mue);
    }
    // Caps the size at Integer.MAX_VALUE - 1; negative and zero values pass unchanged and keep
    // their meaning.
    this.logEntitySize = Math.min(logEntitySize, Integer.MAX_VALUE - 1);
    this.enableGzip = enableGzip;
    this.validationLocale = validationLocale;
    this.srConf = srConf;
  }

  @Override
  protected Pair<URI, ServiceResource> prepareExport(String servType, String simpleName,
      Class<? extends ADEPT2Service> servIface, String wsImplName)
      throws ClassNotFoundException, AbortServiceException {

    // The cast is unchecked, so a class that is not a ServiceResource is not rejected here; a
    // missing class propagates as ClassNotFoundException to the caller.
    @SuppressWarnings("unchecked")
    Class<? extends ServiceResource> wsImplClass = (Class<? extends ServiceResource>) Class.forName(wsImplName);
    ServiceResource serviceResource;
    try {
      // Needs an accessible no-argument constructor; only instantiation and access failures become
      // an AbortServiceException.
      serviceResource = wsImplClass.newInstance();
    } catch (InstantiationException | IllegalAccessException ie) {
      String msg = "Cannot find the class '%s' as REST service resource for the service '%s' ('%s').";
      msg = String.format(msg, wsImplName, serviceAccess.getHierarchicalInstanceName(servType, simpleName),
          servIface.getCanonicalName());
      throw new AbortServiceException(msg, ie);
    }

    // Deploying also runs serviceResource.init inside createServlet, so the returned resource is
    // already wired to its filters.
    URI ret = deployWebApp(servType, simpleName, serviceResource);
    if (logger.isLoggable(Level.INFO)) {
      String msg = "Successfully deployed REST web service servlet for service '/%s/%s', interface '%s' using web service class '%s'. The service URI is '%s'.";
      msg = String.format(msg, servType, simpleName, servIface.getName(), wsImplName, ret);
      logger.info(msg);
    }

    return Pair.pair(ret, serviceResource);
  }

  @Override
  protected void export(URI serviceUri, Class<? extends ADEPT2Service> serviceInterface, ADEPT2Service service,
      ServiceResource serviceResource) throws AbortServiceException {
    // A method reference rather than a mapper, so the resource obtains the shared mapper only when
    // it asks for it.
    serviceResource.exportService(service, sfSupplier, serviceUris, webAppBaseUrl, serviceAccess, this::getObjectMapper);
  }

  @Override
  protected void unregisterService(ServiceResource serviceResource) {
    serviceResource.unregisterService();
  }

  protected URI deployWebApp(String serviceType, String simpleServiceName, ServiceResource serviceResource)
      throws AbortServiceException {
    String serviceName = serviceAccess.getHierarchicalInstanceName(serviceType, simpleServiceName);
    // Prefix and instance name are joined with no separator, so the prefix must carry any
    // separator it needs.
    String webAppContext = String.format("%s%s", webAppPrefix, serviceName);
    if (logger.isLoggable(Level.FINER)) {
      String msg = "About to deploy servlet for REST web service for service '/%s/%s' with the the ServiceResource '%s' ('%s').";
      msg = String.format(msg, serviceType, simpleServiceName, serviceResource, serviceResource.getClass().getName());
      logger.finer(msg);
    }
    Pair<HttpServlet, ResourceConfig> pair = createServlet(serviceResource);
    HttpServlet restServlet = pair.getFirst();
    DynamicServlet servlet = new DynamicServletWrapper(serviceName, restServlet);
    // Init parameters are built after the servlet because getInitParams adds properties to the
    // same ResourceConfig.
    Map<String, String> params = getInitParams(serviceResource.getClass().getName(), pair.getSecond());

    URL servUrl;
    try {
      servUrl = servletService.deployWebApp(webAppContext, null, servlet, params, null, "/*");
    } catch (ServletDeploymentException sde) {
      String msg = "Could not deploy the servlet for the rest communication service.";
      throw new AbortServiceException(msg, sde);
    }
    try {
      // Fails for URLs holding characters that are illegal in a URI, such as a space in the
      // instance name.
      return servUrl.toURI();
    } catch (URISyntaxException use) {
      String msg = "Transformation of the URL '%s' of the deployed web service servlet to a URI failed. This can be a problem of the servlet configuration or the service instance name.";
      msg = String.format(msg, servUrl);
      throw new AbortServiceException(msg, use);
    }
  }

  @SuppressWarnings("unchecked")
  protected Pair<HttpServlet, ResourceConfig> createServlet(ServiceResource serviceResource) {
    // Every service web app carries both OpenAPI resources next to the service resource instance.
    ResourceConfig rc = new ResourceConfig(OpenApiResource.class, AcceptHeaderOpenApiResource.class);
    rc.register(serviceResource);

    ResponseHandler respHandler = new ResponseHandlerFilter();
    // Request filters with lower priority values run first, so this priority puts the request
    // filter after other header decorators; response filters run in reverse order.
    rc.register(respHandler, Priorities.HEADER_DECORATOR);
    RequestHandler reqHandler = new RequestHandlerFilter();
    rc.register(reqHandler, Priorities.HEADER_DECORATOR + 100);
    // init must come before the next three registrations because the returned exception handler is
    // shared by both mappers and the exception logger.
    ExceptionHandler excpHandler = serviceResource.init(reqHandler, respHandler, srConf);
    rc.register(new ExceptionMapper(excpHandler), javax.ws.rs.ext.ExceptionMapper.class);
    rc.register(new ResponseErrorMapper(excpHandler), org.glassfish.jersey.server.spi.ResponseErrorMapper.class);
    rc.register(new ExceptionLogger(excpHandler, logService), ApplicationEventListener.class,
        RequestEventListener.class);

    Verbosity verb = null;
    // Traced: -1 registers no logging and leaves verb null; 0 logs HEADERS_ONLY; 500 logs
    // PAYLOAD_TEXT with at most 500 entity bytes, all at level FINE.
    if (0 <= logEntitySize) {
      verb = Verbosity.HEADERS_ONLY;
      if (0 < logEntitySize) {
        verb = Verbosity.PAYLOAD_TEXT;
      }
      rc.register(new LoggingFeature(logger, Level.FINE, verb, logEntitySize));
    }

    if (enableGzip) {
      // Gzip and deflate are then applied according to the client's Accept-Encoding header.
      EncodingFilter.enableFor(rc, GZipEncoder.class, DeflateEncoder.class);
    }
    // A null locale leaves bean validation unregistered; otherwise the locale is stored under the
    // property name ValidationLocale.
    if (null != validationLocale) {
      rc.register(new ValidationFeature());
      rc.register(ValidationConfigurationContextResolver.class);
      rc.property("ValidationLocale", validationLocale);
    }

    // write dates as ISO-8601 strings instead of timestamps and support the java.time types
    JacksonJaxbJsonProvider jjjp = new JacksonJaxbJsonProvider();
    jjjp.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    rc.register(jjjp);
    // The provider's own mapper is fetched so that the java.time module and the disabled timestamp
    // feature also apply to the mapper given to the two providers below; it is separate from
    // getObjectMapper's mapper.
    ObjectMapper om = jjjp.locateMapper(null, null);
    om.registerModule(new JavaTimeModule());

    rc.register(new StringProvider(om));
    rc.register(new ByteArrayProvider(om));

    // Disables WADL, answers errors with setStatus instead of sendError, sends response-processing
    // errors to the registered ResponseErrorMapper and includes validation errors in the response
    // entity.
    rc.property("jersey.config.server.wadl.disableWadl", Boolean.TRUE);
    rc.property("jersey.config.server.response.setStatusOverSendError", Boolean.TRUE);
    rc.property("jersey.config.server.exception.processResponseErrors", Boolean.TRUE);
    rc.property("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", Boolean.TRUE);

    if (logger.isLoggable(Level.FINER)) {
      String msg = "Created resource config for REST web service with ServiceResource '%s' ('%s'). Validation locale is '%s', logging is %s.";
      msg = String.format(msg, serviceResource, serviceResource.getClass().getName(), validationLocale,
          null == verb ? "disabled" : verb.name());
      logger.finer(msg);
    }
    // The config is also returned so that callers can still add properties to it.
    return new Pair<>(new ServletContainer(rc), rc);
  }

  protected Map<String, String> getInitParams(String wsImplName, ResourceConfig rc) {
    Map<String, String> params = new HashMap<>(4);
    params.put("openApi.configuration.prettyPrint", Boolean.TRUE.toString());
    params.put("openApi.configuration.resourceClasses", wsImplName);
    params.put("openApi.configuration.readerClass",
        "de.bellero.ilm.ws.rest.base.service.openapi.OpenApiReader");
    // A cache TTL of 0 together with pretty printing applies to the OpenAPI output of this one
    // resource class.
    params.put("openApi.configuration.cacheTTL", Long.toString(0));

    // the base URL of the Javadoc servlet is stored as property of the resource config rather than as
    // initialization parameter of the servlet
    String javadocServletUrl = javadocServUrl.toString();
    if (!javadocServletUrl.endsWith("/")) {
      javadocServletUrl = javadocServletUrl + "/";
    }
    // Empty per-thread holders, one pair per resource config.
    rc.property("OA_RequestedApiLevel", new ThreadLocal<Integer>());
    rc.property("OA_RequestedSorted", new ThreadLocal<Boolean>());
    rc.property("OA_JavadocServletBaseUrl", javadocServletUrl);
    params.put("openApi.configuration.filterClass",
        "de.bellero.ilm.ws.rest.base.service.openapi.OpenApiFilter");
    javadocServletUrl = javadocServletUrl.substring(0, javadocServletUrl.length() - 1);

    // These static maps are replaced on each call, so every export sees the values of the most
    // recently deployed service.
    OpenApiVariables.variousRepl = new HashMap<>(2);
    OpenApiVariables.variousRepl.put("{hostName}", servletService.getBaseURL().getHost());
    OpenApiVariables.variousRepl.put("{servletName}", webAppPrefix);

    OpenApiVariables.extDocRepl = new HashMap<>(1);
    OpenApiVariables.extDocRepl.put("{javadocServlet}", javadocServletUrl);

    Map<String, String> map = new HashMap<>(2);
    // Fills OpenAPI default-value placeholders from the resource configuration, one entry per
    // placeholder.
    map.put("{iteratorDefaultCount}", Integer.toString(srConf.getIteratorDefaultCount()));
    map.put("{iteratorDefaultAliveTime}", Long.toString(srConf.getIteratorAliveTimeExtension()));
    rc.property("OA_DefValueRepl", map);

    if (logger.isLoggable(Level.FINER)) {
      String msg = "Created servlet init parameter for OpenAPI for REST web service '%s'. Base URL of the Javadoc Servlet is '%s'.";
      msg = String.format(msg, wsImplName, javadocServletUrl);
      logger.finer(msg);
    }

    return params;
  }

  /**
   * Obtains the object mapper to use for serializing/deserializing REST objects.
   *
   * @return the object mapper
   */
  protected synchronized ObjectMapper getObjectMapper() {
    // Synchronization ensures that concurrent first calls create only one mapper; unlike the
    // provider mapper, no java.time module is registered here.
    if (null == objectMapper) {
      objectMapper = new ObjectMapper();

      objectMapper
          // never write dates as timestamps
          .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
          // never fail on unknown property
          .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
          // no auto closing of json sources
          .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
    }
    return objectMapper;
  }

}
