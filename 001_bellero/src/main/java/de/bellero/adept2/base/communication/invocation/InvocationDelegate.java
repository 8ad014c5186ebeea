package de.bellero.adept2.base.communication.invocation;

import de.bellero.adept2.base.communication.CommunicationStackException;

import java.net.URI;

/**
 * Carries out the calls of a stub: it sends the invocation messages through the stub stack of its communication
 * service to the skeleton of the remote object and returns the replies.
 */
public interface InvocationDelegate
{
	/**
	 * @return the version of the protocol the messages are sent with (the version of the communication service)
	 */
	String getVersion();

	/**
	 * @param remoteIdentifier
	 *            the URI of the remote object
	 * @return the reply of the skeleton
	 * @throws CommunicationStackException
	 *             if the message cannot be carried or the skeleton cannot process it
	 */
	InvocationReplyMessage invoke( URI remoteIdentifier, InvocationMessage message ) throws CommunicationStackException;
}
