package de.bellero.adept2.model.processmodel;

/**
 * Thrown when a template is not in a state that allows the request.
 */
public class InvalidTemplateStateException
extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param message the message */
	public InvalidTemplateStateException(final String message) {
		super(message);
	}
}
