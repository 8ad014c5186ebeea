package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;

import java.net.URI;
import java.util.Date;

/**
 * The input parameters of an executable business process as an application reads them.
 */
public interface InputDataContext {

	/**
	 * @param parameterName a parameter
	 * @return whether it holds no value
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	boolean isNull(String parameterName) throws NoSuchParameterException;

	/**
	 * @param parameterName a parameter of type {@code BOOLEAN}
	 * @return its value
	 * @throws InvalidDataTypeException if it is of another type
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	boolean retrieveBooleanParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName a parameter of type {@code DATE}
	 * @return its value
	 * @throws InvalidDataTypeException if it is of another type
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	Date retrieveDateParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName a parameter of type {@code FLOAT}
	 * @return its value
	 * @throws InvalidDataTypeException if it is of another type
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	double retrieveFloatParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName a parameter of type {@code INTEGER}
	 * @return its value
	 * @throws InvalidDataTypeException if it is of another type
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	long retrieveIntegerParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName a parameter of type {@code STRING}
	 * @return its value
	 * @throws InvalidDataTypeException if it is of another type
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	String retrieveStringParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName a parameter of type {@code USERDEFINED}
	 * @return its value
	 * @throws InvalidDataTypeException if it is of another type
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	UDTValue retrieveUDTParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName a parameter of type {@code URI}
	 * @return its value
	 * @throws InvalidDataTypeException if it is of another type
	 * @throws NoSuchParameterException if there is no such parameter
	 */
	URI retrieveURIParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;
}
