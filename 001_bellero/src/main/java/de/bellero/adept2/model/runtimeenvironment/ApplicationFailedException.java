package de.bellero.adept2.model.runtimeenvironment;

/**
 * Thrown when an application executing an activity fails: the activity ends in an error state with
 * an error code.
 * Unchecked: applications throw it from any of their methods.
 */
public class ApplicationFailedException
extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String state;

	private final long errorCode;

	/**
	 * @param message the message
	 * @param state the error state
	 * @param errorCode the error code
	 */
	public ApplicationFailedException(final String message, final String state, final long errorCode) {
		this(message, state, errorCode, null);
	}

	/**
	 * @param message the message
	 * @param state the error state
	 * @param errorCode the error code
	 * @param cause the cause, may be {@code null}
	 */
	public ApplicationFailedException(final String message, final String state, final long errorCode, final Throwable cause) {
		super(message, cause);
		this.state = state;
		this.errorCode = errorCode;
	}

	/** @return the error state */
	public String getState() {
		return this.state;
	}

	/** @return the error code */
	public long getErrorCode() {
		return this.errorCode;
	}
}
