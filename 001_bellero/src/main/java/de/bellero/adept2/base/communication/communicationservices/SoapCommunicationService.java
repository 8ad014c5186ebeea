/*
 * Supplies the SOAP flavour of the web service export. It declares no properties of its own and
 * only overrides the defaults for the servlet name prefix and the class directory.
 * createServiceExport builds a SoapServiceExport from values inherited from the superclass. Unlike
 * the REST variant it builds no resource configuration and passes ITERATOR_ALIVE_TIME_EXTENSION
 * directly.
 */
package de.bellero.adept2.base.communication.communicationservices;

import de.bellero.adept2.base.communication.ADEPT2ServiceExport;
import de.bellero.adept2.base.communication.soap.SoapServiceExport;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.servletcontainer.ServletService;

import java.net.URL;

import org.apache.commons.configuration2.Configuration;

/**
 * The SoapCommunicationService provides a ADEPT2 service for SOAP-web services.
 */
@ConfigurationDescription(properties = {
    @Property(name = "ServletNamePrefix",
        defaultValue = "BelleRoSOAP",
        description = "The prefix for the name of the web service servlets. This name is part of the URLs of the web services that are exported by the communication service."),

    @Property(name = "WSDirectoryName",
        defaultValue = "de/bellero/ilm/ws/soap/",
        description = "The name of the directory that houses the SOAP web service classes. This directory is relative "
            + "to the root of the resource of the AbstractWebServiceCommunicationService-class. Assume this class to be "
            + "in a Jar-file then the default value of this configuration property represents the directory "
            + "\"de/bellero/ilm/ws/soap/\" in this Jar-file. It needs to end with a \"/\".")
})
public class SoapCommunicationService extends AbstractWebServiceCommunicationService {

  // All configuration reading is left to the superclass; the annotation here only changes default
  // values.
  public SoapCommunicationService(Configuration configuration, Registry registryWrapper) throws ConfigurationException {
    super(configuration, registryWrapper);
  }

  @Override
  protected ADEPT2ServiceExport createServiceExport(ServletService servletService,
      URL javadocBaseUrl,
      String wsClassPrefix) {
    // The method reference fetches the session factory when the export calls it, not when the
    // export is built. This override declares no checked exception, so building the SOAP export
    // cannot raise AbortServiceException here.
    return new SoapServiceExport(this::getSessionFactory,
        getURIs(),
        registry,
        WEB_APP_NAME_PREFIX,
        servletService,
        javadocBaseUrl,
        wsClassPrefix,
        ITERATOR_ALIVE_TIME_EXTENSION,
        this);
  }


}
