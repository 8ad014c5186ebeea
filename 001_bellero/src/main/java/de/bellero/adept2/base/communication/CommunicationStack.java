package de.bellero.adept2.base.communication;

import java.net.URI;

/**
 * A layer of the path a message takes between a stub and a skeleton: it processes a message for a remote object and
 * returns the answer.
 *
 * @param <I>
 *            the type of the messages it takes
 * @param <O>
 *            the type of the answers it returns
 */
public interface CommunicationStack<I, O>
{
	/**
	 * @param remoteIdentifier
	 *            the URI of the remote object the message is for
	 * @return the answer to the message
	 * @throws CommunicationStackException
	 *             if the message cannot be carried or processed
	 */
	O process( URI remoteIdentifier, I input ) throws CommunicationStackException;
}
