package de.bellero.ilm.model.runtimeenvironment.messages.execution;

import javax.xml.bind.annotation.XmlType;

/**
 * Transfer object of a client's reply to an execution message: the session and the number of the message replied to,
 * and the value of the reply.
 *
 * @param <T>
 *            the type of the value
 */
@XmlType(name = "ReplyMessage")
public class ReplyMessage<T> extends ExecutionMessage {
	private static final long serialVersionUID = 1L;

	/** The value of the reply, <code>null</code> if it has none. */
	public T value;
}
