package de.bellero.adept2.base.communication.invocation;

import java.io.Serializable;
import java.net.URI;

/**
 * The answer of a skeleton to an {@link InvocationMessage}: the result of the call, the URI under which a result
 * passed by reference is exported, or the exception the call threw.
 */
public class InvocationReplyMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long messageID;

	private final Object result;

	private final URI resultReference;

	private final Throwable exception;

	/**
	 * @param messageID
	 *            the ID of the answered message
	 */
	public InvocationReplyMessage( long messageID, Object result, URI resultReference, Throwable exception )
	{
		this.messageID = messageID;
		this.result = result;
		this.resultReference = resultReference;
		this.exception = exception;
	}

	public long getMessageID()
	{
		return messageID;
	}

	public Object getResult()
	{
		return result;
	}

	/**
	 * @return the URI of the exported result, <code>null</code> if the result is passed by value
	 */
	public URI getResultReference()
	{
		return resultReference;
	}

	/**
	 * @return the exception the call threw, <code>null</code> if it returned
	 */
	public Throwable getException()
	{
		return exception;
	}
}
