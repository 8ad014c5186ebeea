package de.bellero.ilm.base.sessionmanagement;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of an agent in an organisational position, optionally acting within a user session. */
@XmlType(name = "QualifiedAgent")
public class QualifiedAgent implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The ID of the agent. */
	@NotNull
	@XmlElement(required = true)
	public Long agentId;

	/** The user name of the agent. */
	public String agentName;

	/** The ID of the organisational position. */
	@NotNull
	@XmlElement(required = true)
	public Long orgPosId;

	/** The name of the organisational position. */
	public String orgPosName;

	/** The ID of the user session the agent acts within, <code>null</code> for none. */
	public String userSessionId;
}
