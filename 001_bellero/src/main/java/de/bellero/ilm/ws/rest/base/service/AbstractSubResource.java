package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * The base of the sub-resources a root resource hands out for parts of its service: they share the root's handlers
 * and its adaptation of exceptions about header data.
 *
 * @param <W>
 *            the type of the web service
 */
public abstract class AbstractSubResource<W> {

	private final W webService;

	private final RequestHandler requestHandler;

	private final ResponseHandler responseHandler;

	private final ExceptionHandler exceptionHandler;

	private final ServiceResourceConfig srConf;

	private final Supplier<ObjectMapper> objectMapper;

	private final UnaryOperator<Exception> headerDataExcpAdapter;

	/**
	 * @param webService
	 *            the web service of the part
	 * @param headerDataExcpAdapter
	 *            makes an exception about header data name the header data
	 */
	protected AbstractSubResource(W webService, RequestHandler requestHandler, ResponseHandler responseHandler,
			ExceptionHandler exceptionHandler, ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper,
			UnaryOperator<Exception> headerDataExcpAdapter) {
		this.webService = webService;
		this.requestHandler = requestHandler;
		this.responseHandler = responseHandler;
		this.exceptionHandler = exceptionHandler;
		this.srConf = srConf;
		this.objectMapper = objectMapper;
		this.headerDataExcpAdapter = headerDataExcpAdapter;
	}

	protected W getWebService() {
		return webService;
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

	protected ObjectMapper getObjectMapper() {
		return objectMapper.get();
	}

	/**
	 * @return the exception, adapted to name the header data it is about
	 */
	protected Exception adaptHeaderData(Exception e) {
		return headerDataExcpAdapter.apply(e);
	}
}
