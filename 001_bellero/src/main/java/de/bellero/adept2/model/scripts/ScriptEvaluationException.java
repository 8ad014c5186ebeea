package de.bellero.adept2.model.scripts;

/**
 * Thrown when a script cannot be evaluated, for example because it is not valid.
 */
public class ScriptEvaluationException
extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public ScriptEvaluationException(final String message) {
		super(message);
	}
}
