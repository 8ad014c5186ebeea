package de.bellero.adept2.model.scripts;

/**
 * Thrown when the environment a script needs (its data, its services) cannot be had.
 */
public class ScriptEnvironmentException
extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public ScriptEnvironmentException(final String message) {
		super(message);
	}
}
