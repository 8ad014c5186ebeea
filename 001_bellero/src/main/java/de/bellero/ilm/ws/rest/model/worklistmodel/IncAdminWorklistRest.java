package de.bellero.ilm.ws.rest.model.worklistmodel;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.ilm.model.worklistmodel.IncAdminWorklistData;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

/**
 * REST sub-resource paging the worklists as the worklist manager administers them: the rest of a worklist handed out with its first page is fetched under its ID
 * until it is dropped (each fetch keeps it alive). An ID that is not (or no longer) known answers 400, or 404 when
 * dropping.
 */
@Resource("IncAdminWorklist")
public class IncAdminWorklistRest extends AbstractIncPagingRest<IncWorklistsWebService<AdministrativeWorklistItem, de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem, de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData, IncAdminWorklistData>> {

	/** Creates the sub-resource on the web service, with the root resource's handlers. */
	public IncAdminWorklistRest(IncWorklistsWebService<AdministrativeWorklistItem, de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem, de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData, IncAdminWorklistData> service, RequestHandler reqHandler, ResponseHandler respHandler, ExceptionHandler excpHandler,
			ServiceResourceConfig srConf, Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
		super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
	}

	/**
	 * @return the next page, or the page from <code>start</code> on
	 */
	@GET
	@Path("/{incWlId}/next")
	@Operation(operationId = "incAdminWlGetNext")
	@OperationResponses({ @OperationResponse(statusCode = 400, value = IllegalArgumentException.class),
			@OperationResponse(statusCode = 410, value = IllegalStateException.class) })
	@Valid
	public IncAdminWorklistData getNext(@NotNull @PathParam("incWlId") UUID id,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count, @PositiveOrZero @QueryParam("start") Integer start) {
		return page(count, c -> getWebService().getNext(id, c, start));
	}

	/**
	 * @return the page before the page handed out last, nothing if there is none
	 */
	@GET
	@Path("/{incWlId}/previous")
	@Operation(operationId = "incAdminWlGetPrevious")
	@OperationResponses({ @OperationResponse(statusCode = 400, value = IllegalArgumentException.class),
			@OperationResponse(statusCode = 410, value = IllegalStateException.class) })
	@Valid
	public IncAdminWorklistData getPrevious(@NotNull @PathParam("incWlId") UUID id,
			@Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count) {
		return page(count, c -> getWebService().getPrevious(id, c));
	}

	/**
	 * Drops the worklist.
	 */
	@DELETE
	@Path("/{incWlId}")
	@Operation(operationId = "incAdminWlDrop")
	@OperationResponse(statusCode = 404, value = IllegalArgumentException.class)
	public void drop(@NotNull @PathParam("incWlId") UUID id) {
		dropPaged(() -> getWebService().drop(id));
	}
}
