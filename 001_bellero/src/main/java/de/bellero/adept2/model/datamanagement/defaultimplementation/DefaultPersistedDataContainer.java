/*
 * Gives read-only access to the persisted output data of one execution of a node: the instance ID,
 * node ID, iteration, output types and values, session state and savepoint history. Input maps are
 * empty, and every input read and every write (retrieve*, store*, ignoreValue, isNull,
 * storeSessionState, setSavepoint) throws UnsupportedOperationException. What works are the
 * stored* reads, ignoredValue and the savepoint queries, which delegate to
 * AbstractSavepointDataContainer. Equality and hashing extend the inherited subEquals and
 * subHashCode with the instance ID, node ID and node iteration.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class DefaultPersistedDataContainer extends AbstractSavepointDataContainer
		implements DataContainer {
	
	private static final long serialVersionUID = -3171056647515590696L;
	
	/**
	 * These three identity fields are set once in the constructor, returned by the getters, and
	 * compared in subEquals and subHashCode.
	 */
	private final UUID instanceID;
	private final int nodeID;
	private final int nodeIteration;
	
	public DefaultPersistedDataContainer(UUID instanceID, int nodeID, int nodeIteration,
			Map<String, AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues,
			byte[] sessionState,
			List<String> savepoints,
			Map<String, Map<String, Serializable>> spOutParamValues,
			Map<String, byte[]> spSessionStates,
			Map<String, String> userAttributes) {
		// Empty input type and value maps mean the container has no input parameters; output and
		// savepoint data go to the superclass unchanged.
		super(new HashMap<>(0), new HashMap<>(0), outParamTypes, outParamValues,
				sessionState, savepoints, null, spOutParamValues, spSessionStates, userAttributes);
		this.instanceID = instanceID;
		this.nodeID = nodeID;
		this.nodeIteration = nodeIteration;
	}
	
	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
		// Inputs are not available on a persisted container, so isNull and every retrieve* method
		// throw instead of reading.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public long retrieveInteger(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException {
		// Marking an output as ignored is a write, so it is rejected like the store* methods.
		throw new UnsupportedOperationException();
	}

	@Override
	public void storeBoolean(SessionToken session, String parameterName, boolean value)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void storeDate(SessionToken session, String parameterName, Date value)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void storeFloat(SessionToken session, String parameterName, double value)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void storeInteger(SessionToken session, String parameterName, long value)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void storeString(SessionToken session, String parameterName, String value)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void storeUDT(SessionToken session, String parameterName, UDTValue value)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void storeURI(SessionToken session, String parameterName, URI value)
			throws InvalidDataTypeException, NoSuchParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException {
		// The existence check comes first because getOutParamUnchecked is used for the value. For
		// example, asking for "foo" when no output has that name throws NoSuchParameterException
		// carrying "foo".
		if (!hasOutParam(parameterName)) {
			String msg = String.format("An output parameter with the name '%s' does not exist!", parameterName);
			throw new NoSuchParameterException(msg, parameterName);
		}
		// A persisted null output is reported as ignored.
		return getOutParamUnchecked(parameterName) == null;
	}
	
	@Override
	public boolean storedBoolean(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		// A null output reads as false here, as 0.0 in storedFloat and as 0L in storedInteger, so
		// unboxing never fails.
		return Objects.requireNonNullElse((Boolean) getOutParam(parameterName, AdeptDataType.BOOLEAN), false);
	}

	@Override
	public Date storedDate(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Date) getOutParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public double storedFloat(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return Objects.requireNonNullElse((Double) getOutParam(parameterName, AdeptDataType.FLOAT), 0.0);
	}

	@Override
	public long storedInteger(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return Objects.requireNonNullElse((Long) getOutParam(parameterName, AdeptDataType.INTEGER), 0L);
	}

	@Override
	public String storedString(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		// Reference outputs return null when the output was ignored.
		return (String) getOutParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public UDTValue storedUDT(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (UDTValue) getOutParam(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public URI storedURI(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (URI) getOutParam(parameterName, AdeptDataType.URI);
	}

	
	
	@Override
	public void storeSessionState(SessionToken session, byte[] sessionState) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public byte[] restoreSessionState(SessionToken session, String savepoint) {
		// Drops the session token and restores from the inherited savepoint-keyed state.
		return restoreSessionState(savepoint);
	}
	
	@Override
	public void setSavepoint(SessionToken session, String savepoint) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public List<String> getSavepoints(SessionToken session) {
		// Savepoint listings come from the persisted history held by the superclass, regardless of
		// session.
		return getSavepoints();
	}
	
	@Override
	public String getLastSavepoint(SessionToken session) {
		return getLastSavepoint();
	}
	
	

	@Override
	public UUID getInstanceID() {
		return instanceID;
	}
	
	@Override
	public int getNodeID() {
		return nodeID;
	}
	
	@Override
	public int getNodeIteration() {
		return nodeIteration;
	}
	
	@Override
	public Map<String, AdeptDataType> getUnsavedTypes() {
		return getOutputParameterTypes();
	}
	
	@Override
	public Collection<String> getUnsavedIgnoredParameters(String savepoint) {
		return super.getUnsavedIgnoredParameters(savepoint);
	}
	
	@Override
	public Map<String, Serializable> getUnsavedValues(String savepoint) {
		return super.getUnsavedValues(savepoint);
	}
	
	@Override
	public byte[] getUnsavedSessionState(String savepoint) {
		return super.getUnsavedSessionState(savepoint);
	}
	
	@Override
	public List<String> getUnsavedSavepoints() {
		return super.getUnsavedSavepoints();
	}
	
	@Override
	public void savedSavepoints(String[] savepoints) {
		super.savedSavepoints(savepoints);
	}
	
	@Override
	public boolean subEquals(Object obj) {
		// The superclass comparison runs first, so the cast below is reached only when
		// super.subEquals returned true.
		boolean ret = super.subEquals(obj);
		if (!ret) {
			return ret;
		}
		
		DataContainer other = (DataContainer) obj;
		// Objects.equals lets two containers with null instance IDs compare as equal.
		ret &= Objects.equals(getInstanceID(), other.getInstanceID());
		ret &= getNodeID() == other.getNodeID();
		ret &= getNodeIteration() == other.getNodeIteration();
		return ret;
	}

	@Override
	public int subHashCode() {
		// Seeded with the class and fed the same three fields that subEquals compares, so equal
		// containers get equal hashes.
		HashCalc hash = new HashCalc(getClass());
		hash.feed(super.subHashCode());
		hash.feed(getInstanceID());
		hash.feed(getNodeID());
		hash.feed(getNodeIteration());
		return hash.hashCode();
	}
}
