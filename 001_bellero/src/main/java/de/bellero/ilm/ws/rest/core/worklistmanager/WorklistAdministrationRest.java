package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.core.worklistmanager.ReconnectionFailedException;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.ilm.model.worklistmodel.IncWorklistData;
import de.bellero.ilm.model.worklistmodel.PredefinedFilter;
import de.bellero.ilm.model.worklistmodel.WorklistItem;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.worklistmanager.WorklistAdministrationWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.worklistmodel.ActivityAgent;
import de.bellero.ilm.ws.rest.model.worklistmodel.IncAdminWorklistRest;
import de.bellero.ilm.ws.rest.model.worklistmodel.InitialIncAdminWorklistData;
import de.bellero.ilm.ws.rest.model.worklistmodel.WorklistsContaining;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * REST implementation of the worklist administration service of the ILM component.
 */
@Resource("WorklistAdministration")
@Consumes("application/json")
@Produces("application/json")
@ApiLevel(ApiLevel.Level.ADVANCED)
public class WorklistAdministrationRest extends AbstractSubResource<WorklistAdministrationWebService> {

	/**
	 * The delegate REST implementing the incremental worklist administrative service.
	 */
	protected final IncAdminWorklistRest iawr;

	/**
	 * Creates a new instance of this resource class.
	 *
	 * @param worklistAdmin		The delegate service.
	 * @param requestHandler	The (REST-specific) request handler using the current request and
	 * 							extracting header parameters from it.
	 * @param responseHandler	The (REST-specific) response handler adding header parameters to the response.
	 * @param exceptionHandler	The (REST-specific) exception handler.
	 * @param srConf			The call-back interface to the service resource configuration.
	 * @param objectMapper		Supplies an object builder for conversions between Java and JSON objects.
	 * @param adaptHeaderDataEx	Adapts the given exception for the case the header data could not be processed.
	 */
	public WorklistAdministrationRest(WorklistAdministrationWebService worklistAdmin, RequestHandler requestHandler,
			ResponseHandler responseHandler, ExceptionHandler exceptionHandler, ServiceResourceConfig srConf,
			Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> adaptHeaderDataEx) {
		super(worklistAdmin, requestHandler, responseHandler, exceptionHandler, srConf, objectMapper, adaptHeaderDataEx);
		// The sub-resource is created once and served for every request through
		// getIncrementalWorklists(). It must follow super(...) because it reads the delegate and
		// the handlers through base-class getters. The method references let it use this
		// resource's object mapper and header-data adaptation at call time.
		iawr = new IncAdminWorklistRest(getWebService().getIncWorklistWebService(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptHeaderData);
	}

	/**
	 * Returns the identifier of the global worklist associated with the given arguments.
	 * 
	 * @param actor		Information of the qualified agent.
	 * 
	 * @return The desired worklist identifier.
	 */
	@PUT
	@Path("/worklist-id")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	public UUID getWorklistId(
			@NotNull
			@Valid
			QualifiedAgent actor) {
		try {
			WorklistAdministrationWebService was = getWebService();

			// This Transformation is the session-management one, which builds session data from
			// the request headers. A ParameterException from deserialising those headers is
			// adapted and reported as 400.
			return was.getWorklistId(Transformation.fromRest(getRequestHandler()), actor);
		} catch (ParameterException pe) {
			// status code 400: invalid header data required for deserialising the session token
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Returns the worklist with the given identifier.
	 * 
	 * @param worklistId	The identifier of the desired worklist.
	 * @param pageSize 		The number of retrieved worklist items to be returned initially. 
	 * 						Defaults to {@link ServiceResourceConfig#getIteratorDefaultCount()}.
	 * @param filter		If passed, specifies which worklist items to be retrieved or omitted.
	 * 
	 * @return The desired worklist.
	 */
	@GET
	@Path("/IncrementalWorklist/worklist/{worklistId}")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	@Valid
	public InitialIncAdminWorklistData getInternalWorklist(
			@NotNull
			@PathParam("worklistId") UUID worklistId,
			@Positive
			@Default("{iteratorDefaultCount}")
			@QueryParam("count") Integer pageSize,
			@QueryParam("filter") PredefinedFilter filter) {

		// Bean Validation lets null pass @Positive. An omitted count that was not defaulted
		// therefore falls back to the configured iterator count here, so the service never
		// receives null.
		if (null == pageSize)
			pageSize = getServiceResourceConfig().getIteratorDefaultCount();

		try {
			WorklistAdministrationWebService was = getWebService();

			// The model Transformation is written out in full because the simple name is already
			// taken by the session-management import.
			return de.bellero.ilm.ws.rest.model.worklistmodel.Transformation.toRest(
					was.getInternalWorklistIncrementally(Transformation.fromRest(getRequestHandler()), worklistId, pageSize, filter));
		} catch (ParameterException pe) {
			// status code 400: invalid header data required for deserialising the session token
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Yields access to the incremental worklist administration service.
	 * 
	 * @return The desired service.
	 */
	@Path("/IncrementalWorklist")
	@NotNull
	public IncAdminWorklistRest getIncrementalWorklists() {
		// Having no HTTP method annotation makes this a JAX-RS sub-resource locator. Requests
		// below /IncrementalWorklist go to the returned instance. The exceptions are paths that
		// match a more specific method of this class, such as
		// /IncrementalWorklist/global-worklist, since JAX-RS prefers the template with more
		// literal characters.
		return iawr;
	}

	/**
	 * Returns the global worklist of the logged-in agent.
	 * 
	 * @param pageSize The number of retrieved worklist items to be returned initially. 
	 * 			Defaults to {@link ServiceResourceConfig#getIteratorDefaultCount()}.
	 * @param filter	If passed, specifies which worklist items to be retrieved or omitted.
	 * 
	 * @return The desired worklist.
	 */
	@GET
	@Path("/IncrementalWorklist/global-worklist")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	@Valid
	public InitialIncAdminWorklistData getGlobalWorklist(
			@Positive
			@Default("{iteratorDefaultCount}")
			@QueryParam("count") Integer pageSize,
			@QueryParam("filter") PredefinedFilter filter) {

		// The same null fallback applies as in getInternalWorklist, because @Positive does not
		// reject a missing count.
		if (null == pageSize)
			pageSize = getServiceResourceConfig().getIteratorDefaultCount();

		try {
			WorklistAdministrationWebService was = getWebService();

			// No worklist identifier is passed; the session from the request headers decides whose
			// global worklist is returned.
			return de.bellero.ilm.ws.rest.model.worklistmodel.Transformation.toRest(
					was.getGlobalWorklistIncrementally(Transformation.fromRest(this.getRequestHandler()), pageSize, filter));
		} catch (ParameterException pe) {
			// status code 400: invalid header data required for deserialising the session token
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * For a given activity, this method returns all worklists containing the activity.
	 * 
	 * @param activityId		The identifier of the desired activity.
	 * 
	 * @return The worklists containing the activity.
	 */
	@POST
	@Path("/containing-worklists")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	@NotNull
	public List<@Valid WorklistsContaining> getWorklistsContaining(
			@NotNull
			@Valid
			EbpInstanceReference activityId) {

		try {
			WorklistAdministrationWebService was = getWebService();

			// Each entry of the service result is turned into a REST WorklistsContaining by the
			// model Transformation. The response is declared non-null.
			return CollectionTools.transformMapToList(
					was.getWorklistsContaining(Transformation.fromRest(this.getRequestHandler()), activityId),
					de.bellero.ilm.ws.rest.model.worklistmodel.Transformation::toRest);
		} catch (ParameterException pe) {
			// status code 400: invalid header data required for deserialising the session token
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Tests whether an activity is on a worklist of the specified agent.
	 * 
	 * @param activityAgent	The activity to test and the agent.
	 * 
	 * @return Whether the activity is on a worklist of the specified agent.
	 */
	@POST
	@Path("/on-worklist")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	@NotNull
	public Boolean isOnWorklist(
			@NotNull
			@Valid
			ActivityAgent activityAgent) {
		try {
			WorklistAdministrationWebService was = getWebService();

			// @Valid has already checked the constraints of activityAgent. Activity and agent are
			// passed on as separate arguments.
			return was.isOnWorklist(Transformation.fromRest(this.getRequestHandler()), activityAgent.activity, activityAgent.agent);
		} catch (ParameterException pe) {
			// status code 400: invalid header data required for deserialising the session token
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Returns the worklist item corresponding to the given activity instance. 
	 * 
	 * @param activityId	The activity instance.
	 * 
	 * @return The desired worklist item.
	 */
	@PUT
	@Path("/worklist-item")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	@Valid
	public AdministrativeWorklistItem getWorklistItem(
			@NotNull
			@Valid
			EbpInstanceReference activityId) {

		try {
			WorklistAdministrationWebService was = getWebService();

			return was.getWorklistItem(Transformation.fromRest(this.getRequestHandler()), activityId);
		} catch (ParameterException pe) {
			// status code 400: invalid header data required for deserialising the session token
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Forces a re-computation of the activity agent assignments of the worklist items 
	 * with the given staff assignment rule.
	 * 
	 * @param staffAssignmentRule	Specifies the staff assignment rule whose assignments 
	 * 			will be recalculated.
	 */
	@PUT
	@Path("/redistribution/sar")
	@SessionHeader
	@Consumes("application/x-www-form-urlencoded")
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	public void redistributeItemsSar(
			@NotNull
			@FormParam("staffAssignmentRule") String staffAssignmentRule) {

		try {
			WorklistAdministrationWebService was = getWebService();

			// This calls the String overload of redistributeItems. The form field is @NotNull, so
			// an absent field fails validation before the service is called.
			was.redistributeItems(Transformation.fromRest(this.getRequestHandler()), staffAssignmentRule);
		} catch (ParameterException pe) {
			// status code 400: invalid header data required for deserialising the session token
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * This method behaves like {@link WorklistAdministrationRest#redistributeItemsSar} except for 
	 * that it uses all staff assignment rules matching the given regular expression for re-calculations. 
	 * 
	 * @param regularExpression	The regular expression to refer staff assignment rules whose 
	 * 		assignments will be recalculated.
	 */
	@PUT
	@Path("/redistribution/regexp")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@Consumes("application/x-www-form-urlencoded")
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	public void redistributeItemsRegExp(
			@NotNull
			@FormParam("regularExpression") String regularExpression) {

		try {
			WorklistAdministrationWebService was = getWebService();

			// This is only exposed at the EXPERT API level. The expression is passed on as
			// received.
			was.redistributeItemsRegExp(Transformation.fromRest(getRequestHandler()), regularExpression);
		} catch (ParameterException pe) {
			// status code 400: invalid header data required for deserialising the session token
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Recalculates activity agent assignments of all given work item identifiers.
	 * 
	 * @param itemIds	The set of items to be redistributed.
	 */
	@PUT
	@Path("/redistribution/items")
	@SessionHeader
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	public void redistributeItems(
			@NotNull Set<UUID> itemIds) {

		try {
			WorklistAdministrationWebService was = getWebService();
			// This calls the Set overload of redistributeItems. Because the body is deserialised
			// into a Set, a repeated identifier is collapsed before the service sees it.
			was.redistributeItems(Transformation.fromRest(getRequestHandler()), itemIds);
		} catch (ParameterException pe) {
			// status code 400: invalid header data required for deserialising the session token
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Removes the internal worklist with the given {@code worklistId}.
	 * 
	 * @param worklistId	Identifies the worklist to be removed.
	 * 
	 * @return Indicates whether the worklist has been removed.
	 */
	@DELETE
	@Path("/{worklistId}")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.EXPERT)
	@OperationResponse(statusCode = 400, value = ParameterException.class,
			description = "Caused by invalid header data for deserialising session token.")
	@NotNull
	public Boolean removeInternalWorklist(
			@NotNull
			@PathParam("worklistId") UUID worklistId) {
		try {
			WorklistAdministrationWebService was = getWebService();
			// A false result is still an ordinary successful answer, not an error status.
			return was.removeInternalWorklist(Transformation.fromRest(getRequestHandler()), worklistId);
		} catch (ParameterException pe) {
			// As in the other methods, invalid session header data becomes 400.
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Reconnects to the execution manager.
	 */
	@PUT
	@Path("/executionmanager-reconnect")
	@SessionHeader
	@ApiLevel(ApiLevel.Level.FULL)
	@OperationResponses({
		// These declared responses document the two status codes mapped by the catches below and
		// must stay in step with them.
		@OperationResponse(statusCode = 400, value = ParameterException.class,
				description = "Caused by invalid header data for deserialising session token."),
		@OperationResponse(statusCode = 500, value = ReconnectionFailedException.class)
	})
	public void reconnectToExecutionManager() {

		try {
			WorklistAdministrationWebService was = getWebService();
			// Header problems map to 400 and a failed reconnection to 500. The two exception types
			// are caught separately so that each keeps its own status.
			was.reconnectToExecutionManager(Transformation.fromRest(getRequestHandler()));
		} catch (ParameterException pe) {
			throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Response.Status.BAD_REQUEST);
		} catch (ReconnectionFailedException rfe) {
			// status code 500: reconnection failed
			throw getExceptionHandler().wrapExpectedException(rfe, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	// These methods do nothing; they only reference their parameter types so that these 
	// types become part of the REST model.
	/**
	 * Only references {@link WorklistItem}.
	 * 
	 * @param d Parameter.
	 */
	@POST
	@Path("/wi/model-types")
	public void addWorklistItemToModel(WorklistItem d) {
	}

	/**
	 * Only references {@link IncWorklistData}.
	 * 
	 * @param d Parameter.
	 */
	@POST
	@Path("/iwd/model-types")
	public void addIncWorklistDataToModel(IncWorklistData d) {
	}
}
