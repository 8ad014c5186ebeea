package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of a message about the execution of an activity, sent to the client that executes it. */
@XmlType(name = "ExecutionMessage")
public class ExecutionMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The ID of the session in which the client executes the activity. */
	@NotNull
	@XmlElement(required = true)
	public String sessionId;

	/** The ID of the message, by which a reply names it. */
	@NotNull
	@XmlElement(required = true)
	public Long messageId;
}
