package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.communication.rest.SseHandler;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server-sent event stub for {@link ClientWorklistCallback}: it sends the updates and notifications as JSON events
 * (named {@value WorklistUpdateManagerRest#SSE_NAME_WORKLIST_UPDATE} and
 * {@value WorklistUpdateManagerRest#SSE_NAME_WORKLIST_UPDATE_NOTIFICATION}) over the SSE connection the client
 * opened.
 */
public class ClientWorklistSseStub implements ClientWorklistCallback {

	/** The client worklist identifier to be used for logging. */
	protected final long clientWorklistId;

	/** The ID of the client's SSE connection. */
	protected final UUID sseConn;

	protected final SseHandler sseHandler;

	protected final Supplier<ObjectMapper> objectMapper;

	protected final Logger logger;

	/**
	 * @param clientWorklistId
	 *            the client worklist identifier to be used for logging
	 * @param sseConn
	 *            the ID of the client's SSE connection
	 * @param sseHandler
	 *            the SSE connections of the clients
	 * @param objectMapper
	 *            writes the JSON of the events
	 * @param logService
	 *            gives the logger
	 */
	public ClientWorklistSseStub(long clientWorklistId, UUID sseConn, SseHandler sseHandler, Supplier<ObjectMapper> objectMapper,
			LogService logService) {
		this.clientWorklistId = clientWorklistId;
		this.sseConn = sseConn;
		this.sseHandler = sseHandler;
		this.objectMapper = objectMapper;
		this.logger = logService.getClassSpecificJulLogger(getClass());
	}

	@Override
	public void updateWorklist(WorklistUpdate worklistUpdate) {
		send(WorklistUpdateManagerRest.SSE_NAME_WORKLIST_UPDATE, worklistUpdate);
	}

	@Override
	public void updateAvailable(WorklistUpdateNotification wuNotification) {
		send(WorklistUpdateManagerRest.SSE_NAME_WORKLIST_UPDATE_NOTIFICATION, wuNotification);
	}

	// sends the JSON of the object as the named event
	private void send(String name, Object data) {
		String json;
		try {
			json = objectMapper.get().writeValueAsString(data);
		} catch (JsonProcessingException jpe) {
			String msg = String.format("Creating the JSON string of the event '%s' failed for client worklist %d.", name, clientWorklistId);
			throw new InternalServiceException(msg, jpe);
		}
		try {
			sseHandler.send(sseConn, name, json);
		} catch (IllegalStateException ise) {
			String msg = String.format("The event '%s' could not be sent to client worklist %d.", name, clientWorklistId);
			logger.log(Level.FINE, msg, ise);
			throw new InternalServiceException(msg, ise);
		}
	}
}
