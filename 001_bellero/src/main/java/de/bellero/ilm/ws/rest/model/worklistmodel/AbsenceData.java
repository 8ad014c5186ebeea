package de.bellero.ilm.ws.rest.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.Date;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/** The absence of an agent to record. */
public class AbsenceData {

	/** The absent agent. */
	@NotNull
	@Valid
	public QualifiedAgent absentee;

	/** When the absence begins, <code>null</code> for now. */
	public Date from;

	/** When it ends, <code>null</code> if not yet known. */
	public Date to;

	/** The staff assignment rule of the substitutes. */
	public String substitutionRule;
}
