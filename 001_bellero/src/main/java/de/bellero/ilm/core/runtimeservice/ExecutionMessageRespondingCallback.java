package de.bellero.ilm.core.runtimeservice;

import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ReplyMessage;

/**
 * The callback through which the server sends execution messages to a client that executes activities.
 */
public interface ExecutionMessageRespondingCallback {

	/**
	 * Sends a message that the client answers.
	 *
	 * @return the client's reply
	 */
	ReplyMessage<?> dispatch(ExecutionMessage message);

	/**
	 * Sends a message that the client does not answer.
	 */
	void notify(ExecutionMessage message);
}
