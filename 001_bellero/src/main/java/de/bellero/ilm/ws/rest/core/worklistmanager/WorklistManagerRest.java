package de.bellero.ilm.ws.rest.core.worklistmanager;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.communication.webservice.ApiLevel;
import de.bellero.adept2.model.communication.webservice.Resource;
import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.core.worklistmanager.WorklistManagerWebService;
import de.bellero.ilm.ws.rest.base.service.AbstractRootResource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.sse.Sse;
import javax.ws.rs.sse.SseEventSink;

/**
 * Root REST resource of the worklist manager, which the REST export finds by the name of the service interface: the
 * administration of the worklists and the worklists of the clients are sub-resources, created with the web service;
 * <code>sse</code> opens the server-sent event connection over which subscribed client worklists are kept up to date.
 */
@Resource("WorklistManager")
@Path("/")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@OpenAPIDefinition(info = @Info(version = WorklistManagerRest.VERSION, title = "{servletName}/WorklistManager"))
public class WorklistManagerRest extends AbstractRootResource<WorklistManager, WorklistManagerWebService> {

	/** The version of the interface. */
	public final static String VERSION = "3.0.0";

	private WorklistAdministrationRest administration;

	private WorklistUpdateManagerRest updateManager;

	@Override
	protected String getVersion() {
		return VERSION;
	}

	@Override
	protected WorklistManagerWebService createWebService(WorklistManager service, ServiceMetaData smd) throws ServiceNotKnownException {
		WorklistManagerWebService ret = new WorklistManagerWebService(service, smd);
		administration = new WorklistAdministrationRest(ret.getWorklistAdministration(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		updateManager = new WorklistUpdateManagerRest(ret.getWorklistUpdateManager(), getRequestHandler(), getResponseHandler(),
				getExceptionHandler(), getServiceResourceConfig(), this::getObjectMapper, this::adaptSessionTokenParam);
		return ret;
	}

	/** @return the administration of the worklists */
	@Path("/WorklistAdministration")
	public WorklistAdministrationRest getWorklistAdministration() {
		return administration;
	}

	/** @return the worklists of the clients */
	@Path("/WorklistUpdateManager")
	public WorklistUpdateManagerRest getWorklistUpdateManager() {
		return updateManager;
	}

	/**
	 * Opens a server-sent event connection; its first event (named {@value SseHandler#SSE_NAME_CONNECTION}) holds the
	 * ID with which client worklists are registered for updates over it.
	 */
	@GET
	@Path("/sse")
	@Produces(MediaType.SERVER_SENT_EVENTS)
	@ApiLevel(ApiLevel.Level.ADVANCED)
	@Operation(operationId = "sse")
	public void openSse(@Context SseEventSink sink, @Context Sse sse) {
		getServiceResourceConfig().getSseHandler().open(sink, sse);
	}
}
