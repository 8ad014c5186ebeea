package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/** A worklist holding an item of an activity, with its agent. */
public class WorklistsContaining {

	/** The ID of the worklist. */
	@NotNull
	public UUID worklistId;

	/** The agent of the worklist. */
	@NotNull
	@Valid
	public QualifiedAgent agent;
}
