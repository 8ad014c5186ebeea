package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.base.communication.rest.ServiceResourceConfig;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.ApiLevel.Level;
import de.bellero.adept2.model.communication.webservice.Default;
import de.bellero.adept2.model.communication.webservice.OperationResponse;
import de.bellero.adept2.model.communication.webservice.OperationResponses;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.model.communication.webservice.SessionHeader;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.worklistmodel.AbsenceInformation;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.PredefinedFilter;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.core.worklistmanager.WorklistUpdateManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractSubResource;
import de.bellero.ilm.ws.rest.base.service.openapi.Callback;
import de.bellero.ilm.ws.rest.base.sessionmanagement.Transformation;
import de.bellero.ilm.ws.rest.model.worklistmodel.AbsenceData;
import de.bellero.ilm.ws.rest.model.worklistmodel.ClientWorklistCallbackData;
import de.bellero.ilm.ws.rest.model.worklistmodel.ClientWorklistRestCallbackData;
import de.bellero.ilm.ws.rest.model.worklistmodel.ClientWorklistSseCallbackData;
import de.bellero.ilm.ws.rest.model.worklistmodel.IncClientWorklistRest;
import de.bellero.ilm.ws.rest.model.worklistmodel.IncWorklistUpdateRest;
import de.bellero.ilm.ws.rest.model.worklistmodel.InitialIncClientWorklistData;
import de.bellero.ilm.ws.rest.model.worklistmodel.MailNotificationData;
import de.bellero.ilm.ws.rest.model.worklistmodel.WorklistUpdateConfiguration;

import io.swagger.v3.oas.annotations.Operation;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

/**
 * REST representation of {@link WorklistUpdateManagerWebService}.
 */
@Resource("WorklistUpdateManager")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class WorklistUpdateManagerRest extends AbstractSubResource<WorklistUpdateManagerWebService> {

  /**
   * The name for the SSE event contained in a {@link OutboundEvent} when pushing a {@link WorklistUpdate} to the client side.
   */
  public static final String SSE_NAME_WORKLIST_UPDATE = "client-worklist-update";

  /**
   * The name for the SSE event contained in a {@link OutboundEvent} when pushing a {@link WorklistUpdateNotification} to the client side.
   */
  public static final String SSE_NAME_WORKLIST_UPDATE_NOTIFICATION = "client-worklist-update-notification";


  /**
   * Sub-resource representing {@link IncWorklistWebService} - the API for incremental client worklists.
   * This field is initialised at construction of {@link WorklistUpdateManagerRest}.
   */
  protected final IncClientWorklistRest icwr = new IncClientWorklistRest(getWebService().getIncWorklistWebService(),
      getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
      this::adaptHeaderData);

  /**
   * Sub-resource representing {@link IncWorklistUpdateWebService} - the API for incremental worklist updates.
   * This field is initialised at construction of {@link WorklistUpdateManagerRest}.
   */
  protected final IncWorklistUpdateRest iwur = new IncWorklistUpdateRest(getWebService().getIncWorklistUpdateWebService(),
      getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
      this::adaptHeaderData);

  /**
   * Sub-resource for dealing with all possible absentees.
   */
  protected final PossAbsRemoteIteratorRest qarir = new PossAbsRemoteIteratorRest(getWebService().getQaRemoteIteratorWebService(),
      getRequestHandler(), getResponseHandler(), getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper,
      this::adaptHeaderData);

  /**
   * Creates the REST resource delegating to the given web service.
   * 
   * @param service The delegation target for the operations of this resource.
   * @param reqHandler The request handler, either extracting the session data from HTTP headers, or
   *          registering them on response.
   * @param respHandler The response handler to set metadata to HTTP response.
   * @param excpHandler The exception handler mapping from internal to REST representation for errors
   *          of all kinds.
   * @param srConf
   *          resource configuration for frequently needed, global values such as default counts for iterators
   * @param objectMapper
   *          supplies an object mapper; can be used for serialising/deserialising JSON objects
   * @param headerDataExcpAdapter
   *          a function applied to exceptions caused by header data related errors (e.g. when session data were not found/created), transforming them to
   *          a client-understandable exception
   */
  public WorklistUpdateManagerRest(WorklistUpdateManagerWebService service, RequestHandler reqHandler,
      ResponseHandler respHandler, ExceptionHandler excpHandler, ServiceResourceConfig srConf,
      Supplier<ObjectMapper> objectMapper, UnaryOperator<Exception> headerDataExcpAdapter) {
    // The sub-resource fields are initialised right after this call returns, and their
    // initialisers call getWebService() and the handler getters. They therefore rely on the super
    // constructor having stored the service and handlers already, so no field of this class may be
    // used by the superclass during its own construction.
    super(service, reqHandler, respHandler, excpHandler, srConf, objectMapper, headerDataExcpAdapter);
  }


  /**
   * Pull-based creation of local {@link IncClientWorklist} for a worklist.
   * The initial list of {@link ClientWorklistItem ClientWorklistItems} will be wrapped in the given <code>cwCount</code> per message accessible by paging on
   * the client.
   * 
   * @param worklistId
   *          the worklist to be pulled
   * @param cwCount
   *          the number of {@link ClientWorklistItem ClientWorklistItems} to be delivered per page on the client
   * @param wuConf
   *          the update configuration, asking how dense the client wants to be informed and whether full items or just notifications shall be provided
   * @return initial list of {@link ClientWorklistItem ClientWorklistItems} wrapped in a {@link InitialIncClientWorklistData} instance
   */
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @SessionHeader
  @Path("/IncrementalWorklist/client-worklist/{worklistId}")
  @POST
  @Valid
  public InitialIncClientWorklistData createClientWorklist(@NotNull @PathParam("worklistId") UUID worklistId,
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer cwCount, @Valid WorklistUpdateConfiguration wuConf) {
    // The count query parameter may be absent, and then it arrives as null. @Positive accepts
    // null, so the configured iterator default is used in its place. A supplied value of zero or
    // less is rejected by validation before this point.
    if (null == cwCount) {
      cwCount = getServiceResourceConfig().getIteratorDefaultCount();
    }
    try {
      // Two different Transformation classes are used. The imported one reads the session data
      // from the request headers, and the fully qualified one converts worklist model objects
      // between REST and internal form. The session is read before the web service is called, so
      // header errors surface as ParameterException.
      return de.bellero.ilm.ws.rest.model.worklistmodel.Transformation.toRest(getWebService().createClientWorklistIncrementally(
          Transformation.fromRest(getRequestHandler()), worklistId, cwCount,
          de.bellero.ilm.ws.rest.model.worklistmodel.Transformation.fromRest(wuConf)));
    } catch (ParameterException pe) {
      // Within this method a ParameterException stems from the header data (session token).
      // adaptHeaderData turns it into a client-understandable exception before it is wrapped as
      // 400. Exceptions of other types pass through unmapped.
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }

  /**
   * Logs on and creates a local {@link IncClientWorklist} pull-based.
   * The initial list of {@link ClientWorklistItem ClientWorklistItems} will be wrapped in the given <code>cwCount</code> per message accessible by paging on
   * the client.
   * 
   * @param cwCount
   *          the number of {@link ClientWorklistItem ClientWorklistItems} to be delivered per page on the client
   * @param wuConf
   *          the update configuration, asking how dense the client wants to be informed and whether full items or just notifications shall be provided
   * @return initial list of {@link ClientWorklistItem ClientWorklistItems} wrapped in a {@link InitialIncClientWorklistData} instance
   */
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @SessionHeader
  @Path("/IncrementalWorklist/client-worklist-logon")
  @POST
  @Valid
  public InitialIncClientWorklistData logonAndCreateClientWorklist(
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer cwCount, @Valid WorklistUpdateConfiguration wuConf) {
    // An absent count falls back to the configured iterator default, the same as for
    // createClientWorklist.
    if (null == cwCount) {
      cwCount = getServiceResourceConfig().getIteratorDefaultCount();
    }
    try {
      // Unlike createClientWorklist, no worklist id is taken. Logon happens as part of this call,
      // using the session data from the headers.
      return de.bellero.ilm.ws.rest.model.worklistmodel.Transformation.toRest(
          getWebService().logonAndCreateClientWorklistIncrementally(Transformation.fromRest(getRequestHandler()), cwCount,
              de.bellero.ilm.ws.rest.model.worklistmodel.Transformation.fromRest(wuConf)));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }


  /**
   * Provides all REST-endpoints for managing {@link IncClientWorklist}. 
   * See {@link IncClientWorklistRest} for further details.
   * 
   * @return {@link IncClientWorklistRest}
   */
  @Path("/IncrementalWorklist")
  @NotNull
  public IncClientWorklistRest getIncrementalWorklists() {
    // Every call returns the instance created together with this resource, so all requests routed
    // through this resource instance share it.
    return icwr;
  }


  ////////////////////////////////////// IncWorklistUpdate API	

  /**
   * Provides a pull-based alternative to registration for polling the changes in {@link UpdateableClientWorklist
   * UpdateableClientWorklists}.
   *
   * @param worklistId
   *          the id for the server-side static worklist of the {@link UpdateableClientWorklist}
   * @param cwCount
   *          the number of {@link ClientWorklistItem ClientWorklistItems} to deliver per page on the client
   * @param filter
   *          in case of <code>null</code>, no special filters are applied
   * @param sinceRevision
   *          the revision since which the updates are requested
   * @return {@link ClientWorklist} updates since the last retrieval denoted by <code>sinceRevision</code> in an initial iteration chunk
   */
  @Valid
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @SessionHeader
  @Path("/IncrementalWorklistUpdate/update/{worklistId}")
  @POST
  public InitialIncWorklistUpdateData getWorklistUpdates(@NotNull @PathParam("worklistId") UUID worklistId,
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer cwCount, @QueryParam("filter") PredefinedFilter filter,
      @Valid WorklistRevision sinceRevision) {
    // An absent count falls back to the configured iterator default.
    if (null == cwCount) {
      cwCount = getServiceResourceConfig().getIteratorDefaultCount();
    }
    try {
      // The result is returned without a REST transformation, unlike the client worklist creation.
      // A null filter means that no special filter is applied.
      return getWebService().getWorklistUpdatesIncrementally(Transformation.fromRest(getRequestHandler()), worklistId, sinceRevision, cwCount, filter);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }

  /**
   * Provides all REST-endpoints for incrementally calling for client worklist updates. 
   * See {@link IncWorklistUpdateRest} for further details.
   * 
   * @return {@link IncWorklistUpdateRest}
   */
  @Path("/IncrementalWorklistUpdate")
  @NotNull
  public IncWorklistUpdateRest getIncrementalWorklistUpdates() {
    // Every call returns the instance created together with this resource.
    return iwur;
  }


  ////////////////////////////////////// WorklistUpdateManager API

  /**
   * <p>
   * Push-based registration for a given user on a worklist. Registration causes a {@link UpdateableClientWorklist} to exist on server-side.
   * </p>
   * 
   * <p>
   * For this registration, the updates will be sent to the client side via Server-Sent Events (SSE).
   * </p>
   * 
   * @param cbdata
   *          the data necessary to create the subscription on server-side
   */
  @ApiLevel(Level.ADVANCED)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Operation(description = "You have to be registered to receive events via operation /sse. The events sent via SSE are JSON "
      + "encoded WorklistUpdateNotification or WorklistUpdate depending on whether the designated WorklistUpdateConfiguration is notifyOnly. "
      + "Event names will be '" + SSE_NAME_WORKLIST_UPDATE_NOTIFICATION + "' resp. '" + SSE_NAME_WORKLIST_UPDATE + "'.")
  @SessionHeader
  @Path("/client-worklist-subscription/sse")
  @POST
  public void registerClientWorklistSse(@NotNull @Valid ClientWorklistSseCallbackData cbdata) {
    // The object mapper is passed as a supplier, so the stub fetches it when it pushes an event
    // rather than capturing one now. Events go over the client's SSE connection from the callback
    // data, named by SSE_NAME_WORKLIST_UPDATE or SSE_NAME_WORKLIST_UPDATE_NOTIFICATION depending
    // on whether the configuration is notify-only.
    ClientWorklistCallback reCallbackStub = new ClientWorklistSseStub(cbdata.clientWorklistId, cbdata.sseConn, getServiceResourceConfig().getSseHandler(), () -> getObjectMapper(), getWebService().getLogService());
    registerClientWorklist(cbdata.id, cbdata.clientWorklistId, cbdata.agent, cbdata.wuConf, cbdata.revision, reCallbackStub);
  }

  /**
   * <p>
   * Push-based registration with adhoc defined callback data for a given user on a worklist. Registration causes a {@link UpdateableClientWorklist} to
   * exist on server-side.
   * </p>
   * 
   * <p>
   * For this registration, the updates will be sent to the given REST callback.
   * </p>
   * 
   * @param cbdata
   *          the data necessary to create the subscription on server-side, incl. adhoc defined callback specification
   */
  @ApiLevel(Level.FULL)
  @OperationResponses({
      // replacesDefault makes 201 the documented success code instead of the usual default. It
      // must stay in line with the status set in the method body.
      @OperationResponse(statusCode = 201, replacesDefault = true, value = OperationResponse.DefaultResponsePlaceholder.class, description = "default response"),
      @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")})
  @SessionHeader
  @Path("/client-worklist-subscription/callback")
  @POST
  public void registerClientWorklistCallback(
      @NotNull @Valid @Callback(callbackUrlExpression = "{$request.body#/worklistCallback}", iFace = ClientWorklistRest.class) ClientWorklistRestCallbackData cbdata) {
    // The status is set to 201 before registering, as declared by the replacing OperationResponse.
    // If the registration throws a ParameterException, the mapped 400 exception is what reaches
    // the client.
    getResponseHandler().setCurrentStatus(Status.CREATED, null);
    // This stub delivers updates to the callback given in the request body. That is the same field
    // the callbackUrlExpression of the parameter refers to, so renaming worklistCallback would
    // break the documented callback.
    ClientWorklistCallback ccStub = new ClientWorklistRestStub(cbdata.clientWorklistId, cbdata.worklistCallback,
        () -> getObjectMapper(), getWebService().getLogService());
    registerClientWorklist(cbdata.id, cbdata.clientWorklistId, cbdata.agent, cbdata.wuConf, cbdata.revision, ccStub);
  }


  /**
   * @param id
   *          UUID id for the local UpdateableClientWorklist created server-side
   * @param cwId
   *          {@link Long}-based id aka "register id" for the local UpdateableClientWorklist created client-side, denoting a particular registration for
   *          updates on the worklist identified by the <code>id</code>
   * @param agent
   *          the agent on behalf of whom this operation is executed
   * @param wuConf
   *          the update configuration, asking how dense the client wants to be informed and whether full items or just notifications shall be provided
   * @param revision
   *          the worklist revision when this local UpdateableClientWorklist was initially created client-side
   * @param callback
   *          the registered callback for serving updates on client side
   */
  protected void registerClientWorklist(UUID id, Long cwId, QualifiedAgent agent, WorklistUpdateConfiguration wuConf,
      WorklistRevision revision, ClientWorklistCallback callback) {
    try {
      // Both registration endpoints end here and differ only in the callback stub. The pair of
      // worklist id and client-chosen register id (cwId) identifies the registration.
      // unregisterClientWorklistCallback and isRegisteredForUpdates look it up by the same pair,
      // so the client has to keep both values.
      getWebService().addUpdateableClientWorklist(Transformation.fromRest(getRequestHandler()), id, cwId, agent,
          de.bellero.ilm.ws.rest.model.worklistmodel.Transformation.fromRest(wuConf), revision, callback);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }


  /**
   * De-registration on given client worklist for a given user.
   * 
   * @param worklistId
   *          the worklist identifier; mandatory parameter!
   * @param clientWorklistId
   *          {@link Long}-based id aka "register id" created client-side, denoting a particular registration for updates on
   *          the worklist identified by the <code>worklistId</code>; mandatory parameter!
   */
  @ApiLevel(Level.ADVANCED)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @SessionHeader
  @Path("/client-worklist-unsubscription/{worklistId}/{clientWorklistId}")
  @POST
  public void unregisterClientWorklistCallback(@NotNull @PathParam("worklistId") UUID worklistId,
      @NotNull @PathParam("clientWorklistId") Long clientWorklistId) {
    try {
      // The registration is removed by the same pair of worklist id and register id that was used
      // when registering.
      getWebService().removeUpdateableClientWorklist(Transformation.fromRest(getRequestHandler()), worklistId, clientWorklistId);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }

  /**
   * Allows the client to check whether it is registered for updates on a certain worklist with given registration data.
   * 
   * @param worklistId
   *          the worklist identifier; mandatory parameter!
   * @param clientWorklistId
   *          {@link Long}-based id aka "register id" created client-side, denoting a particular registration for updates on
   *          the worklist identified by the <code>worklistId</code>; mandatory parameter!
   * @return true iff an updateable client worklist with that data exists on server registered for that user
   */
  @NotNull
  @ApiLevel(Level.EXPERT)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @SessionHeader
  @Path("/client-worklist-subscription/{worklistId}/{clientWorklistId}")
  @POST
  public Boolean isRegisteredForUpdates(@NotNull @PathParam("worklistId") UUID worklistId,
      @NotNull @PathParam("clientWorklistId") Long clientWorklistId) {
    try {
      // The answer is true only for a registration with exactly this worklist id and register id
      // held by the session's user.
      return getWebService().isRegisteredForUpdates(Transformation.fromRest(getRequestHandler()), worklistId, clientWorklistId);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }


  /**
   * Rejects the given work item on the worklist
   *
   * @param worklistId
   *          the worklist identifier; mandatory parameter!
   * @param itemId
   *          the item id of the work item to reject
   */
  @ApiLevel(Level.EXPERT)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @SessionHeader
  @Path("/{worklistId}/{itemId}/rejection")
  @POST
  public void rejectWorklistItem(@NotNull @PathParam("worklistId") UUID worklistId,
      @NotNull @PathParam("itemId") UUID itemId) {
    try {
      // Rejection is addressed by worklist id and item id together.
      getWebService().rejectWorklistItem(Transformation.fromRest(getRequestHandler()), worklistId, itemId);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }

  /**
   * Update of individual settings of a {@link ClientWorklistItem}.
   * 
   * @param item
   *          completely filled work list item, only used for its individual user information values
   * @return true iff it was successful
   */
  @PUT
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Path("/individual-settings")
  public @NotNull Boolean updateIndividualSettings(@Valid @NotNull ClientWorklistItem item) {
    try {
      // Only the individual user values of the item are used, but the item has to be complete to
      // pass validation.
      return getWebService().updateIndividualSettings(Transformation.fromRest(getRequestHandler()), item);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }

  /**
   * Return the runtime attached data context of a work item.
   * 
   * @param itemId
   *          the id of the work item the data context should be retrieved for
   * @return run-time data context
   */
  @GET
  @SessionHeader
  @ApiLevel(Level.ADVANCED)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Path("/{itemId}/attached-data-context")
  public @NotNull @Valid InputDataContext getAttachedDataContext(@NotNull @PathParam("itemId") UUID itemId) {
    try {
      // The data context is looked up by item id alone, with no worklist id.
      return getWebService().getAttachedDataContext(Transformation.fromRest(getRequestHandler()), itemId);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }


  /**
   * Sets whether and how the mail receiver gets notification e-mails.
   * 
   * @param mnd
   *          the data for configuring notifications per e-mail: the mail receiver, whether to notify and the update configuration
   */
  @PUT
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Path("/mail-notification")
  public void setMailNotification(@NotNull @Valid MailNotificationData mnd) {
    try {
      // The mail receiver, the notify flag and the update configuration are passed separately.
      // Only the configuration needs a model transformation.
      getWebService().setMailNotification(Transformation.fromRest(getRequestHandler()), mnd.mailReceiver, mnd.mailNotify,
          de.bellero.ilm.ws.rest.model.worklistmodel.Transformation.fromRest(mnd.conf));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }

  /**
   * Determines whether and under which configuration a user receives e-mails if changes are made to his worklist.
   * 
   * @param mailReceiver
   *          the agent to get the information for
   * @return the mail notification configuration of the given agent
   */
  @Valid
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @SessionHeader
  @Path("/mail-notification")
  @POST
  public WorklistUpdateConfiguration getMailNotificationInformation(@NotNull @Valid QualifiedAgent mailReceiver) {
    try {
      // POST is used for this read because the agent is sent in the request body. The internal
      // configuration is converted back to its REST form.
      return de.bellero.ilm.ws.rest.model.worklistmodel.Transformation.toRest(
          getWebService().getMailNotificationInformation(Transformation.fromRest(getRequestHandler()), mailReceiver));
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }


  /**
   * Provides the possible absentees, up to <code>count</code> per chunk. The answer can be fetched by paging
   * on the client. This can be used in combination with {@link #setAbsent}.
   * 
   * @param count
   *          how many possible absentees should be delivered per chunk to the client maximum
   * @param aliveTime
   *          how long the remote iterator stays alive on server-side
   * @return the first chunk of qualified agents being possible absentees
   */
  @Valid
  @OperationResponses({
    @OperationResponse(statusCode = 201, value = OperationResponse.DefaultResponsePlaceholder.class,
        description = "If the returned remote iterator has more data, it will remain on server-side until dropped. If the iterator has no more, it will be dropped on server-side and the default code HTTP_OK (200) will be returned."),
    @OperationResponse(statusCode = 400, value = ParameterException.class,
        description = "Caused by invalid header data for deserialising session token."),
    @OperationResponse(statusCode = 500, value = {DataSourceException.class, DataConsistencyException.class})
  })
  @ApiLevel(Level.PLUS)
  @SessionHeader
  @Path("/PossibleAbsenteeIterator/possible-absentee")
  @POST
  public QaInitialRemoteIteratorData getPossibleAbsentees(
      @Positive @Default("{iteratorDefaultCount}") @QueryParam("count") Integer count,
      @Default("{iteratorDefaultAliveTime}") @QueryParam("aliveTime") Long aliveTime) {
    // Only count gets a fallback here. aliveTime is passed on to the iterator sub-resource exactly
    // as received.
    if (null == count) {
      count = getServiceResourceConfig().getIteratorDefaultCount();
    }
    try {
      // The web service creates the iterator with up to count possible absentees in its first
      // chunk.
      QaInitialRemoteIteratorData ret = getWebService().getPossibleAbsenteesIterator(Transformation.fromRest(getRequestHandler()), count);
      // The sub-resource decides the response status: 201 if the iterator has more data and is
      // kept on the server, 200 if it is already exhausted and dropped. aliveTime controls how
      // long a kept iterator survives without being fetched.
      return qarir.initIteratorAndRespStatus(ret, aliveTime);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    } catch (DataSourceException | DataConsistencyException e) {
      // Failures of the data source or of data consistency are server-side problems, so they
      // become 500 rather than 400. Any other runtime exception is not mapped here.
      throw getExceptionHandler().wrapExpectedException(e, Status.INTERNAL_SERVER_ERROR);
    }
  }


  /**
   * Provides the fetch operations on the remote iterator of possible absentees.
   *
   * @return {@link PossAbsRemoteIteratorRest}
   */
  @Path("/PossibleAbsenteeIterator")
  @ApiLevel(Level.PLUS)
  @NotNull
  public PossAbsRemoteIteratorRest getPossibleAbsenteeIterator() {
    // Every call returns the instance created together with this resource. The iterator started by
    // getPossibleAbsentees is fetched further through it.
    return qarir;
  }


  /**
   * Sets the absentee absent for the given period.
   * 
   * @param req
   *          the absence data: the absentee, the start and end of the absence and the substitution rule
   */
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @SessionHeader
  @Path("/absence")
  @POST
  public void setAbsent(@NotNull @Valid AbsenceData req) {
    try {
      // The absence period and the substitution rule are passed on unchecked. Any rules on them
      // are enforced by the web service.
      getWebService().setAbsent(Transformation.fromRest(getRequestHandler()), req.absentee, req.from, req.to, req.substitutionRule);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }

  /**
   * Drops any existing absence record of the given absentee.
   * 
   * @param absentee
   *          the agent absent till now
   */
  @PUT
  @SessionHeader
  @ApiLevel(Level.ADVANCED)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Path("/absence")
  public void dropAbsence(@NotNull @Valid QualifiedAgent absentee) {
    try {
      // PUT on /absence drops an absence, whereas POST on the same path sets one. Only the HTTP
      // method tells the two apart.
      getWebService().dropAbsence(Transformation.fromRest(getRequestHandler()), absentee);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }


  /**
   * Provides the absence information of the given agent.
   * 
   * @param absentee
   *          the agent to get the absence status for
   * @return the {@link AbsenceInformation} of the given agent
   */
  @POST
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Path("/presence")
  public @Valid AbsenceInformation getAbsenceInformation(@NotNull @Valid QualifiedAgent absentee) {
    try {
      // POST on /presence reads the absence information, with the agent sent in the body. PUT on
      // the same path sets the agent present.
      return getWebService().getAbsenceInformation(Transformation.fromRest(getRequestHandler()), absentee);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }

  /**
   * Sets the given agent present.
   * 
   * @param present
   *          the agent to set present
   */
  @PUT
  @SessionHeader
  @ApiLevel(Level.PLUS)
  @OperationResponse(statusCode = 400, value = ParameterException.class, description = "Caused by invalid header data for deserialising session token.")
  @Path("/presence")
  public void setPresent(@NotNull @Valid QualifiedAgent present) {
    try {
      // PUT on /presence sets the agent present, whereas POST on the same path only reads the
      // absence information.
      getWebService().setPresent(Transformation.fromRest(getRequestHandler()), present);
    } catch (ParameterException pe) {
      throw getExceptionHandler().wrapExpectedException(adaptHeaderData(pe), Status.BAD_REQUEST);
    }
  }

  /**
   * Does nothing; only exists so that the REST model describes the type <code>ClientWorklistCallbackData</code>.
   * 
   * @param cwcd
   *          ignored
   */
  @POST
  @Path("/cwcdmodel-types")
  public void addClientWorklistCallbackDataToModel(ClientWorklistCallbackData cwcd) {
    // intentionally empty
  }
} // end WorklistUpdateManagerRest
