package de.bellero.adept2.base.communication;

import java.net.URI;

/**
 * Intercepts the messages a stack layer hands to the next one: it may change the message, the answer, or the way
 * the next layer is called.
 *
 * @param <I>
 *            the type of the messages it takes
 * @param <I2>
 *            the type of the messages of the next layer
 * @param <O>
 *            the type of the answers it returns
 * @param <O2>
 *            the type of the answers of the next layer
 */
public interface CommStackInterceptor<I, I2, O, O2>
{
	/**
	 * @param next
	 *            the next layer
	 * @return the answer to the message
	 * @throws CommunicationStackException
	 *             if the message cannot be processed
	 */
	O process( URI remoteIdentifier, I input, CommunicationStack<I2, O2> next ) throws CommunicationStackException;
}
