package de.bellero.adept2.model.processmodel;

/**
 * Thrown when an instance is not in a state that allows the request.
 */
public class InvalidInstanceStateException
extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param message the message */
	public InvalidInstanceStateException(final String message) {
		super(message);
	}
}
