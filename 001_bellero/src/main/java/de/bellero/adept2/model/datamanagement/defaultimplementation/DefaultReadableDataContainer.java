/*
 * Holds a read-only snapshot of one activity's input and output parameters, together with its
 * process instance ID, node ID, node iteration, one savepoint name and one session-state byte
 * array. The typed read methods first ask whether the stored value is null and, if so, return a
 * fixed default (0, 0.0, false or null). Only otherwise do they call the superclass's typed
 * lookup, which declares InvalidDataTypeException. Every store, ignore, savepoint-setting and
 * unsaved-data method throws UnsupportedOperationException. Equality and hashing extend the
 * superclass's subEquals and subHashCode with the fields held here.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Read-only version of a data container; all store and savepoint modifying
 * operations are unsupported.
 */
public class DefaultReadableDataContainer extends AbstractMemoryBasedDataContainer implements DataContainer {

    private static final long serialVersionUID = -26609075255779669L;

    private final UUID instanceID;
    private final int nodeID;
    private final int nodeIteration;
    /**
     * Savepoint name fixed at construction; it is null when the shorter constructor is used, and
     * it is the only savepoint this container ever reports.
     */
    private String lastSavepoint;
    /**
     * Session state saved under lastSavepoint; it is copied on the way in and on the way out, so
     * no caller shares this array.
     */
    private final byte[] sessionState;

    /**
     * @param instanceID
     *            the ID of the process instance
     * @param nodeID
     *            the ID of the activity of which the copy is created
     */
    public DefaultReadableDataContainer(Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
            Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues, UUID instanceID,
            int nodeID, int nodeIteration) {
        // Passes no savepoint and no session state, so for containers built this way
        // restoreSessionState returns null for every savepoint name.
        this(inParamTypes, inParamValues, outParamTypes, outParamValues, instanceID, nodeID, nodeIteration, null, null);
    }

    public DefaultReadableDataContainer(Map<String, AdeptDataType> inParamTypes, Map<String, Serializable> inParamValues,
            Map<String, AdeptDataType> outParamTypes, Map<String, Serializable> outParamValues, UUID instanceId, int nodeId,
            int nodeIteration, String lastSavepoint, byte[] sessionState) {
        super(inParamTypes, inParamValues, outParamTypes, outParamValues);
        this.instanceID = instanceId;
        this.nodeID = nodeId;
        this.nodeIteration = nodeIteration;
        this.lastSavepoint = lastSavepoint;
        // Cloning keeps later changes to the caller's array from reaching this container; a null
        // array is kept as null rather than cloned.
        if (sessionState != null) {
            this.sessionState = sessionState.clone();
        } else {
            this.sessionState = null;
        }
    }

    @Override
    public boolean isReadOnly() {
        // Callers can check this before writing, since every store method below throws regardless
        // of its arguments.
        return true;
    }

    @Override
    public boolean ignoredValue(String parameterName) throws NoSuchParameterException {
        // Rejects a blank name before any lookup; the typed stored* methods repeat this check
        // before calling here.
        ArgChecks.notBlank(parameterName, "parameterName");

        // An output parameter counts as ignored when its stored value is null. The lookup here is
        // the unchecked variant, so the parameter's declared type plays no part in this answer.
        return getOutParamUnchecked(parameterName) == null;
    }

    @Override
    public long storedInteger(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        // The null check happens before the typed lookup. Example: if output "count" holds null,
        // storedInteger("count") returns 0L even when "count" is declared as another type, because
        // getOutParam is never reached.
        if (ignoredValue(parameterName)) {
            return 0L;
        }
        // The typed lookup validates the parameter against INTEGER. The returned object is then
        // cast to Long and unboxed to the primitive result.
        return (Long) getOutParam(parameterName, AdeptDataType.INTEGER);
    }

    @Override
    public double storedFloat(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (ignoredValue(parameterName)) {
            // Default for an ignored FLOAT output; the same null-first pattern is used by every
            // stored* method, with null for the object-typed ones.
            return 0.0;
        }
        return (Double) getOutParam(parameterName, AdeptDataType.FLOAT);
    }

    @Override
    public boolean storedBoolean(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (ignoredValue(parameterName)) {
            // A null BOOLEAN output reads as false, so callers cannot tell an ignored value from a
            // stored false without calling ignoredValue.
            return false;
        }
        return (Boolean) getOutParam(parameterName, AdeptDataType.BOOLEAN);
    }

    @Override
    public String storedString(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (ignoredValue(parameterName)) {
            // String, date, URI and UDT outputs return null when ignored, which matches a stored
            // null.
            return null;
        }
        return (String) getOutParam(parameterName, AdeptDataType.STRING);
    }

    @Override
    public Date storedDate(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (ignoredValue(parameterName)) {
            return null;
        }
        return (Date) getOutParam(parameterName, AdeptDataType.DATE);
    }

    @Override
    public URI storedURI(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (ignoredValue(parameterName)) {
            return null;
        }
        return (URI) getOutParam(parameterName, AdeptDataType.URI);
    }

    @Override
    public UDTValue storedUDT(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (ignoredValue(parameterName)) {
            return null;
        }
        return (UDTValue) getOutParam(parameterName, AdeptDataType.USERDEFINED);
    }

    @Override
    public boolean isNull(SessionToken session, String parameterName) throws NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        // Reads input parameters, not outputs. The session token is accepted but not used by this
        // check or by any retrieve* method.
        return getInParamUnchecked(parameterName) == null;
    }

    @Override
    public long retrieveInteger(SessionToken session, String parameterName) throws InvalidDataTypeException,
            NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        // The same default-before-type-check order applies to inputs. Example: a null input
        // "amount" gives 0L from retrieveInteger, whatever its declared type.
        if (isNull(session, parameterName)) {
            return 0L;
        }
        // Only a non-null input reaches the typed lookup, which may throw InvalidDataTypeException
        // on a type mismatch before the cast to Long.
        return (Long) getInParam(parameterName, AdeptDataType.INTEGER);
    }

    @Override
    public double retrieveFloat(SessionToken session, String parameterName) throws InvalidDataTypeException,
            NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (isNull(session, parameterName)) {
            return 0.0;
        }
        return (Double) getInParam(parameterName, AdeptDataType.FLOAT);
    }

    @Override
    public boolean retrieveBoolean(SessionToken session, String parameterName) throws InvalidDataTypeException,
            NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (isNull(session, parameterName)) {
            // A null BOOLEAN input reads as false; isNull is the only way to tell it apart from a
            // stored false.
            return false;
        }
        return (Boolean) getInParam(parameterName, AdeptDataType.BOOLEAN);
    }

    @Override
    public String retrieveString(SessionToken session, String parameterName) throws InvalidDataTypeException,
            NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (isNull(session, parameterName)) {
            return null;
        }
        return (String) getInParam(parameterName, AdeptDataType.STRING);
    }

    @Override
    public Date retrieveDate(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (isNull(session, parameterName)) {
            return null;
        }
        return (Date) getInParam(parameterName, AdeptDataType.DATE);
    }

    @Override
    public URI retrieveURI(SessionToken session, String parameterName) throws InvalidDataTypeException, NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (isNull(session, parameterName)) {
            return null;
        }
        return (URI) getInParam(parameterName, AdeptDataType.URI);
    }

    @Override
    public UDTValue retrieveUDT(SessionToken session, String parameterName) throws InvalidDataTypeException,
            NoSuchParameterException {
        ArgChecks.notBlank(parameterName, "parameterName");

        if (isNull(session, parameterName)) {
            return null;
        }
        return (UDTValue) getInParam(parameterName, AdeptDataType.USERDEFINED);
    }

    @Override
    public void ignoreValue(SessionToken session, String parameterName) throws NoSuchParameterException {
        // Ignoring an output changes state, so it is rejected like every store operation.
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeInteger(SessionToken session, String parameterName, long value) throws InvalidDataTypeException,
            NoSuchParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeFloat(SessionToken session, String parameterName, double value) throws InvalidDataTypeException,
            NoSuchParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeBoolean(SessionToken session, String parameterName, boolean value) throws InvalidDataTypeException,
            NoSuchParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeString(SessionToken session, String parameterName, String value) throws InvalidDataTypeException,
            NoSuchParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeDate(SessionToken session, String parameterName, Date value) throws InvalidDataTypeException,
            NoSuchParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeURI(SessionToken session, String parameterName, URI value) throws InvalidDataTypeException,
            NoSuchParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeUDT(SessionToken session, String parameterName, UDTValue value) throws InvalidDataTypeException,
            NoSuchParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    public UUID getInstanceID() {
        // Identity accessors return the values given at construction; they never change, since the
        // fields are final.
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
        // The unsaved-data methods report pending changes, and this container never records any,
        // so all of them are unsupported.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getUnsavedIgnoredParameters(String savepoint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Serializable> getUnsavedValues(String savepoint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] getUnsavedSessionState(String savepoint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLastSavepoint(SessionToken session) {
        // Returns the savepoint given at construction, ignoring the session, or null when none was
        // given.
        return lastSavepoint;
    }

    @Override
    public List<String> getSavepoints(SessionToken session) {
        // Always a one-element list. When lastSavepoint is null, the list holds a single null
        // element rather than being empty.
        return Collections.singletonList(lastSavepoint);
    }

    @Override
    public byte[] restoreSessionState(SessionToken session, String savepoint) {
        byte[] ret = null;
        // A copy is handed out only when the name matches the stored savepoint and state exists.
        // Example: built with "sp1", the call for "sp1" returns a fresh copy, while "sp2" or null
        // returns null.
        if (savepoint != null && savepoint.equals(lastSavepoint) && sessionState != null) {
            ret = sessionState.clone();
        }

        return ret;
    }

    @Override
    public void setSavepoint(SessionToken session, String savepointId) {
        // Savepoints cannot be added or marked saved; the one savepoint is fixed for the
        // container's lifetime.
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeSessionState(SessionToken session, byte[] sessionState) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getUnsavedSavepoints() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void savedSavepoints(String[] savepoints) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean subEquals(Object obj) {
        // The superclass comparison runs first, and a false result returns at once, so the fields
        // here are compared only when it succeeds.
        boolean ret = super.subEquals(obj);
        if (!ret) {
            return ret;
        }

        // The cast is reached only after super.subEquals has returned true for obj.
        DefaultReadableDataContainer other = (DefaultReadableDataContainer) obj;

        // Instance ID and savepoint may be null; Objects.equals treats two nulls as equal.
        ret &= Objects.equals(instanceID, other.instanceID);
        ret &= nodeID == other.nodeID;
        ret &= nodeIteration == other.nodeIteration;

        ret &= Objects.equals(lastSavepoint, other.lastSavepoint);
        // Returns before the array comparison when a cheaper field already differs.
        if (!ret) {
            return ret;
        }

        // Arrays.equals compares the bytes themselves, not array identity, so equal copies match
        // and two null arrays are equal.
        ret &= Arrays.equals(sessionState, other.sessionState);

        return ret;
    }

    @Override
    public int subHashCode() {
        // Seeds the hash with the runtime class, then feeds the superclass hash and the same five
        // fields that subEquals compares, in a fixed order.
        HashCalc hash = new HashCalc(getClass());

        hash.feed(super.subHashCode());

        hash.feed(instanceID);
        hash.feed(nodeID);
        hash.feed(nodeIteration);
        hash.feed(lastSavepoint);
        hash.feed(sessionState);

        return hash.hashCode();
    }
}
