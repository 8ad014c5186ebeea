package de.bellero.adept2.model.common.viewer;

/**
 * Thrown by a view of plug-in data when a value is a parameter reference, whose value is known only
 * at run time.
 */
public class UnresolvedParameterReferenceException
extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 */
	public UnresolvedParameterReferenceException(final String message) {
		super(message);
	}
}
