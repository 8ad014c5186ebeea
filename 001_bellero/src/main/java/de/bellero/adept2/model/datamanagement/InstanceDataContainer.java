package de.bellero.adept2.model.datamanagement;

import java.net.URI;
import java.util.Date;

/**
 * The data container of a process instance: its process input parameters, which are set when the
 * instance is started, and its output parameters.
 */
public interface InstanceDataContainer
extends DataContainer {

	/**
	 * @param parameterName an input parameter
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	void setNull(String parameterName) throws NoSuchParameterException;

	/**
	 * @param parameterName an input parameter
	 * @param value the value
	 * @throws InvalidDataTypeException if the parameter is of another type
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	void setInteger(String parameterName, long value) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName an input parameter
	 * @param value the value
	 * @throws InvalidDataTypeException if the parameter is of another type
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	void setFloat(String parameterName, double value) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName an input parameter
	 * @param value the value
	 * @throws InvalidDataTypeException if the parameter is of another type
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	void setBoolean(String parameterName, boolean value) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName an input parameter
	 * @param value the value
	 * @throws InvalidDataTypeException if the parameter is of another type
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	void setString(String parameterName, String value) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName an input parameter
	 * @param value the value
	 * @throws InvalidDataTypeException if the parameter is of another type
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	void setDate(String parameterName, Date value) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName an input parameter
	 * @param value the value
	 * @throws InvalidDataTypeException if the parameter is of another type
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	void setURI(String parameterName, URI value) throws InvalidDataTypeException, NoSuchParameterException;

	/**
	 * @param parameterName an input parameter
	 * @param value the value
	 * @throws InvalidDataTypeException if the parameter is of another type
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	void setUDT(String parameterName, UDTValue value) throws InvalidDataTypeException, NoSuchParameterException;
}
