package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface DataContainer extends InputDataContainer {
  /**
   * the serial version UID
   */
  public static final long serialVersionUID = -8490531611350813307L;

  /**
   * Getter for <b><code>readOnly</code></b>.
   *
   * @return true if the data container is read-only, otherwise false.
   */
  boolean isReadOnly();

  /**
   * Ignores a write to a parameter.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void ignoreValue(SessionToken sessionToken, String parameterName) throws NoSuchParameterException;

  /**
   * Returns whether a write to the parameter has happened and been ignored... or not.
   *
   * @param parameterName
   *          the name of the parameter
   * @return true if value ignored, otherwise false
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  boolean ignoredValue(String parameterName) throws NoSuchParameterException;

  /**
   * Stores an integer value for the given parameter.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeInteger(SessionToken sessionToken, String parameterName, long value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves an integer value of a parameter from this data container.
   *
   * @param parameterName
   *          the name of the parameter
   * @return the integer value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  long storedInteger(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a float value for the given parameter.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeFloat(SessionToken sessionToken, String parameterName, double value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a float value of a parameter from this data container.
   *
   * @param parameterName
   *          the name of the parameter
   * @return the float value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  double storedFloat(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a boolean value for the given parameter.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeBoolean(SessionToken sessionToken, String parameterName, boolean value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a boolean value of a parameter from this data container.
   *
   * @param parameterName
   *          the name of the parameter
   * @return the boolean value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  boolean storedBoolean(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a String value for the given parameter.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeString(SessionToken sessionToken, String parameterName, String value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a String value of a parameter from this data container.
   *
   * @param parameterName
   *          the name of the parameter
   * @return the String value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  String storedString(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a date value for the given parameter.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeDate(SessionToken sessionToken, String parameterName, Date value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a date value of a parameter from this data container.
   *
   * @param parameterName
   *          the name of the parameter
   * @return the date value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  Date storedDate(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a URI value for the given parameter.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeURI(SessionToken sessionToken, String parameterName, URI value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a URI value of a parameter from this data container.
   *
   * @param parameterName
   *          the name of the parameter
   * @return the URI value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  URI storedURI(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores an {@link UDTValue} value for the given parameter.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @param value
   *          the value to store
   * @throws InvalidDataTypeException
   *           if the value could not be stored. This exception can be caused by an incompatible data type, an invalid
   *           value or a read-only data container
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  void storeUDT(SessionToken sessionToken, String parameterName, UDTValue value) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves an {@link UDTValue} value of a parameter from this data container.
   *
   * @param parameterName
   *          the name of the parameter
   * @return the UDT value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  UDTValue storedUDT(String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Stores a serialized session state.
   *
   * @param sessionToken
   *          a valid session token
   * @param data
   *          the actual serialized state
   */
  void storeSessionState(SessionToken sessionToken, byte[] data);

  /**
   * Restores data from the given session state (The storage for this format wins)
   *
   * @param sessionToken
   *          a valid session token
   * @param format
   *          the format of the session state to retrieve
   * @return a byte array containing the session state for the given format, <tt>null</tt> if no such state available.
   */
  byte[] restoreSessionState(SessionToken sessionToken, String format);

  /**
   * Creates a savepoint with the specified name, overwrites a savepoint with the same name if existing
   *
   * @param token
   *          a valid session token
   * @param name
   *          the name of the savepoint
   */
  void setSavepoint(SessionToken token, String name);

  /**
   * @param token
   *          a valid session token
   * @return the names of all existing savepoints in order of creation, order of prior or later modification
   */
  List<String> getSavepoints(SessionToken token);

  /**
   *
   * @param token
   *          a valid session token
   * @return name of the most recently set savepoint
   */
  String getLastSavepoint(SessionToken token);

  /**
   * @return instance ID this data container is related to
   */
  UUID getInstanceID();

  /**
   * @return node ID this data container is related to
   */
  int getNodeID();

  /**
   * @return iteration counter of the node this data container is related to
   */
  int getNodeIteration();

  /**
   * Method to get the current unsaved parameter types.
   *
   * @return unsaved parameter types the data container
   */
  Map<String, ProcessConstants.AdeptDataType> getUnsavedTypes();

  /**
   * Method to get the unsaved ignored parameters.
   *
   * @param format
   *          of the serialized session state
   * @return unsaved ignored parameters
   */
  Collection<String> getUnsavedIgnoredParameters(String format);

  /**
   * Method to get the unsaved parameter values.
   *
   * @param format
   *          of the serialized session state
   * @return unsaved parameter values of the data container
   */
  Map<String, Serializable> getUnsavedValues(String format);

  /**
   * Method to get the current unsaved session state with its format.
   *
   * @param format
   *          of the serialized session state
   * @return the session state of the data container
   */
  byte[] getUnsavedSessionState(String format);

  /**
   * Method to get the names of the current unsaved savepoints
   *
   * @return the names of the current unsaved savepoints
   */
  List<String> getUnsavedSavepoints();

  /**
   * Method to notify that the savepoints of the names in the parameter are now saved.
   *
   * @param names
   *          the names of the savepoints that are now saved
   */
  void savedSavepoints(String[] names);
}
