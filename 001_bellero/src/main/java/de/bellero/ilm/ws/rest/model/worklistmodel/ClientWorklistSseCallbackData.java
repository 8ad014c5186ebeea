package de.bellero.ilm.ws.rest.model.worklistmodel;

import java.util.UUID;

import javax.validation.constraints.NotNull;

/** The registration of a client worklist whose updates are sent as events over the client's SSE connection. */
public class ClientWorklistSseCallbackData extends ClientWorklistCallbackData {

	/** The ID of the SSE connection, the data of its first event. */
	@NotNull
	public UUID sseConn;
}
