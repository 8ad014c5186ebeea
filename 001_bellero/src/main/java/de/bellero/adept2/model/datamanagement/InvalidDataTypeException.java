package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * Thrown when the data type expected for a parameter is not the one found: a parameter read or
 * written as another type than its own.
 */
public class InvalidDataTypeException
extends Exception {

	private static final long serialVersionUID = 1L;

	private final String parameterName;

	private final AdeptDataType expectedDataType;

	private final AdeptDataType actualDataType;

	/**
	 * @param parameterName the name of the parameter
	 * @param expectedDataType the data type expected
	 * @param actualDataType the data type found, may be {@code null}
	 */
	public InvalidDataTypeException(final String parameterName, final AdeptDataType expectedDataType,
		final AdeptDataType actualDataType) {
		this(String.format("Parameter '%s': expected type %s, found %s.", parameterName, expectedDataType, actualDataType),
			parameterName, expectedDataType, actualDataType);
	}

	/**
	 * For a data element of a process instance, which has no parameter name.
	 *
	 * @param instanceID the ID of the instance
	 * @param dataElementID the ID of the data element
	 * @param expectedDataType the data type expected
	 * @param actualDataType the data type found, may be {@code null}
	 */
	public InvalidDataTypeException(final UUID instanceID, final int dataElementID, final AdeptDataType expectedDataType,
		final AdeptDataType actualDataType) {
		this(String.format("Data element %d of instance %s: expected type %s, found %s.", dataElementID, instanceID,
			expectedDataType, actualDataType), null, expectedDataType, actualDataType);
	}

	/**
	 * @param message the message
	 * @param parameterName the name of the parameter
	 * @param expectedDataType the data type expected
	 * @param actualDataType the data type found, may be {@code null}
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

	/** @return the data type expected */
	public AdeptDataType getExpectedDataType() {
		return this.expectedDataType;
	}

	/** @return the data type found, or {@code null} */
	public AdeptDataType getActualDataType() {
		return this.actualDataType;
	}
}
