package de.bellero.ilm.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.Date;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the absence recorded for an agent. */
@XmlType(name = "AbsenceInformation")
public class AbsenceInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The agent. */
	@NotNull
	@Valid
	@XmlElement(required = true)
	public QualifiedAgent agent;

	/** Whether the agent is absent now. */
	@NotNull
	@XmlElement(required = true)
	public Boolean absent;

	/** When the absence begins, <code>null</code> if none is recorded. */
	public Date from;

	/** When it ends, <code>null</code> if none is recorded. */
	public Date to;

	/** The staff assignment rule of the substitutes. */
	public String substitutionRule;
}
