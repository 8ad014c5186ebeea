package de.bellero.adept2.model.datamanagement;

/**
 * Thrown when the values of a data container do not pass its validation.
 */
public class ValidationFailedException
extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param message the message */
	public ValidationFailedException(final String message) {
		super(message);
	}
}
