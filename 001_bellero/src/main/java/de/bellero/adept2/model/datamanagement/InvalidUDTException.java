package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

/**
 * Thrown when a parameter of a user-defined type is given a value of another user-defined type.
 */
public class InvalidUDTException
extends InvalidDataTypeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param parameterName the name of the parameter
	 * @param expectedUDTName the user-defined type of the parameter
	 * @param actualUDTName the user-defined type of the value
	 */
	public InvalidUDTException(final String parameterName, final String expectedUDTName, final String actualUDTName) {
		super(String.format("The parameter '%s' is of user-defined type %s, not %s.", parameterName, expectedUDTName,
			actualUDTName), parameterName, AdeptDataType.USERDEFINED, AdeptDataType.USERDEFINED);
	}
}
