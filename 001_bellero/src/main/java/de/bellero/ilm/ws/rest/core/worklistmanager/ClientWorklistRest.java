package de.bellero.ilm.ws.rest.core.worklistmanager;

import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The REST interface a client serves to have its worklist kept up to date through callbacks (see
 * {@link ClientWorklistRestStub}); the OpenAPI document describes it as the callback of the registration.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ClientWorklistRest {

	/**
	 * Receives the changes of the client's worklist; answers 204.
	 *
	 * @param worklistUpdate
	 *            the changes
	 */
	@POST
	@Path("/worklist-update")
	void updateWorklist(WorklistUpdate worklistUpdate);

	/**
	 * Receives the notification that the client's worklist has changed; answers 204.
	 *
	 * @param wuNotification
	 *            the notification
	 */
	@POST
	@Path("/worklist-update-notification")
	void updateAvailable(WorklistUpdateNotification wuNotification);

	/**
	 * @return the revision of the client's worklist
	 */
	@GET
	@Path("/revision")
	WorklistRevision getRevision();
}
