package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.service.LogService;

import java.net.URI;
import java.util.logging.Logger;

/**
 * The last layer of a communication stack: it processes the messages itself instead of handing them on.
 *
 * @param <I>
 *            the type of the messages it takes
 * @param <O>
 *            the type of the answers it returns
 */
public abstract class CommunicationStackTerminator<I, O> implements CommunicationStack<I, O>
{
	protected final Logger logger;

	protected CommunicationStackTerminator( LogService logService )
	{
		this.logger = logService.getClassSpecificJulLogger( getClass() );
	}

	@Override
	public O process( URI remoteIdentifier, I input ) throws CommunicationStackException
	{
		return processInputAndReturn( remoteIdentifier, input );
	}

	/**
	 * Shuts this layer down; it processes no messages afterwards.
	 */
	public void shutdown()
	{
		shutdownStackLayer();
	}

	/**
	 * @return the answer to the message
	 * @throws CommunicationStackException
	 *             if the message cannot be processed
	 */
	protected abstract O processInputAndReturn( URI remoteIdentifier, I input ) throws CommunicationStackException;

	/**
	 * Releases what the layer holds.
	 */
	protected abstract void shutdownStackLayer();
}
