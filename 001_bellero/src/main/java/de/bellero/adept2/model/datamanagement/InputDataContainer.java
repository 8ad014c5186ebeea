package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;

/**
 * The read view of a parameter container: a null check and one retrieve method per value kind,
 * each taking a session token. Integers come back as long and floats as double, the same types
 * DataContainer stores. Use isNull before reading an integer, float or boolean, because a
 * primitive return cannot carry null. A retrieve can fail for an unknown parameter name or for a
 * type mismatch, with separate exceptions for each. Being Serializable, implementations must
 * serialize with everything they hold, since InvalidDataContainerException keeps a reference to
 * one in a field.
 */
public interface InputDataContainer extends Serializable, UserAttributeContainer, PluginDataContainer {

  /**
   * the serialVersionUID
   */
  public static final long serialVersionUID = -4312001807149337108L;

  /**
   * Retrieve whether the value is null.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @return <code>true</code> if the value is null, otherwise <code>false</code>
   * @throws NoSuchParameterException
   *           if the parameter could not be found
   */
  boolean isNull(SessionToken sessionToken, String parameterName) throws NoSuchParameterException;

  /**
   * Retrieves an integer value of a parameter from this data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @return the integer value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  long retrieveInteger(SessionToken sessionToken, String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a float value of a parameter from this data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @return the float value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  double retrieveFloat(SessionToken sessionToken, String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a boolean value of a parameter from this data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @return the boolean value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  boolean retrieveBoolean(SessionToken sessionToken, String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a String value of a parameter from this data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @return the String value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  String retrieveString(SessionToken sessionToken, String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a date value of a parameter from this data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @return the date value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  Date retrieveDate(SessionToken sessionToken, String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves a URI value of a parameter from this data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @return the URI value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  URI retrieveURI(SessionToken sessionToken, String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

  /**
   * Retrieves an UDT value of a parameter from this data container.
   *
   * @param sessionToken
   *          a valid session token
   * @param parameterName
   *          the name of the parameter
   * @return the UDT value
   * @throws InvalidDataTypeException
   *           if the retrieval went wrong
   * @throws NoSuchParameterException
   *           if the parameter could not be find
   */
  UDTValue retrieveUDT(SessionToken sessionToken, String parameterName) throws InvalidDataTypeException, NoSuchParameterException;

}
