package de.bellero.ilm.ws.rest.core.worklistmanager;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.ilm.core.worklistmanager.ClientWorklistRevRespectingCallback;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;
import de.bellero.ilm.util.IlmException;
import de.bellero.ilm.ws.rest.base.service.AbstractRestStub;

import java.io.IOException;
import java.net.URL;
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

/**
 * REST client stub for {@link ClientWorklistRevRespectingCallback}.
 */
public class ClientWorklistRestStub extends AbstractRestStub implements ClientWorklistRevRespectingCallback {

	/**
	 * The unique client worklist identifier to be used for logging.
	 */
	protected final long clientWorklistId;

	/**
	 * Constructor for this stub.
	 * 
	 * @param clientWorklistId The unique client worklist identifier to be used for logging.
	 * @param baseUrl		The base URL to use when interacting with the client callback stub.
	 * @param objectMapper	The callee-specific object mapper for de-/serialisation.
	 * @param logService 	Log service used to report warnings and exceptions.
	 */
	public ClientWorklistRestStub(long clientWorklistId, URL baseUrl, Supplier<ObjectMapper> objectMapper, LogService logService) {
		// The fixed version string goes to the base stub for every instance. Only the client
		// worklist identifier differs between stubs.
		super(baseUrl, "3.0.0", objectMapper, logService);
		this.clientWorklistId = clientWorklistId;
	}

	/**
	 * Flushes the given changes of the corresponding worklist to the client.
	 * 
	 * @param worklistUpdate	The changes of the corresponding worklist to be flushed.
	 */
	@Override
	public void updateWorklist(WorklistUpdate worklistUpdate) {

		// Create the POST request.
		Request req = this.post("worklist-update");

		// Set the body.
		try {
			// Serialised against the declared type WorklistUpdate. If this fails, the catch below
			// throws, so no request is sent.
			req.setBody(getJsonFor(WorklistUpdate.class, worklistUpdate));
		} catch (IOException ioe) {
			String msg = "Creating the JSON string failed for worklist update "
					+ "(worklist: '%s', clientWorklist: %d, initDate %d, updateCount %d, targetRevision %d) "
					+ "to be sent as body via '%s'.";
			// In this class the client worklist identifier is only read here, to tie the failed
			// update to a client worklist in the log.
			msg = String.format(msg, worklistUpdate.worklistId, this.clientWorklistId,
					worklistUpdate.sourceRevision.initialisationDate,
					worklistUpdate.sourceRevision.updateCount,
					worklistUpdate.targetRevision,
					req);
			// The IOException becomes an unchecked InternalServiceException, so the method keeps
			// the interface signature.
			throw new InternalServiceException(msg, ioe);
		}

		// Any 5xx answer is registered as carrying an IlmException, which is how one reaches the
		// catch below.
		req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);

		try {
			// Only 204 No Content counts as success. The entity type is null because there is no
			// body to read.
			req.getResponse(Response.Status.NO_CONTENT, null);
			// There is neither an entity to read, nor a location header to set.
		} catch (IlmException ie) {
			// An IlmException is not expected here.
			String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			// The method declares no checked exceptions, so a server-side IlmException leaves as
			// an unchecked InternalServiceException with the request in its message.
			throw new InternalServiceException(msg, ie);
		}
	}

	/**
	 * Informs the client that an update (i.e. an instance of WorklistUpdate) is available.
	 * 
	 * @param wuNotification The notification that an update might be available.
	 */
	@Override
	public void updateAvailable(WorklistUpdateNotification wuNotification) {

		// Create the POST request.
		Request req = this.post("worklist-update-notification");

		// Set the body.
		try {
			req.setBody(getJsonFor(WorklistUpdateNotification.class, wuNotification));
		} catch (IOException ioe) {
			String msg = "Creating the JSON string failed for worklist update notification '%s' to be sent as body via '%s'.";
			msg = String.format(msg, wuNotification, req);
			throw new InternalServiceException(msg, ioe);
		}

		// This is handled the same way as the worklist update: 5xx maps to IlmException, and
		// success is 204 without a body.
		req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);

		try {
			req.getResponse(Response.Status.NO_CONTENT, null);
			// There is neither an entity to read, nor a location header to set.
		} catch (IlmException ie) {
			// An IlmException is not expected here.
			String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}

	/**
	 * Returns the revision of the respective worklist.
	 * 
	 * @return	The revision of the worklist.
	 */
	@Override
	public WorklistRevision getRevision() {

		// Create the GET request.
		Request req = this.get("revision");

		// Unlike the two POST calls, success here is 200 OK, and the body is read as a
		// WorklistRevision.
		req.addExceptionalResponse(Response.Status.Family.SERVER_ERROR, true, IlmException.class);

		try {
			// The revision is returned as a response.
			return req.getResponse(Response.Status.OK, WorklistRevision.class);
		} catch (IlmException ie) {
			// An IlmException is not expected here.
			String msg = "An unexpected exception occurred when retrieving the response of the '%s'.";
			msg = String.format(msg, req);
			throw new InternalServiceException(msg, ie);
		}
	}
}
