package de.bellero.ilm.model.execution;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of an enquiry about an activity: the question of an agent to other agents and its reply. */
@XmlType(name = "Enquiry")
public class Enquiry implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The agent who asks. */
	@Valid
	public QualifiedAgent originator;

	/** The agents asked. */
	public List<@Valid QualifiedAgent> recipients;

	/** The question. */
	public String question;

	/** The reply, <code>null</code> while there is none. */
	public String reply;

	/** The agent who replied, <code>null</code> while there is no reply. */
	@Valid
	public QualifiedAgent replier;
}
