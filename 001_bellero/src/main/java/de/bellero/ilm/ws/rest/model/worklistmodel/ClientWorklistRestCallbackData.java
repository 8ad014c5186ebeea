package de.bellero.ilm.ws.rest.model.worklistmodel;

import java.net.URL;

import javax.validation.constraints.NotNull;

/** The registration of a client worklist whose updates are posted to the client's REST callback. */
public class ClientWorklistRestCallbackData extends ClientWorklistCallbackData {

	/** The base URL of the callback (<code>worklist-update</code>, <code>worklist-update-notification</code>, <code>revision</code>). */
	@NotNull
	public URL worklistCallback;
}
