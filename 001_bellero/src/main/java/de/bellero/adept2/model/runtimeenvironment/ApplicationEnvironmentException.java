package de.bellero.adept2.model.runtimeenvironment;

/**
 * Thrown when the environment of an application, not the application itself, fails.
 * Unchecked: applications throw it from any of their methods.
 */
public class ApplicationEnvironmentException
extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final long errorCode;

	/**
	 * @param message the message
	 * @param errorCode the error code
	 */
	public ApplicationEnvironmentException(final String message, final long errorCode) {
		this(message, errorCode, null);
	}

	/**
	 * @param message the message
	 * @param errorCode the error code
	 * @param cause the cause, may be {@code null}
	 */
	public ApplicationEnvironmentException(final String message, final long errorCode, final Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/** @return the error code */
	public long getErrorCode() {
		return this.errorCode;
	}
}
