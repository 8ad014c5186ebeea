package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/** An activity and an agent. */
public class ActivityAgent {

	/** The activity. */
	@NotNull
	@Valid
	public EbpInstanceReference activity;

	/** The agent. */
	@NotNull
	@Valid
	public QualifiedAgent agent;
}
