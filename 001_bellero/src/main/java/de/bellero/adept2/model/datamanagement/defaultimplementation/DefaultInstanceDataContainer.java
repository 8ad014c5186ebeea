/*
 * Holds an activity's parameter data in memory. Inputs are written with the set* methods and read
 * with retrieve*, and outputs are written with store* and read with stored*. Storage and type
 * checks are handed to the inherited AbstractMemoryBasedDataContainer helpers (setInParam,
 * getInParam, setOutParam, getOutParam), whose throws clauses show they may reject an unknown name
 * or a wrong type. The container is bound to no instance or node, and it keeps no savepoints: the
 * "unsaved" accessors expose the current output state, and the session and savepoint methods throw
 * UnsupportedOperationException.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class DefaultInstanceDataContainer extends AbstractMemoryBasedDataContainer
		implements InstanceDataContainer {

	private static final long serialVersionUID = 6576199461949732356L;
	
	/**
	 * Creates one slot per parameter declared by the template: READ parameters become inputs and
	 * WRITE parameters become outputs, each with its declared type and a null value. A parameter
	 * returned for both access types gets both an input and an output slot.
	 */
	public DefaultInstanceDataContainer(Template template) {
		for (ProcessModelParameter param : template.getParameters(AccessType.READ)) {
			addInParamNull(param.getName(), param.getDataType());
		}
		for (ProcessModelParameter param : template.getParameters(AccessType.WRITE)) {
			addOutParamNull(param.getName(), param.getDataType());
		}
	}

	/**
	 * Builds the container from ready-made type and value maps for inputs and outputs plus user
	 * attributes, with no plugin information.
	 */
	public DefaultInstanceDataContainer(Map<String, AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues,
			Map<String, String> userAttributes) {
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, userAttributes);
	}
	
	/**
	 * Same as the map constructor above, but also passes the supported-plugins map and per-plugin
	 * data to the superclass.
	 */
	public DefaultInstanceDataContainer(Map<String, AdeptDataType> inParamTypes,
			Map<String, Serializable> inParamValues,
			Map<String, AdeptDataType> outParamTypes,
			Map<String, Serializable> outParamValues,
			Map<String, Set<String>> supportedPlugins,
			Map<String, PluginData> pluginData,
			Map<String, String> userAttributes) {
		super(inParamTypes, inParamValues, outParamTypes, outParamValues, supportedPlugins, pluginData, userAttributes);
	}

	
	/**
	 * Always false, so callers may use every set* and store* method on this container.
	 */
	@Override
	public boolean isReadOnly() {
		return false;
	}
	
	@Override
	public void setNull(String parameterName) throws NoSuchParameterException {
		this.setInParamNull(parameterName);
	}

	@Override
	public void setInteger(String parameterName, long value) throws InvalidDataTypeException, NoSuchParameterException {
		// The long is boxed to Long here, which is the type retrieveInteger later casts back to.
		this.setInParam(parameterName, value);
	}

	@Override
	public void setFloat(String parameterName, double value) throws InvalidDataTypeException, NoSuchParameterException {
		// Boxed to Double, matching the cast in retrieveFloat.
		this.setInParam(parameterName, value);
	}

	@Override
	public void setBoolean(String parameterName, boolean value) throws InvalidDataTypeException, NoSuchParameterException {
		this.setInParam(parameterName, value);
	}

	@Override
	public void setString(String parameterName, String value) throws InvalidDataTypeException, NoSuchParameterException {
		this.setInParam(parameterName, value);
	}

	@Override
	public void setDate(String parameterName, Date value) throws InvalidDataTypeException, NoSuchParameterException {
		this.setInParam(parameterName, value);
	}

	@Override
	public void setURI(String parameterName, URI value) throws InvalidDataTypeException, NoSuchParameterException {
		this.setInParam(parameterName, value);
	}

	@Override
	public void setUDT(String parameterName, UDTValue value) throws InvalidDataTypeException, NoSuchParameterException {
		this.setInParam(parameterName, value);
	}

	@Override
	public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
		return getInParamUnchecked(parameterName) == null;
	}

	@Override
	public long retrieveInteger(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		// getInParam is asked for the INTEGER type, and the result is unboxed from Long, so a null
		// input throws NullPointerException; check isNull first when the value may be unset.
		return (Long) this.getInParam(parameterName, AdeptDataType.INTEGER);
	}

	@Override
	public double retrieveFloat(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Double) this.getInParam(parameterName, AdeptDataType.FLOAT);
	}

	@Override
	public boolean retrieveBoolean(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Boolean) this.getInParam(parameterName, AdeptDataType.BOOLEAN);
	}

	@Override
	public String retrieveString(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		// Reference types pass a null input straight through to the caller instead of failing.
		return (String) getInParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public Date retrieveDate(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Date) getInParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public URI retrieveURI(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (URI) getInParam(parameterName, AdeptDataType.URI);
	}

	@Override
	public UDTValue retrieveUDT(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (UDTValue) getInParam(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException {
		// Ignoring an output means setting it to null; ignoredValue reads that null back as true.
		this.setOutParamNull(parameterName);
	}

	
	@Override
	public void storeInteger(SessionToken session, String parameterName, long value) throws InvalidDataTypeException,
			NoSuchParameterException {
		// Boxed to Long, the type storedInteger expects from getOutParam.
		this.setOutParam(parameterName, value);
	}

	@Override
	public void storeFloat(SessionToken session, String parameterName, double value) throws InvalidDataTypeException,
			NoSuchParameterException {
		this.setOutParam(parameterName, value);
	}

	@Override
	public void storeBoolean(SessionToken session, String parameterName, boolean value) throws InvalidDataTypeException,
			NoSuchParameterException {
		this.setOutParam(parameterName, value);
	}

	@Override
	public void storeString(SessionToken session, String parameterName, String value)
			throws InvalidDataTypeException, NoSuchParameterException {
		this.setOutParam(parameterName, value);
	}

	@Override
	public void storeDate(SessionToken session, String parameterName, Date value) throws InvalidDataTypeException,
			NoSuchParameterException {
		this.setOutParam(parameterName, value);
	}

	@Override
	public void storeURI(SessionToken session, String parameterName, URI value) throws InvalidDataTypeException,
			NoSuchParameterException {
		this.setOutParam(parameterName, value);
	}

	@Override
	public void storeUDT(SessionToken session, String parameterName, UDTValue value) throws InvalidDataTypeException,
			NoSuchParameterException {
		this.setOutParam(parameterName, value);
	}

	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException {
		// Any null output counts as ignored, including one that was seeded as null by the template
		// constructor and never stored.
		return getOutParamUnchecked(parameterName) == null;
	}

	@Override
	public long storedInteger(String parameterName) throws InvalidDataTypeException,
			NoSuchParameterException {
		// A null output falls back to 0L instead of failing when unboxed. For example, after
		// ignoreValue on "x", storedInteger("x") returns 0.
		return Objects.requireNonNullElse((Long) this.getOutParam(parameterName, AdeptDataType.INTEGER), 0L);
	}

	@Override
	public double storedFloat(String parameterName) throws InvalidDataTypeException,
			NoSuchParameterException {
		// An ignored or unset float output reads as 0.0.
		return Objects.requireNonNullElse((Double) this.getOutParam(parameterName, AdeptDataType.FLOAT), 0.0);
	}

	@Override
	public boolean storedBoolean(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		// An ignored or unset boolean output reads as false.
		return Objects.requireNonNullElse((Boolean) this.getOutParam(parameterName, AdeptDataType.BOOLEAN), false);
	}

	@Override
	public String storedString(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		// Reference types return null for an ignored output, so callers can't tell it apart from a
		// null stored value.
		return (String) getOutParam(parameterName, AdeptDataType.STRING);
	}

	@Override
	public Date storedDate(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (Date) getOutParam(parameterName, AdeptDataType.DATE);
	}

	@Override
	public URI storedURI(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (URI) getOutParam(parameterName, AdeptDataType.URI);
	}

	@Override
	public UDTValue storedUDT(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
		return (UDTValue) getOutParam(parameterName, AdeptDataType.USERDEFINED);
	}

	@Override
	public UUID getInstanceID() {
		return null;
	}

	@Override
	public int getNodeID() {
		// Returns a fixed Integer.MIN_VALUE because the container is bound to no node;
		// getNodeIteration does the same.
		return Integer.MIN_VALUE;
	}
	
	@Override
	public int getNodeIteration() {
		return Integer.MIN_VALUE;
	}

	@Override
	public byte[] getUnsavedSessionState(String savepoint) {
		return null;
	}

	@Override
	public List<String> getUnsavedSavepoints() {
		return Collections.emptyList();
	}
	
	@Override
	public void savedSavepoints(String[] savepoints) {
		// no savepoints are kept, so there is nothing to mark as saved
	}

	@Override
	public Map<String, AdeptDataType> getUnsavedTypes() {
		return getOutputParameterTypes();
	}

	@Override
	public Collection<String> getUnsavedIgnoredParameters(String savepoint) {
		return getIgnoredOutputParameters();
	}

	@Override
	public Map<String, Serializable> getUnsavedValues(String savepoint) {
		return getOutputParameterValues();
	}

	
	
	
	@Override
	public String getLastSavepoint(SessionToken session) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getSavepoints(SessionToken session) {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] restoreSessionState(SessionToken session, String savepoint) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSavepoint(SessionToken session, String savepointId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void storeSessionState(SessionToken session, byte[] sessionState) {
		throw new UnsupportedOperationException();
	}
}
