package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/** What a client registers to have its worklist kept up to date: the worklist, its own ID of it and its revision. */
public class ClientWorklistCallbackData {

	/** The ID of the worklist. */
	@NotNull
	public UUID id;

	/** The ID the client gave its worklist. */
	@NotNull
	public Long clientWorklistId;

	/** The agent of the client. */
	@NotNull
	@Valid
	public QualifiedAgent agent;

	/** How the worklist is kept up to date. */
	@Valid
	public WorklistUpdateConfiguration wuConf;

	/** The revision the client has; without it, the first update holds all items. */
	@Valid
	public WorklistRevision revision;
}
