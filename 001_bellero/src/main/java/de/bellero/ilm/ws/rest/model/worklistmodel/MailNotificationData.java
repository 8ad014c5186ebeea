package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/** Whether and how an agent is told of the changes of its worklist by mail. */
public class MailNotificationData {

	/** The agent receiving the mails. */
	@NotNull
	@Valid
	public QualifiedAgent mailReceiver;

	/** Whether the agent gets mails. */
	@NotNull
	public Boolean mailNotify;

	/** How often. */
	@Valid
	public WorklistUpdateConfiguration conf;
}
