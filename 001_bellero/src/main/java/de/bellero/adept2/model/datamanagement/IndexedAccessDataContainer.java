package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.util.Date;

public interface IndexedAccessDataContainer extends InputDataContainer {
  /** the serialVersionUID */
  public static final long serialVersionUID = -2802420760847128773L;

  /**
   * Returns the wrapped data container.
   *
   * @return the wrapped data container, never <code>null</code>
   */
  DataContainer getWrappedDataContainer();

  /**
   * Retrieve whether the indexed value is null.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return <code>true</code> if the value is null, otherwise <code>false</code>
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  boolean isNull(SessionToken sessionToken, String parameterName, int index) throws NoSuchParameterException;

  /**
   * Retrieves an integer value of an indexed parameter from the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the integer value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  long retrieveInteger(SessionToken sessionToken, String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a float value of an indexed parameter from the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the float value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  double retrieveFloat(SessionToken sessionToken, String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a boolean value of an indexed parameter from the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the boolean value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  boolean retrieveBoolean(SessionToken sessionToken, String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a String value of an indexed parameter from the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the String value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  String retrieveString(SessionToken sessionToken, String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a date value of an indexed parameter from the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the date value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  Date retrieveDate(SessionToken sessionToken, String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a URI value of an indexed parameter from the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the URI value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  URI retrieveURI(SessionToken sessionToken, String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a UDT value of an indexed parameter from the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the UDT value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  UDTValue retrieveUDT(SessionToken sessionToken, String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Ignores a write to an indexed parameter of the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void ignoreValue(SessionToken sessionToken, String parameterName, int index) throws NoSuchParameterException;

  /**
   * Returns whether a write to the indexed parameter has happened and been ignored... or not.
   *
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return true if value ignored, otherwise false
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  boolean ignoredValue(String parameterName, int index) throws NoSuchParameterException;

  /**
   * Stores an integer value for the given indexed parameter of the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter to store the value, or <code>-1</code> to interpret this
   *          parameter as a non-list data object
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeInteger(SessionToken sessionToken, String parameterName, int index, long value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves an integer value of an indexed parameter from the wrapped data container. Always reads from the
   * underlying data container, not from the internal buffer.
   *
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the integer value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  long storedInteger(String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a float value for the given indexed parameter of the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeFloat(SessionToken sessionToken, String parameterName, int index, double value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a float value of an indexed parameter from the wrapped data container. Always reads from the underlying
   * data container, not from the internal buffer.
   *
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the float value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  double storedFloat(String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a boolean value for the given indexed parameter of the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeBoolean(SessionToken sessionToken, String parameterName, int index, boolean value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a boolean value of an indexed parameter from the wrapped data container. Always reads from the
   * underlying data container, not from the internal buffer.
   *
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the boolean value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  boolean storedBoolean(String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a String value for the given indexed parameter of the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeString(SessionToken sessionToken, String parameterName, int index, String value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a String value of an indexed parameter from the wrapped data container. Always reads from the underlying
   * data container, not from the internal buffer.
   *
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the String value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  String storedString(String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a date value for the given indexed parameter of the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeDate(SessionToken sessionToken, String parameterName, int index, Date value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a date value of an indexed parameter from the wrapped data container. Always reads from the underlying
   * data container, not from the internal buffer.
   *
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the date value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  Date storedDate(String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a URI value for the given indexed parameter of the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeURI(SessionToken sessionToken, String parameterName, int index, URI value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a URI value of an indexed parameter from the wrapped data container. Always reads from the underlying
   * data container, not from the internal buffer.
   *
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the URI value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  URI storedURI(String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores an UDT value for the given indexed parameter of the wrapped data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeUDT(SessionToken sessionToken, String parameterName, int index, UDTValue value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves an UDT value of an indexed parameter from the wrapped data container. Always reads from the underlying
   * data container, not from the internal buffer.
   *
   * @param parameterName
   *          the name of the parameter
   * @param index
   *          the index of the value within the parameter, or <code>-1</code> to interpret this parameter as a non-list
   *          data object
   * @return the UDT value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  UDTValue storedUDT(String parameterName, int index) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Validates the values stored for parameters of the given index.
   *
   * @param sessionToken
   *          a valid session token
   * @param index
   *          the index of the values within the parameters to validate, or <code>-1</code> to validate all non-list
   *          data objects
   * @throws ValidationFailedException
   *           if the validation failed
   */
  void validateWrittenValues(SessionToken sessionToken, int index) throws ValidationFailedException;

  /**
   * Checks the internal state and returns whether all write operations to indexed parameters have been validated yet
   * by a previous call to {@link #validateWrittenValues(SessionToken, int)}. Returns <code>true</code> if the internal
   * state is empty, which means, that either no data has been written to indexed parameters, or the wrapped data
   * container has been flushed correctly after all parameter values have been validated.
   *
   * @return <code>false</code> if there are indexed parameter values that have not been validated, otherwise
   *         <code>true</code>
   */
  boolean validatedAll();

  /**
   * Flushes all the data back into the wrapped data container. Make sure to call {@link #validateWrittenValues(de.bellero.adept2.base.sessionmanagement.SessionToken, int)} before to
   * reduce the risk to get an {@link InvalidDataContainerException}! You should also make sure to call
   * {@link #validatedAll()} to ensure that there are no unvalidated values before flushing! An exception will be thrown
   * during flush if there is no matching entry for the values in the wrapped data container, or the data types do not
   * match.
   *
   * @param sessionToken
   *          a valid session token
   * @throws InvalidDataContainerException
   *           if the flush operation has failed
   */
  void flush(SessionToken sessionToken) throws InvalidDataContainerException;
}
