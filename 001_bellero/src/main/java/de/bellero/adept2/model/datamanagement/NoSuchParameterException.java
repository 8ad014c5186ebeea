package de.bellero.adept2.model.datamanagement;

/**
 * Thrown when a data container or a data context holds no parameter of the given name.
 */
public class NoSuchParameterException
extends Exception {

	private static final long serialVersionUID = 1L;

	private final String parameterName;

	/**
	 * @param message the message
	 * @param parameterName the name of the parameter
	 */
	public NoSuchParameterException(final String message, final String parameterName) {
		super(message);
		this.parameterName = parameterName;
	}

	/** @return the name of the parameter */
	public String getParameterName() {
		return this.parameterName;
	}
}
