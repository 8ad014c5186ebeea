/*
 * Holds one node's input and output parameters for a given process instance, node and iteration,
 * and adds write access to the savepoint-aware superclass. Reads go through getInParam and
 * getInParamNull, writes through setOutParam and setOutParamNull, and the stored and ignored
 * accessors read the output side back. Each method that takes a SessionToken ignores it and calls
 * the session-less superclass variant of the same operation. The unsaved accessors expose output
 * types, values, ignored names and session states per savepoint, and savedSavepoints takes back
 * the names of savepoints that have been handled. Equality and hashing extend the superclass
 * versions with instance ID, node ID and iteration.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.AbstractSavepointDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Implementation of a DataContainer which allows one to store unsaved data.
 */
public class DbDataContainer extends AbstractSavepointDataContainer implements DataContainer {

	private static final long serialVersionUID = 1251195012996374844L;

	/**
	 * Identify the process instance, node and pass through that node that this container belongs
	 * to; they are set once in a constructor and take part in subEquals and subHashCode.
	 */
	private final UUID instanceID;
	private final int nodeID;
	private final int iteration;

	/**
	 * Builds a container without plugin information; the savepoint list, savepoint session states
	 * and savepoint output values are handed to the superclass as given.
	 */
	protected DbDataContainer(UUID instanceID, int nodeID, int nodeIteration, Map<String, AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues, Map<String, AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues, byte[] sessionState, List<String> savepoints,
			Map<String, byte[]> spSessionStates, Map<String, Map<String, Serializable>> spOutParamValues,
			Map<String, String> userAttributes) {
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, sessionState, savepoints, savepoints,
				spOutParamValues, spSessionStates, userAttributes);
		this.instanceID = instanceID;
		this.nodeID = nodeID;
		this.iteration = nodeIteration;
	}

	/**
	 * Same as the constructor above, but also passes the supported plugins and plugin data per key
	 * on to the superclass.
	 */
	protected DbDataContainer(UUID instanceID, int nodeID, int nodeIteration, Map<String, AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues, Map<String, AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues, byte[] sessionState, List<String> savepoints,
			Map<String, byte[]> spSessionStates, Map<String, Map<String, Serializable>> spOutParamValues,
			Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginData,
			Map<String, String> userAttributes) {
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, sessionState, savepoints, savepoints,
				spOutParamValues, spSessionStates, supportedPlugins, pluginData, userAttributes);
		this.instanceID = instanceID;
		this.nodeID = nodeID;
		this.iteration = nodeIteration;
	}

	@Override
	public boolean isReadOnly() {
		// we allow you to write on this container
		return false;
	}

	/**
	 * Checks only the input side; whether an output parameter was ignored is answered separately
	 * by ignoredValue.
	 */
	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
		return getInParamNull(parameterName);
	}

	/**
	 * Each retrieve method looks up an input parameter by name together with the expected
	 * AdeptDataType and casts the result; for boolean, double and long returns the cast also
	 * unboxes the value.
	 */
	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		return (boolean) getInParam(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		return (Date) getInParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		return (double) getInParam(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public long retrieveInteger(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		return (long) getInParam(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		return (String) getInParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		return (UDTValue) getInParam(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		return (URI) getInParam(parameterName, AdeptDataType.URI);
	}

	/**
	 * Marks the output parameter as null instead of storing a value, and ignoredValue reads this
	 * back through getOutParamNull.
	 */
	@Override
	public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException {
		setOutParamNull(parameterName);
	}

	/**
	 * The store methods pass the value on unchanged; primitives are autoboxed to Boolean, Double
	 * and Long, the wrapper types that the matching stored methods cast back to.
	 */
	@Override
	public void storeBoolean(SessionToken session, String parameterName, boolean value)
			throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeDate(SessionToken session, String parameterName, Date value)
			throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeFloat(SessionToken session, String parameterName, double value)
			throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeInteger(SessionToken session, String parameterName, long value)
			throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeString(SessionToken session, String parameterName, String value)
			throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeUDT(SessionToken session, String parameterName, UDTValue value)
			throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public void storeURI(SessionToken session, String parameterName, URI value)
			throws InvalidDataTypeException, NoSuchParameterException {
		setOutParam(parameterName, value);
	}

	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException {
		return getOutParamNull(parameterName);
	}

	@Override
	public boolean storedBoolean(String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		// A value ignored through ignoreValue reads back as null, which gives false.
		return Objects.requireNonNullElse((Boolean) getOutParam(parameterName, AdeptDataType.BOOLEAN), false);
	}

	/**
	 * Reference types are returned as they are, so an ignored date, string, UDT or URI reads back
	 * as null.
	 */
	@Override
	public Date storedDate(String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		return (Date) getOutParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public double storedFloat(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		// Uses the same null fallback as storedBoolean, so an ignored float reads as 0.0 instead
		// of failing when unboxed to double.
		return Objects.requireNonNullElse((Double) getOutParam(parameterName, AdeptDataType.FLOAT), 0.0);
	}

	@Override
	public long storedInteger(String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		// An ignored integer reads back as 0L through the same fallback.
		return Objects.requireNonNullElse((Long) getOutParam(parameterName, AdeptDataType.INTEGER), 0L);
	}

	@Override
	public String storedString(String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		return (String) getOutParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public UDTValue storedUDT(String parameterName)
			throws InvalidDataTypeException, NoSuchParameterException {
		return (UDTValue) getOutParam(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public URI storedURI(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (URI) getOutParam(parameterName, AdeptDataType.URI);
	}

	/**
	 * The session token is not used; the byte array is handed straight to the superclass store.
	 */
	@Override
	public void storeSessionState(SessionToken session, byte[] sessionState) {
		storeSessionState(sessionState);
	}

	/**
	 * Returns whatever session state the superclass keeps for the named savepoint, again without
	 * looking at the session.
	 */
	@Override
	public byte[] restoreSessionState(SessionToken session, String savepoint) {
		return restoreSessionState(savepoint);
	}

	@Override
	public void setSavepoint(SessionToken session, String savepoint) {
		setSavepoint(savepoint);
	}

	@Override
	public List<String> getSavepoints(SessionToken session) {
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
		return iteration;
	}

	/**
	 * Unsaved data lives on the output side, so its types are the output parameter types.
	 */
	@Override
	public Map<String, AdeptDataType> getUnsavedTypes() {
		return getOutputParameterTypes();
	}

	/**
	 * The unsaved accessors forward unchanged to the superclass, so their results depend only on
	 * the savepoint name passed in.
	 */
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

	/**
	 * Reports the given savepoint names to the superclass; the superclass keeps whatever effect
	 * this has on later calls to getUnsavedSavepoints.
	 */
	@Override
	public void savedSavepoints(String[] savepoints) {
		super.savedSavepoints(savepoints);
	}

	@Override
	public boolean subEquals(Object obj) {
		boolean ret = super.subEquals(obj);

		// check preconditions
		if (ret == false)
			return ret;
		// The cast relies on a true result from super.subEquals meaning that obj is a
		// DbDataContainer.
		DbDataContainer other = (DbDataContainer) obj;

		// check content
		ret &= Objects.equals(instanceID, other.instanceID);
		// Two containers with equal parameter content still differ when they belong to another
		// instance, node or iteration, for example node 4 in iteration 1 and node 4 in iteration
		// 2.
		ret &= this.nodeID == other.nodeID;
		ret &= this.iteration == other.iteration;

		if (ret == false)
			return ret;

		return ret;
	}

	@Override
	public int subHashCode() {
		// Seeds the hash with the runtime class, then feeds the superclass hash and the same three
		// fields that subEquals compares, so containers that are equal also hash alike.
		HashCalc hash = new HashCalc(this.getClass());
		hash.feed(super.subHashCode());
		hash.feed(instanceID);
		hash.feed(nodeID);
		hash.feed(iteration);
		return hash.hashCode();
	}

}
