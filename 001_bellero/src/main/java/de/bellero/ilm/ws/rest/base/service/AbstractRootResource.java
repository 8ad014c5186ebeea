package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResource;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceAccess;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;

import io.swagger.v3.oas.annotations.Operation;

import java.net.URI;
import java.net.URL;
import java.util.function.Supplier;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.Response;

/**
 * The base of the root resources through which services are exported over REST. The REST export creates a root
 * resource, initialises it with the handlers of its web application ({@link #init}) and hands it the service
 * ({@link #exportService}), for which the resource creates its web service ({@link #createWebService}) and its
 * sub-resources. A concrete root resource declares <code>@Path("/")</code> and its media types itself, since
 * class-level JAX-RS annotations are not inherited.
 *
 * @param <S>
 *            the type of the exported service
 * @param <W>
 *            the type of the web service
 */
public abstract class AbstractRootResource<S extends ADEPT2Service, W extends AbstractRootResourceWebService<S>> implements ServiceResource {

	private RequestHandler requestHandler;

	private ResponseHandler responseHandler;

	private ExceptionHandler exceptionHandler;

	private ServiceResourceConfig srConf;

	private Supplier<ObjectMapper> objectMapperSupplier;

	private volatile W webService;

	@Override
	public ExceptionHandler init(RequestHandler requestHandler, ResponseHandler responseHandler, ServiceResourceConfig srConf) {
		this.requestHandler = requestHandler;
		this.responseHandler = responseHandler;
		this.srConf = srConf;
		this.exceptionHandler = new ExceptionHandler(srConf);
		return exceptionHandler;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void exportService(ADEPT2Service service, Supplier<SessionFactory> sfSupplier, URI[] serviceUris, URL webAppBaseUrl,
			ServiceAccess serviceAccess, Supplier<ObjectMapper> objectMapperSupplier) throws AbortServiceException {
		this.objectMapperSupplier = objectMapperSupplier;
		ServiceMetaData smd = new ServiceMetaData(service, sfSupplier, serviceUris, webAppBaseUrl, serviceAccess, srConf);
		webService = createWebService((S) service, smd);
	}

	@Override
	public void unregisterService() {
		W ws = webService;
		webService = null;
		if (null != ws) {
			ws.shutdown();
		}
	}

	/**
	 * @return the version of the interface of the resource
	 */
	protected abstract String getVersion();

	/**
	 * Creates the web service for the exported service, and the sub-resources with it.
	 *
	 * @throws ServiceNotKnownException
	 *             if a service the web service needs is not known
	 */
	protected abstract W createWebService(S service, ServiceMetaData smd) throws ServiceNotKnownException;

	/**
	 * Gives the session the header data of the request make, i.e., the structures of the header data the operations
	 * with session take.
	 *
	 * @return the session
	 */
	@GET
	@Path("/header-data")
	@Operation(operationId = "header-data", description = "Gives the session that the header data (or cookies) of the request make: "
			+ Transformation.HEADER_SECURITY_TOKEN + " is the Base64 form of the gzipped serialised security token (token), "
			+ Transformation.HEADER_CALLER_URI + " the comma-separated URIs of the caller (callerUris), "
			+ Transformation.HEADER_ADD_ATTRIBUTES + " the additional attributes, URL-encoded like a form (attributes). "
			+ "x-AF-Accept-Version names the version of the interface the client expects.")
	@OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by missing or invalid header data.")
	public SessionToken getHeaderData() {
		try {
			return Transformation.fromRest(getRequestHandler());
		} catch (ParameterException pe) {
			throw getExceptionHandler().wrapExpectedException(adaptSessionTokenParam(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * @return the web service
	 * @throws ServiceUnavailableException
	 *             if no service is exported through the resource
	 */
	protected W getWebService() {
		W ret = webService;
		if (null == ret) {
			throw new ServiceUnavailableException("The service is not exported.");
		}
		return ret;
	}

	protected RequestHandler getRequestHandler() {
		return requestHandler;
	}

	protected ResponseHandler getResponseHandler() {
		return responseHandler;
	}

	protected ExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}

	protected ServiceResourceConfig getServiceResourceConfig() {
		return srConf;
	}

	/**
	 * @return the object mapper for the entities the resource writes itself
	 */
	protected ObjectMapper getObjectMapper() {
		return objectMapperSupplier.get();
	}

	/**
	 * Makes an exception about the security token of the session name the header data the token came from.
	 *
	 * @return the exception
	 */
	protected Exception adaptSessionTokenParam(Exception e) {
		if (e instanceof ParameterException
				&& AbstractSubResourceWebService.SECURITY_TOKEN_PARAMETER.equals(((ParameterException) e).name)) {
			((ParameterException) e).name = Transformation.HEADER_SECURITY_TOKEN;
			((ParameterException) e).location = "header";
		}
		return e;
	}
}
