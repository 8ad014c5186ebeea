/*
 * Configures and builds the REST flavour of the web service export. The constructor reads the
 * REST-specific properties declared in the annotation once and folds them into final fields and a
 * ServiceResourceConfig. createServiceExport later hands these, together with values inherited
 * from the superclass, to a new RestServiceExport. The configuration is read only at construction,
 * so later changes to it do not reach exports created afterwards. After construction, whether
 * validation is on is recorded only by whether VALIDATION_LOCALE is null.
 */
package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.rest.RestServiceExport;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.ServletService;

import java.net.URL;
import java.util.Locale;

import org.apache.commons.configuration2.Configuration;

/**
 * The RestCommunicationService provides a ADEPT2 service for REST-web services.
 */
@ConfigurationDescription(properties = {
    @Property(name = "ServletNamePrefix",
        defaultValue = "BelleRoREST",
        description = "The prefix for the name of the web service servlets. This name is part of the URLs of the web services that are exported by the communication service."),

    @Property(name = "WSDirectoryName",
        defaultValue = "de/bellero/ilm/ws/rest/",
        description = "The name of the directory that houses the SOAP web service classes. This directory is relative "
            + "to the root of the resource of the AbstractWebServiceCommunicationService-class. Assume this class to be "
            + "in a Jar-file then the default value of this configuration property represents the directory "
            + "\"de/bellero/ilm/ws/rest\" in this Jar-file. It needs to end with a \"/\"."),

    @Property(name = RestCommunicationService.CONF_LOG_ENTITY_SIZE,
        type = Property.Type.INT,
        defaultValue = "-1",
        description = "Whether to log requests and responses of the web service servlet. -1 disables logging, 0 logs the headers and a positive integer "
            + "specifices the amount (in bytes) of the entity payload which to log. Log level will be FINE so configure the logger of this communication service appropriately."),

    @Property(name = RestCommunicationService.CONF_ENABLE_GZIP,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Whether to enable Gzip compression and uncompression for responses and requests if the client uses and accepts it. "
            + "Note that compression will lead to logging of compressed payload."),

    @Property(name = RestCommunicationService.CONF_VALIDATE,
        type = Property.Type.BOOLEAN,
        defaultValue = "false",
        description = "Whether to validate the beans retrieved from the requests."),

    @Property(name = RestCommunicationService.CONF_VALIDATION_LOCALE,
        defaultValue = "en",
        description = "The locale which to use for the validation messages. Use the usual syntax of java.util.Locale#toLanguageTag "
            + "e. g. \"en-US-x-lvariant-WIN\"."),

    @Property(name = RestCommunicationService.CONF_SUPRESS_SERVER_STACK,
        type = Property.Type.BOOLEAN,
        defaultValue = "true",
        description = "This property determines whether to suppress the stacks from exceptions occurring on the server side. "
            + "The stacks will always be logged (in case the logger has the right log level)."),

    @Property(name = RestCommunicationService.CONF_ITERATOR_DEFAULT_COUNT,
        type = Property.Type.INT,
        defaultValue = "50",
        description = "The amount of elements contained in an iteration of an iterator (or other incremental data) "
            + "in case no amount (count) is specified when retrieving data."),

    @Property(name = RestCommunicationService.CONF_SSE_RECONNECT_DELAY,
    type = Property.Type.LONG,
    defaultValue = "-1",
    description = "The delay in milliseconds SSE connections should reconnect (see"
        + "javax.ws.rs.sse.OutboundSseEvent.Builder#reconnectDelay(long)). "
        + "A negative value disables this feature."),
})
public class RestCommunicationService extends AbstractWebServiceCommunicationService {

  // These names serve both as keys for the Configuration getters and as annotation attribute
  // values, so they must stay compile-time constants; the two inherited property names are written
  // as literals in the annotation instead.
  protected static final String               CONF_LOG_ENTITY_SIZE            = "LogEntitySize";
  protected static final String               CONF_ENABLE_GZIP                = "EnableGzip";
  protected static final String               CONF_VALIDATE                   = "Validate";
  protected static final String               CONF_VALIDATION_LOCALE          = "ValidationLocale";
  protected static final String               CONF_SUPRESS_SERVER_STACK       = "SuppressServerStack";
  protected static final String               CONF_ITERATOR_DEFAULT_COUNT     = "IteratorDefaultCount";
  protected static final String               CONF_SSE_RECONNECT_DELAY        = "SseReconnectDelay";

  // Captured once in the constructor and forwarded unchanged to every export built by
  // createServiceExport.
  protected final int                         LOG_ENTITY_SIZE;
  protected final boolean                     ENABLE_GZIP;
  // Null whenever Validate is false; no other field keeps that switch after construction.
  protected final Locale                      VALIDATION_LOCALE;

  // Built once, so every RestServiceExport created by this service receives the same instance.
  protected final ServiceResourceConfig       srConf;

  public RestCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
    super(configuration, registryWrapper);

    // The primitive getters of commons-configuration throw for an absent key or an unconvertible
    // value, so a bad LogEntitySize or EnableGzip makes construction fail.
    LOG_ENTITY_SIZE = configuration.getInt(CONF_LOG_ENTITY_SIZE);
    ENABLE_GZIP = configuration.getBoolean(CONF_ENABLE_GZIP);

    // ValidationLocale is read only when validation is on, so a malformed value goes unnoticed
    // while Validate is false. Locale.forLanguageTag does not throw: "en-US" yields English/United
    // States, and an ill-formed subtag is dropped together with all subtags after it.
    if (configuration.getBoolean(CONF_VALIDATE)) {
      VALIDATION_LOCALE = Locale.forLanguageTag(configuration.getString(CONF_VALIDATION_LOCALE));
    } else {
      VALIDATION_LOCALE = null;
    }

    // ITERATOR_ALIVE_TIME_EXTENSION is inherited and read here after super(...) has returned; the
    // SSE delay is read as a long, matching its declared LONG type, and this service is passed as
    // the last argument.
    srConf = new ServiceResourceConfig(configuration.getBoolean(CONF_SUPRESS_SERVER_STACK),
        configuration.getInt(CONF_ITERATOR_DEFAULT_COUNT),
        ITERATOR_ALIVE_TIME_EXTENSION,
        configuration.getLong(CONF_SSE_RECONNECT_DELAY),
        this);
  }

  // Receives the servlet container, javadoc base URL and class prefix; every other argument comes
  // from fields fixed in the constructor or inherited from the superclass.
  @Override
  protected ADEPT2ServiceExport createServiceExport(ServletService servletService,
      URL javadocBaseUrl,
      String wsClassPrefix) throws AbortServiceException {
    // this::getSessionFactory binds this instance now but calls getSessionFactory only when the
    // export invokes it, so the export sees whatever factory is current at that time rather than
    // one captured here.
    return new RestServiceExport(this::getSessionFactory,
        getURIs(),
        registry,
        WEB_APP_NAME_PREFIX,
        servletService,
        javadocBaseUrl,
        wsClassPrefix,
        LOG_ENTITY_SIZE,
        ENABLE_GZIP,
        VALIDATION_LOCALE,
        srConf,
        this);
  }

}
