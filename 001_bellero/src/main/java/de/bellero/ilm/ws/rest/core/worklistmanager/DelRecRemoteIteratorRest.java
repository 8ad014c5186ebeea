package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.rest.base.sessionmanagement.QaRemoteIteratorRest;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * REST implementation of the QA remote iterator {@code DelRecRemoteIterator}.
 */
@Resource("DelRecRemoteIterator")
public class DelRecRemoteIteratorRest extends QaRemoteIteratorRest {

	/**
	 * Creates a new instance of this REST layer.
	 * 
	 * @param remoteIterator	The delegate service.
	 * @param requestHandler	The used request handler extracting information from the current request.
	 * @param responseHandler	The used response handler setting headers of the current response.
	 * @param exceptionHandler	The used (REST-specific) exception handler.
	 * @param srConf			The call-back interface to the service resource configuration.
	 * @param objectMapper		Supplies an object builder for conversions between Java and JSON objects.
	 * @param adaptHeaderDataEx	Adapts exceptions concerning erroneous session data.
	 */
	public DelRecRemoteIteratorRest(QaRemoteIteratorWebService remoteIterator, RequestHandler requestHandler,
			ResponseHandler responseHandler, ExceptionHandler exceptionHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> adaptHeaderDataEx) {
		// All behaviour lives in the superclass. This class only binds the iterator to the
		// DelRecRemoteIterator resource name and to its own operationIds.
		super(remoteIterator, requestHandler, responseHandler, exceptionHandler, srConf, objectMapper, adaptHeaderDataEx);
	}

	/** 
	 * {@inheritDoc} 
	 * <br>
	 * Additionally, the number of elements in this page can be limited by the given {@code count} query parameter.
	 */
	@GET
	@Path("/{iteratorId}/next")
	@Override
	@Operation(operationId = "delRecGetNext")
	public QaRemoteIteratorData getNext(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}")
			@QueryParam("count") Integer count,
			@QueryParam("start") Integer remoteStartIndex) {
		// This override exists for the paths and an operationId that is unique, as OpenAPI
		// requires across all operations. start has no default, so JAX-RS passes null when the
		// query parameter is omitted, and the superclass receives it unchanged.
		return super.getNext(iteratorId, count, remoteStartIndex);
	}

	/** {@inheritDoc} */
	@GET
	@Path("/{iteratorId}/previous")
	@Override
	@Operation(operationId = "delRecGetPrevious")
	public QaRemoteIteratorData getPrevious(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}")
			@QueryParam("count") Integer count) {
		// Paging backwards takes only the page size, with no start index.
		return super.getPrevious(iteratorId, count);
	}

	/** {@inheritDoc} */
	@POST
	@Path("/{iteratorId}/remaining-alive-time")
	@Override
	@Operation(operationId = "delRecKeepAlive")
	public Long keepAlive(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultAliveTime}") Long aliveTime) {
		// aliveTime carries no parameter annotation, so JAX-RS reads it from the request body. The
		// @Default placeholder names the configured alive time for an absent value.
		return super.keepAlive(iteratorId, aliveTime);
	}

	/** {@inheritDoc} */
	@DELETE
	@Path("/{iteratorId}")
	@Override
	@Operation(operationId = "delRecDrop")
	public void drop(
			@PathParam("iteratorId") UUID iteratorId) {
		// Dropping is a DELETE on the iterator resource itself. The operationId differs from that
		// of the other iterator resources.
		super.drop(iteratorId);
	}
}
