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
 * REST implementation of the QA remote iterator {@code PossAbsRemoteIterator}.
 */
@Resource("PossAbsRemoteIterator")
public class PossAbsRemoteIteratorRest extends QaRemoteIteratorRest {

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
	public PossAbsRemoteIteratorRest(QaRemoteIteratorWebService remoteIterator, RequestHandler requestHandler,
			ResponseHandler responseHandler, ExceptionHandler exceptionHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> adaptHeaderDataEx) {
		// Everything is delegated. Only the PossAbsRemoteIterator resource name and the possAbs
		// operationIds set this class apart from the other iterator resources.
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
	@Operation(operationId = "possAbsGetNext")
	public QaRemoteIteratorData getNext(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}")
			@QueryParam("count") Integer count,
			@QueryParam("start") Integer start) {
		// The paths and operationId must stay unique across the generated API, since OpenAPI
		// requires distinct operationIds. An omitted start query parameter arrives here as null,
		// because it has no default.
		return super.getNext(iteratorId, count, start);
	}

	/** {@inheritDoc} */
	@GET
	@Path("/{iteratorId}/previous")
	@Override
	@Operation(operationId = "possAbsGetPrevious")
	public QaRemoteIteratorData getPrevious(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultCount}")
			@QueryParam("count") Integer count) {
		// Backward paging is limited by count only; there is no start index.
		return super.getPrevious(iteratorId, count);
	}

	/** {@inheritDoc} */
	@POST
	@Path("/{iteratorId}/remaining-alive-time")
	@Override
	@Operation(operationId = "possAbsKeepAlive")
	public Long keepAlive(
			@PathParam("iteratorId") UUID iteratorId,
			@Default("{iteratorDefaultAliveTime}") Long aliveTime) {
		// The unannotated aliveTime is taken from the request body by JAX-RS. Its @Default
		// placeholder refers to the configured default alive time.
		return super.keepAlive(iteratorId, aliveTime);
	}

	/** {@inheritDoc} */
	@DELETE
	@Path("/{iteratorId}")
	@Override
	@Operation(operationId = "possAbsDrop")
	public void drop(
			@PathParam("iteratorId") UUID iteratorId) {
		// This is a DELETE on the iterator path itself, passed on to the superclass as is.
		super.drop(iteratorId);
	}
}
