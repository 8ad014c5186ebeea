package de.bellero.adept2.model.common;

/**
 * Thrown when stored data that are expected are missing or contradict each other.
 */
public class DataConsistencyException
extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param message the message */
	public DataConsistencyException(final String message) {
		super(message);
	}

	/**
	 * @param message the message
	 * @param cause the cause
	 */
	public DataConsistencyException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
