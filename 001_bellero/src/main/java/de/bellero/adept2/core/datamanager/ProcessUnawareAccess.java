package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.processmodel.Instance;

import java.net.URI;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

/**
 * The access to the data of a process instance from outside its activities, by the ID of the instance and of a data
 * element. An external value is written by an application beside the process; each store keeps a new value, and the
 * newest is read. The latest value is the newest value written by an activity and validated. The typed methods throw
 * an {@link InvalidDataTypeException} if the data element does not have their type.
 */
public interface ProcessUnawareAccess
{
	/**
	 * @return whether the newest external value is <code>null</code>
	 */
	boolean isExternalValueNull( SessionToken session, UUID instanceID, int dataElementID );

	/**
	 * Stores <code>null</code> as the new external value.
	 */
	void setNullExternal( SessionToken session, UUID instanceID, int dataElementID );

	/**
	 * @return the newest external value
	 */
	boolean retrieveExternalBooleanValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the newest external value
	 */
	Date retrieveExternalDateValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the newest external value
	 */
	double retrieveExternalFloatValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the newest external value
	 */
	long retrieveExternalIntegerValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the newest external value
	 */
	String retrieveExternalStringValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the newest external value
	 */
	UDTValue retrieveExternalUDTValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the newest external value as a stream of its bytes
	 */
	ServerUDTInputStream retrieveExternalUDTValueIncrementally( SessionToken session, UUID instanceID, int dataElementID )
			throws InvalidDataTypeException;

	/**
	 * @return the newest external value
	 */
	URI retrieveExternalURIValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * Stores a new external value.
	 */
	void storeBooleanExternal( SessionToken session, UUID instanceID, int dataElementID, boolean value ) throws InvalidDataTypeException;

	/**
	 * Stores a new external value.
	 */
	void storeDateExternal( SessionToken session, UUID instanceID, int dataElementID, Date value ) throws InvalidDataTypeException;

	/**
	 * Stores a new external value.
	 */
	void storeFloatExternal( SessionToken session, UUID instanceID, int dataElementID, double value ) throws InvalidDataTypeException;

	/**
	 * Stores a new external value.
	 */
	void storeIntegerExternal( SessionToken session, UUID instanceID, int dataElementID, long value ) throws InvalidDataTypeException;

	/**
	 * Stores a new external value.
	 */
	void storeStringExternal( SessionToken session, UUID instanceID, int dataElementID, String value ) throws InvalidDataTypeException;

	/**
	 * Stores a new external value.
	 */
	void storeUDTExternal( SessionToken session, UUID instanceID, int dataElementID, UDTValue value ) throws InvalidDataTypeException;

	/**
	 * Stores a new external value.
	 */
	void storeURIExternal( SessionToken session, UUID instanceID, int dataElementID, URI value ) throws InvalidDataTypeException;

	/**
	 * @return whether the latest value is <code>null</code> (also if there is none)
	 */
	boolean isLatestValueNull( SessionToken session, UUID instanceID, int dataElementID );

	/**
	 * @return the latest value
	 */
	boolean retrieveLatestBooleanValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the latest value
	 */
	Date retrieveLatestDateValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the latest value
	 */
	double retrieveLatestFloatValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the latest value
	 */
	long retrieveLatestIntegerValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the latest value
	 */
	String retrieveLatestStringValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the latest value
	 */
	UDTValue retrieveLatestUDTValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the latest value as a stream of its bytes
	 */
	ServerUDTInputStream retrieveLatestUDTValueIncrementally( SessionToken session, UUID instanceID, int dataElementID )
			throws InvalidDataTypeException;

	/**
	 * @return the latest value
	 */
	URI retrieveLatestURIValue( SessionToken session, UUID instanceID, int dataElementID ) throws InvalidDataTypeException;

	/**
	 * @return the public data elements of the instance with their latest values, as parameters named by the data
	 *         elements
	 */
	ParameterDataContext getPublicDataContext( SessionToken session, Instance instance );

	/**
	 * @param dataElementIDs
	 *            the IDs of the data elements
	 * @return the data elements with their latest values, as input parameters named by the data elements
	 */
	InputDataContainer getInputDataContainer( SessionToken session, Instance instance, Set<Integer> dataElementIDs );
}
