package de.bellero.adept2.core.worklistmanager;

/**
 * The worklist manager could not connect to the execution manager again.
 */
public class ReconnectionFailedException
extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message why the connection failed
	 * @param cause the cause, may be {@code null}
	 */
	public ReconnectionFailedException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
