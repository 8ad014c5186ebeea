package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

/**
 * Thrown when a parameter is accessed with another data type than its own.
 */
public class InvalidDataTypeException
extends Exception {

	private static final long serialVersionUID = 1L;

	private final String parameterName;

	private final AdeptDataType expectedDataType;

	private final AdeptDataType actualDataType;

	/**
	 * @param parameterName the name of the parameter
	 * @param expectedDataType the data type of the parameter
	 * @param actualDataType the data type it was accessed with, may be {@code null}
	 */
	public InvalidDataTypeException(final String parameterName, final AdeptDataType expectedDataType,
		final AdeptDataType actualDataType) {
		this(String.format("The parameter '%s' is of type %s, not %s.", parameterName, expectedDataType, actualDataType),
			parameterName, expectedDataType, actualDataType);
	}

	/**
	 * @param message the message
	 * @param parameterName the name of the parameter
	 * @param expectedDataType the data type of the parameter
	 * @param actualDataType the data type it was accessed with, may be {@code null}
	 */
	protected InvalidDataTypeException(final String message, final String parameterName, final AdeptDataType expectedDataType,
		final AdeptDataType actualDataType) {
		super(message);
		this.parameterName = parameterName;
		this.expectedDataType = expectedDataType;
		this.actualDataType = actualDataType;
	}

	/** @return the name of the parameter */
	public String getParameterName() {
		return this.parameterName;
	}

	/** @return the data type of the parameter */
	public AdeptDataType getExpectedDataType() {
		return this.expectedDataType;
	}

	/** @return the data type the parameter was accessed with, or {@code null} */
	public AdeptDataType getActualDataType() {
		return this.actualDataType;
	}
}
