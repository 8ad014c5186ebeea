package de.bellero.adept2.model.mail;

import java.io.Serializable;

/**
 * The result of sending a mail: the failure, if any, and whether it may pass when tried again.
 */
public class EmailResult implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Throwable throwable;

	private final boolean temporary;

	/**
	 * A failed sending.
	 *
	 * @param temporary
	 *            whether the failure may pass when tried again
	 */
	public EmailResult( Throwable throwable, boolean temporary )
	{
		this.throwable = throwable;
		this.temporary = temporary;
	}

	/**
	 * @return the failure, <code>null</code> if the mail was sent
	 */
	public Throwable getThrowable()
	{
		return throwable;
	}

	/**
	 * @return whether the failure may pass when tried again
	 */
	public boolean isTemporary()
	{
		return temporary;
	}
}
