package de.bellero.adept2.base.communication.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

/**
 * The JAX-RS root resource through which a service is exported over REST. The REST export creates it with its
 * no-argument constructor, deploys it in a web application of its own and hands it the service.
 */
public interface ServiceResource
{
	/**
	 * Called once before the web application is deployed.
	 *
	 * @param requestHandler
	 *            gives the data of the request being handled
	 * @param responseHandler
	 *            takes settings of the response being made
	 * @param srConf
	 *            the settings of the REST communication service
	 * @return the exception handler of the resource, which maps and logs the exceptions of its web application
	 */
	ExceptionHandler init( RequestHandler requestHandler, ResponseHandler responseHandler, ServiceResourceConfig srConf );

	/**
	 * Hands the exported service to the resource.
	 *
	 * @param service
	 *            the exported service
	 * @param sfSupplier
	 *            gives the session factory of the communication service
	 * @param serviceUris
	 *            the URIs of the communication service
	 * @param webAppBaseUrl
	 *            the base URL of the web applications of the communication service
	 * @param serviceAccess
	 *            access to the services of the registry
	 * @param objectMapperSupplier
	 *            gives the object mapper for the entities the resource writes itself
	 * @throws AbortServiceException
	 *             if the service cannot be exported through the resource
	 */
	void exportService( ADEPT2Service service, Supplier<SessionFactory> sfSupplier, URI[] serviceUris, URL webAppBaseUrl,
			ServiceAccess serviceAccess, Supplier<ObjectMapper> objectMapperSupplier ) throws AbortServiceException;

	/**
	 * Called when the service is no longer exported.
	 */
	void unregisterService();
}
