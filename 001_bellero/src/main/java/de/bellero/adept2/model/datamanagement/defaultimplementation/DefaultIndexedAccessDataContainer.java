package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.InvalidListValuedDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidUDTException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.ValidationFailedException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This is the default implementation of an indexed data container. It wraps a flat data container and adds
 * indexed access for list-valued parameters: the values of such a parameter are accessed by providing the
 * index. Simple parameters are delegated to the wrapped container. The indexed output values are written
 * to the wrapped container (merged with the indexed input values) on flush().
 */
public class DefaultIndexedAccessDataContainer extends SerialisablePluginDataContainer
        implements IndexedAccessDataContainer {

    /**
     * For serialisation.
     */
    private static final long serialVersionUID = -8347227092477096693L;

    /**
     * The wrapped data container.
     */
    protected final DataContainer wrappedContainer;

    /**
     * The mandatory output parameter, quickly accessible.
     */
    protected final Set<String> mandatoryOutputParameters;

    /**
     * The indexed input parameters of this subprocess or task.
     */
    protected final Map<String, List<? extends Serializable>> indexedInputParameters;

    /**
     * The indexed input parameters that are optional. These may have another size then the other user io.
     */
    protected final Set<String> optionalIndexedInput;

    /**
     * Type of an output parameter as UDT name.
     */
    protected final Map<String, String> outputParamUdtNames;

    /**
     * The indexed output values of this subprocess or task.
     */
    protected final Map<String, ArrayList<? extends Serializable>> outputParameters;

    /**
     * All indexes of this subprocess or task. true means that the written values of this index have been
     * validated.
     */
    protected final boolean[] validated;

    /**
     * Regular logger. It is not serialised but re-initialised after deserialisation.
     */
    protected transient Logger logger;

    /**
     * Get a savepoint identifier for an indexed data container. The format is:
     * VarparAt<index in list>-<serial ID>.
     *
     * @param index
     *      Index of the loop iteration.
     * @return The savepoint identifier.
     */
    public static final String getBranchSavepoint(int index) {
        // The serial ID is part of the identifier, so changing serialVersionUID renames every
        // savepoint. The ID is negative, so index 3 gives "VarparAt3--8347227092477096693", with
        // two hyphens.
        return String.format("VarparAt%d-%d", index, serialVersionUID);
    }

    /**
     * Create a new indexed data container wrapping the map (parameter -> list of values) of input
     * and the collection of output parameters, each getting a list of empty (unset/ignored) values.
     *
     * @param wrappedContainer
     *      The wrapped data container, never null.
     * @param indexedInputParameter
     *      The indexed input parameters. May be null or an empty map if no list values are given as input to
     *      the subprocess or task.
     * @param outputParameter
     *      The indexed output parameters. May be null or an empty collection if no list values need to be
     *      written by a subprocess or task.
     * @param listSize
     *      The size of all lists. Must be positive.
     */
    public DefaultIndexedAccessDataContainer( DataContainer wrappedContainer,
                                       Map<ProcessModelParameter, List<? extends Serializable>> indexedInputParameter,
                                       Collection<ProcessModelParameter> outputParameter,
                                       int listSize) {
        super();

        ArgChecks.notNull(wrappedContainer, "wrappedContainer");
        // A positive size guarantees at least one validated flag. validatedAll therefore starts
        // out false.
        ArgChecks.positive(listSize, "listSize");

        logger = LoggerTools.getLogger(this);

        this.wrappedContainer = wrappedContainer;

        // The length of this array is the list size used for all bounds checks on non-optional
        // parameters.
        this.validated = new boolean[listSize];

        Set<String> tmpSet = new HashSet<>();

        // A null map is treated as "no indexed inputs".
        if (indexedInputParameter == null) {
            indexedInputParameter = new HashMap<>(0);
        }

        Map<String, List<? extends Serializable>> tmpInMap = new HashMap<>(indexedInputParameter.size());

        for (Entry<ProcessModelParameter, List<? extends Serializable>> inputParameter : indexedInputParameter.entrySet()) {
            // The caller's list is stored itself, not a copy. Its size is not compared with
            // listSize.
            tmpInMap.put(inputParameter.getKey().getName(), inputParameter.getValue());

            // Only optional inputs may differ in size from listSize. indexValid bounds them by
            // their own length.
            if (inputParameter.getKey().isOptional()) {
                tmpSet.add(inputParameter.getKey().getName());
            }
        }

        this.optionalIndexedInput = Collections.unmodifiableSet(tmpSet);
        this.indexedInputParameters = Collections.unmodifiableMap(tmpInMap);

        /*
         * Create for each output parameter a fixed-lengthed list with null values.
         */
        tmpSet = new HashSet<>();

        // A null collection is treated as "no indexed outputs".
        if (outputParameter == null) {
            outputParameter = new HashSet<>(0);
        }

        Map<String, String> types = new HashMap<>(outputParameter.size());
        Map<String, ArrayList<? extends Serializable>> tmpOutMap = new HashMap<>(outputParameter.size());

        for (ProcessModelParameter outputParam : outputParameter) {
            String parameterName = outputParam.getName();

            types.put(parameterName, outputParam.getUDTName());

            if (!outputParam.isOptional()) {
                tmpSet.add(parameterName);
            }

            // Every output list is filled to listSize with nulls so that set(index, ...) works for
            // any valid index. ArrayList.set throws for positions beyond the current size. Null
            // marks a position as unset or ignored.
            ArrayList<? extends Serializable> list = new ArrayList<>(listSize);

            for (int i = 0; i < listSize; ++i) {
                list.add(null);
            }

            // The map becomes unmodifiable below, but the lists inside stay mutable. The store
            // methods write into them.
            tmpOutMap.put(parameterName, list);
        }

        outputParamUdtNames = Collections.unmodifiableMap(types);
        mandatoryOutputParameters = Collections.unmodifiableSet(tmpSet);
        outputParameters = Collections.unmodifiableMap(tmpOutMap);
    }

    /**
     * Recreates an indexed data container from stored values.
     *
     * @param session
     *      The session to be used for loading.
     * @param wrappedContainer
     *      The wrapped, regular data container. Never null.
     * @param indexedInputParameter
     *      The indexed input parameters.
     * @param outputParameter
     *      The indexed output parameters.
     * @param validated
     *      The validated flags.
     *
     * @throws InvalidDataContainerException
     *      If the data container is in an invalid state, see the exception being thrown.
     */
    public DefaultIndexedAccessDataContainer( SessionToken session,
                                              DataContainer wrappedContainer,
                                              Set<String> indexedInputParameter,
                                              Set<String> optionalIndexedInput,
                                              Map<String, String> outParamUdtNames,
                                              Set<String> mandatoryOutputParameter,
                                              Map<String, UDTValue> outputParameter,
                                              boolean[] validated)
            throws InvalidDataContainerException {
        super();

        this.logger = LoggerTools.getLogger(this);

        this.wrappedContainer = wrappedContainer;
        // The flags are cloned so that later changes to the caller's array do not affect this
        // container.
        this.validated = validated.clone();

        //create a map <parameter, List> with the values parsed from the UDTValue
        Map<String, List<? extends Serializable>> tmpInMap = new HashMap<>(indexedInputParameter.size());
        this.optionalIndexedInput = Collections.unmodifiableSet(new HashSet<>(optionalIndexedInput));

        for (String param : indexedInputParameter) {
            try {
                UDTValue listValue;
                // A null list in the wrapped container becomes an empty list. For an optional
                // input, every index then reads as null.
                if (this.wrappedContainer.isNull(session, param)) {
                    listValue = null;
                } else {
                    listValue = wrappedContainer.retrieveUDT(session, param);
                }

                // A list size of 0 only sets the capacity of the empty list created for a null
                // value.
                tmpInMap.put(param, parseUDTValue(listValue, 0));
            } catch (NoSuchParameterException nspe) {
                throw new InvalidDataContainerException(this.wrappedContainer, param, nspe);
            } catch (InvalidDataTypeException idte) {
                throw new InvalidListValuedDataContainerException(this.wrappedContainer, param, idte);
            } catch (IOException ioe) {
                throw new InvalidListValuedDataContainerException(this.wrappedContainer, param, ioe);
            } catch (ClassNotFoundException cnfe) {
                throw new InvalidListValuedDataContainerException(this.wrappedContainer, param, cnfe);
            } catch (XMLFormatException xmlfe) {
                throw new InvalidListValuedDataContainerException(this.wrappedContainer, param, xmlfe);
            }
        }

        this.indexedInputParameters = Collections.unmodifiableMap(tmpInMap);

        Map<String, ArrayList<? extends Serializable>> tmpOutMap = new HashMap<>(outputParameter.size());
        this.mandatoryOutputParameters = Collections.unmodifiableSet(new HashSet<>(mandatoryOutputParameter));

        for (Entry<String, UDTValue> outParam : outputParameter.entrySet()) {
            try {
                // The restored output lists keep the size they were stored with. validated.length
                // is only the capacity used when the stored value is null.
                ArrayList<? extends Serializable> value = parseUDTValue(outParam.getValue(), validated.length);
                tmpOutMap.put(outParam.getKey(), value);
            } catch (IOException ioe) {
                throw new InvalidDataContainerException(this.wrappedContainer, outParam.getKey(), ioe);
            } catch (ClassNotFoundException cnfe) {
                throw new InvalidDataContainerException(this.wrappedContainer, outParam.getKey(), cnfe);
            } catch (XMLFormatException xmlfe) {
                throw new InvalidDataContainerException(this.wrappedContainer, outParam.getKey(), xmlfe);
            }
        }

        this.outputParameters = Collections.unmodifiableMap(tmpOutMap);

        // Null names give an empty map, so every output parameter falls back to the default UDT
        // name in createUdtValue.
        if (outParamUdtNames != null) {
            Map<String, String> types = new HashMap<>(outParamUdtNames);
            this.outputParamUdtNames = Collections.unmodifiableMap(types);
        } else {
            this.outputParamUdtNames = Collections.emptyMap();
        }
    }

    @Override
    public boolean isNull(SessionToken session, String parameterName)
            throws NoSuchParameterException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.isNull(session, parameterName);
    }

    @Override
    public long retrieveInteger(SessionToken session, String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveInteger(session, parameterName);
    }

    @Override
    public double retrieveFloat(SessionToken session, String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveFloat(session, parameterName);
    }

    @Override
    public boolean retrieveBoolean(SessionToken session, String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveBoolean(session, parameterName);
    }

    @Override
    public String retrieveString(SessionToken session, String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveString(session, parameterName);
    }

    @Override
    public Date retrieveDate(SessionToken session, String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveDate(session, parameterName);
    }

    @Override
    public URI retrieveURI(SessionToken session, String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveURI(session, parameterName);
    }

    @Override
    public UDTValue retrieveUDT(SessionToken session, String parameterName)
            throws InvalidDataTypeException, NoSuchParameterException {
        checkSimpleType(parameterName);
        return this.wrappedContainer.retrieveUDT(session, parameterName);
    }

    /**
     * Check if the provided parameter is an indexed input parameter. If so, throw an exception since the accesses
     * to indexed input/output are meant to have an index passed.
     *
     * @param parameterName
     *      The parameter name to be checked if it describes an indexed input parameter.
     *
     * @throws NoSuchParameterException
     *      If the provided parameter is an indexed input parameter.
     */
    protected void checkSimpleType(String parameterName)
            throws NoSuchParameterException {
        // Only names of indexed inputs are rejected here. A name that is only an indexed output
        // passes through to the wrapped container.
        if (this.indexedInputParameters.containsKey(parameterName)) {
            String msg = String.format("Parameter '%s' is of type list and needs to be accessed with an index!",
                                       parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }
    }

    @Override
    public DataContainer getWrappedDataContainer() {
        return this.wrappedContainer;
    }

    @Override
    public boolean isNull(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException {
        // This throws for names that are not indexed inputs and for out-of-range indexes of
        // non-optional inputs. For an optional input, an out-of-range index counts as null.
        boolean ret = !indexValid(parameterName, index);

        if (!ret) {
            List<? extends Object> values = this.getInputParameterValues(parameterName);
            ret = values.get(index) == null;
        }

        return ret;
    }

    @Override
    public long retrieveInteger(SessionToken session, String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        // -1 is returned both for a null value and for an optional index out of range. Callers
        // must use isNull to tell those apart from a real -1.
        long ret = -1;

        if (!this.isNull(session, parameterName, index)) {
            try {
                // Because of erasure this cast never fails itself. A ClassCastException only
                // arises when the element is unboxed or assigned on the next line, and the catch
                // below turns it into an InvalidDataTypeException.
                @SuppressWarnings("unchecked")
                List<Long> values = (List<Long>) this.getInputParameterValues(parameterName);
                ret = values.get(index);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.INTEGER,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }

        return ret;
    }

    @Override
    public double retrieveFloat(SessionToken session, String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        double ret = -1;

        if (!this.isNull(session, parameterName, index)) {
            try {
                @SuppressWarnings("unchecked")
                List<Double> values = (List<Double>) this.getInputParameterValues(parameterName);
                ret = values.get(index);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.FLOAT,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }

        return ret;
    }

    @Override
    public boolean retrieveBoolean(SessionToken session, String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        boolean ret = false;

        if (!this.isNull(session, parameterName, index)) {
            try {
                @SuppressWarnings("unchecked")
                List<Boolean> values = (List<Boolean>) this.getInputParameterValues(parameterName);
                ret = values.get(index);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.BOOLEAN,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }

        return ret;
    }

    @Override
    public String retrieveString(SessionToken session, String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        String ret = null;

        if (!this.isNull(session, parameterName, index)) {
            try {
                @SuppressWarnings("unchecked")
                List<String> values = (List<String>) this.getInputParameterValues(parameterName);
                ret = values.get(index);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.STRING,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }

        return ret;
    }

    @Override
    public Date retrieveDate(SessionToken session, String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        Date ret = null;

        if (!this.isNull(session, parameterName, index)) {
            try {
                @SuppressWarnings("unchecked")
                List<Date> values = (List<Date>) this.getInputParameterValues(parameterName);
                ret = values.get(index);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.DATE,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }

        return ret;
    }

    @Override
    public URI retrieveURI(SessionToken session, String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        URI ret = null;

        if (!this.isNull(session, parameterName, index)) {
            try {
                @SuppressWarnings("unchecked")
                List<URI> values = (List<URI>) this.getInputParameterValues(parameterName);
                ret = values.get(index);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.URI,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }

        return ret;
    }

    @Override
    public UDTValue retrieveUDT(SessionToken session, String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        UDTValue ret = null;

        if (!this.isNull(session, parameterName, index)) {
            try {
                @SuppressWarnings("unchecked")
                List<UDTValue> values = (List<UDTValue>) this.getInputParameterValues(parameterName);
                ret = values.get(index);
            } catch (ClassCastException cce) {
                // The actual UDT name is passed as an empty string.
                String expctUDT = SystemDataConstants.getUdtNameListOfSimpleType( ProcessConstants.AdeptDataType.USERDEFINED );
                throw new InvalidUDTException(parameterName, expctUDT, "");
            }
        }

        return ret;
    }

    @Override
    public void ignoreValue(SessionToken session, String parameterName, int index)
            throws NoSuchParameterException {
        // The result is not used here. The check only matters for the exception it throws on a
        // non-optional name.
        indexValid(parameterName, index);

        // Ignoring means storing null. A null passed to storeString, storeDate, storeURI or
        // storeUDT has the same effect, and an unset position looks the same.
        synchronized (this.outputParameters) {
            List<? extends Object> values = this.getOutputParameterValues(parameterName);
            values.set(index, null);
        }
    }

    @Override
    public boolean ignoredValue(String parameterName, int index)
            throws NoSuchParameterException {
        indexValid(parameterName, index);

        boolean ret;

        synchronized (this.outputParameters) {
            List<? extends Object> values = this.getOutputParameterValues(parameterName);
            // This cannot tell an ignored value from one that was never stored, since both are
            // null.
            ret = (values.get(index) == null);
        }

        return ret;
    }

    @Override
    public void storeInteger(SessionToken session, String parameterName, int index, long value)
            throws InvalidDataTypeException, NoSuchParameterException {
        // The lock covers both the index check and the write. This keeps writes from interleaving
        // with flush or getOutputParameterValues reading the lists.
        synchronized (this.outputParameters) {
            indexValid(parameterName, index);
            try {
                @SuppressWarnings("unchecked")
                List<Long> values = (List<Long>) this.getOutputParameterValues(parameterName);
                values.set(index, value);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.INTEGER,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }
    }

    @Override
    public long storedInteger(String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        // -1 is also returned for an ignored or unset value. Use ignoredValue to tell it apart
        // from a stored -1.
        long ret = -1;

        synchronized (this.outputParameters) {
            // ignoredValue takes the same monitor again. This works because Java monitors are
            // reentrant.
            if (!ignoredValue(parameterName, index)) {
                try {
                    @SuppressWarnings("unchecked")
                    List<Long> values = (List<Long>) this.getOutputParameterValues(parameterName);
                    ret = values.get(index);
                } catch (ClassCastException cce) {
                    throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.INTEGER,
                            ProcessConstants.AdeptDataType.USERDEFINED);
                }
            }
        }

        return ret;
    }

    @Override
    public void storeFloat(SessionToken session, String parameterName, int index, double value)
            throws InvalidDataTypeException, NoSuchParameterException {
        synchronized (this.outputParameters) {
            indexValid(parameterName, index);
            try {
                @SuppressWarnings("unchecked")
                List<Double> values = (List<Double>) this.getOutputParameterValues(parameterName);
                values.set(index, value);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.FLOAT,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }
    }

    @Override
    public double storedFloat(String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        double ret = -1;

        synchronized (this.outputParameters) {
            if (!ignoredValue(parameterName, index)) {
                try {
                    @SuppressWarnings("unchecked")
                    List<Double> values = (List<Double>) this.getOutputParameterValues(parameterName);
                    ret = values.get(index);
                } catch (ClassCastException cce) {
                    throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.FLOAT,
                            ProcessConstants.AdeptDataType.USERDEFINED);
                }
            }
        }

        return ret;
    }

    @Override
    public void storeBoolean(SessionToken session, String parameterName, int index, boolean value)
            throws InvalidDataTypeException, NoSuchParameterException {
        synchronized (this.outputParameters) {
            indexValid(parameterName, index);
            try {
                @SuppressWarnings("unchecked")
                List<Boolean> values = (List<Boolean>) this.getOutputParameterValues(parameterName);
                values.set(index, value);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.BOOLEAN,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }
    }

    @Override
    public boolean storedBoolean(String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        boolean ret = false;

        synchronized (this.outputParameters) {
            if (!ignoredValue(parameterName, index)) {
                try {
                    @SuppressWarnings("unchecked")
                    List<Boolean> values = (List<Boolean>) this.getOutputParameterValues(parameterName);
                    ret = values.get(index);
                } catch (ClassCastException cce) {
                    throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.BOOLEAN,
                            ProcessConstants.AdeptDataType.USERDEFINED);
                }
            }
        }

        return ret;
    }

    @Override
    public void storeString(SessionToken session, String parameterName, int index, String value)
            throws InvalidDataTypeException, NoSuchParameterException {
        synchronized (this.outputParameters) {
            indexValid(parameterName, index);
            try {
                @SuppressWarnings("unchecked")
                List<String> values = (List<String>) this.getOutputParameterValues(parameterName);
                values.set(index, value);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.STRING,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }
    }

    @Override
    public String storedString(String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        String ret = null;

        synchronized (this.outputParameters) {
            if (!ignoredValue(parameterName, index)) {
                try {
                    @SuppressWarnings("unchecked")
                    List<String> values = (List<String>) this.getOutputParameterValues(parameterName);
                    ret = values.get(index);
                } catch (ClassCastException cce) {
                    throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.STRING,
                            ProcessConstants.AdeptDataType.USERDEFINED);
                }
            }
        }

        return ret;
    }

    @Override
    public void storeDate(SessionToken session, String parameterName, int index, Date value)
            throws InvalidDataTypeException, NoSuchParameterException {
        synchronized (this.outputParameters) {
            indexValid(parameterName, index);
            try {
                @SuppressWarnings("unchecked")
                List<Date> values = (List<Date>) this.getOutputParameterValues(parameterName);
                values.set(index, value);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.DATE,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }
    }

    @Override
    public Date storedDate(String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        Date ret = null;

        synchronized (this.outputParameters) {
            if (!ignoredValue(parameterName, index)) {
                try {
                    @SuppressWarnings("unchecked")
                    List<Date> values = (List<Date>) this.getOutputParameterValues(parameterName);
                    ret = values.get(index);
                } catch (ClassCastException cce) {
                    throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.DATE,
                            ProcessConstants.AdeptDataType.USERDEFINED);
                }
            }
        }

        return ret;
    }

    @Override
    public void storeURI(SessionToken session, String parameterName, int index, URI value)
            throws InvalidDataTypeException, NoSuchParameterException {
        synchronized (this.outputParameters) {
            indexValid(parameterName, index);
            try {
                @SuppressWarnings("unchecked")
                List<URI> values = (List<URI>) this.getOutputParameterValues(parameterName);
                values.set(index, value);
            } catch (ClassCastException cce) {
                throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.URI,
                        ProcessConstants.AdeptDataType.USERDEFINED);
            }
        }
    }

    @Override
    public URI storedURI(String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        URI ret = null;

        synchronized (this.outputParameters) {
            if (!ignoredValue(parameterName, index)) {
                try {
                    @SuppressWarnings("unchecked")
                    List<URI> values = (List<URI>) this.getOutputParameterValues(parameterName);
                    ret = values.get(index);
                } catch (ClassCastException cce) {
                    throw new InvalidDataTypeException(parameterName, ProcessConstants.AdeptDataType.URI,
                            ProcessConstants.AdeptDataType.USERDEFINED);
                }
            }
        }

        return ret;
    }

    @Override
    public void storeUDT(SessionToken session, String parameterName, int index, UDTValue value)
            throws InvalidDataTypeException, NoSuchParameterException {
        synchronized (this.outputParameters) {
            indexValid(parameterName, index);
            try {
                @SuppressWarnings("unchecked")
                List<UDTValue> values = (List<UDTValue>) this.getOutputParameterValues(parameterName);
                values.set(index, value);
            } catch (ClassCastException cce) {
                String expctUDT = SystemDataConstants.getUdtNameListOfSimpleType( ProcessConstants.AdeptDataType.USERDEFINED );
                throw new InvalidUDTException(parameterName, expctUDT, "");
            }
        }
    }

    @Override
    public UDTValue storedUDT(String parameterName, int index)
            throws InvalidDataTypeException, NoSuchParameterException {
        UDTValue ret = null;

        synchronized (this.outputParameters) {
            if (!ignoredValue(parameterName, index)) {
                try {
                    @SuppressWarnings("unchecked")
                    List<UDTValue> values = (List<UDTValue>) this.getOutputParameterValues(parameterName);
                    ret = values.get(index);
                } catch (ClassCastException cce) {
                    String expctUDT = SystemDataConstants.getUdtNameListOfSimpleType( ProcessConstants.AdeptDataType.USERDEFINED );
                    throw new InvalidUDTException(parameterName, expctUDT, "");
                }
            }
        }

        return ret;
    }

    @Override
    public void validateWrittenValues(SessionToken session, int index)
            throws ValidationFailedException {
        // This bound always uses validated.length, even for names of optional inputs. It throws
        // IndexOutOfBoundsException, not the NoSuchParameterException used by the accessors.
        if (index < 0 || index >= this.validated.length) {
            String msg = String.format("Index %d does not conform to 0 <= i < %d!", index, this.validated.length);
            throw new IndexOutOfBoundsException(msg);
        }

        // The index is marked as validated before the mandatory check runs, so it stays marked
        // even if that check throws.
        synchronized (this.validated) {
            this.validated[index] = true;
        }

        synchronized (this.outputParameters) {
            /*
             * Check if the mandatory output parameters have a null value.
             */
            for (String mandOutput : this.mandatoryOutputParameters) {
                // The map lookup can return null for a mandatory name that has no output list.
                // This is possible when the restoring constructor gets the two sets separately.
                if (this.outputParameters.get(mandOutput) == null
                        || this.outputParameters.get(mandOutput).get(index) == null) {
                    String msg = String.format( "The subprocess at %d does not write the mandatory output parameter %s",
                                                index, mandOutput );
                    throw new ValidationFailedException( msg );
                }
            }
        }
    }

    @Override
    public boolean validatedAll() {
        synchronized (this.validated) {
            boolean ret = true;

            // An empty flag array, possible only through the restoring constructor, yields true.
            for (int i = 0; i < this.validated.length; ++i) {
                ret = ret && this.validated[i];

                /*
                 * Do not continue checking if the subprocess is not valid by now anyway.
                 */
                if (!ret) {
                    break;
                }
            }

            return ret;
        }
    }

    @Override
    public void flush(SessionToken session)
            throws InvalidDataContainerException {
        // The whole write runs under the output lock, so no store can change a list halfway
        // through. If one parameter fails, the loop stops, and parameters handled before it stay
        // written to the wrapped container.
        synchronized (this.outputParameters) {
            /*
             * Write all output parameters to the wrapped data container.
             */
            for (Entry<String, ArrayList<? extends Serializable>> outputParameter : this.outputParameters.entrySet()) {
                try {
                    /*
                     * Only write output parameters that have at least one non-null value, ignore the others.
                     */
                    boolean isNull = true;

                    for (Object value : outputParameter.getValue()) {
                        if (value != null) {
                            isNull = false;
                            break;
                        }
                    }

                    // A list holding only nulls is not stored; the parameter is ignored in the
                    // wrapped container instead.
                    if (isNull) {
                        this.wrappedContainer.ignoreValue(session, outputParameter.getKey());
                    } else {
                        UDTValue value = createAndMergeOutputValue(outputParameter.getKey());
                        this.wrappedContainer.storeUDT(session, outputParameter.getKey(), value);
                    }
                } catch (NoSuchParameterException nspe) {
                    // A missing parameter maps to InvalidDataContainerException, while type or
                    // serialisation problems map to the list-valued variant. The restoring
                    // constructor uses the same mapping for inputs.
                    throw new InvalidDataContainerException(this.wrappedContainer, outputParameter.getKey(), nspe);
                } catch (InvalidDataTypeException idte) {
                    throw new InvalidListValuedDataContainerException(this.wrappedContainer, outputParameter.getKey(), idte);
                } catch (IOException ioe) {
                    throw new InvalidListValuedDataContainerException(this.wrappedContainer, outputParameter.getKey(), ioe);
                }
            }
        }
    }

    /**
     * Check if an index is valid for the provided parameter.
     *
     * @param parameter
     *      The parameter for which the index will be checked.
     * @param index
     *      The index to be checked.
     *
     * @return
     *      For an optional indexed input parameter whether the index is within the bounds of its values,
     *      true otherwise (an invalid index leads to a NoSuchParameterException).
     *
     * @throws NoSuchParameterException
     *      If the parameter is not an optional indexed input parameter and the index does not conform to
     *      0 &le; k &lt; s, where s is the number of list elements.
     */
    protected boolean indexValid(String parameter, int index)
            throws NoSuchParameterException {
        boolean ret;

        // Optional indexed inputs are bounded by their own list size and report false instead of
        // throwing. With listSize 5 and an optional input of 3 values, index 3 returns false, so
        // isNull reports true. For any other name the bound is validated.length, so index 5 throws
        // NoSuchParameterException.
        if (this.optionalIndexedInput.contains(parameter)) {
            List<? extends Object> values = this.getInputParameterValues(parameter);
            ret = index >= 0 && index < values.size();
        } else if (index < 0 || index >= this.validated.length) {
            String msg = String.format("Index %d does not conform to 0 <= i < %d!", index, this.validated.length);
            throw new NoSuchParameterException(msg, parameter);
        } else {
            /*
             * The index is valid since it is not negative and smaller than the number of list elements.
             */
            ret = true;
        }

        return ret;
    }

    /**
     * Get all input values of an indexed input parameter.
     *
     * @param parameterName
     *      The parameter to be accessed. Must not be null.
     *
     * @return
     *      The values. Never null.
     */
    protected List<? extends Serializable> getInputParameterValues(String parameterName)
            throws NoSuchParameterException {
        if (!this.indexedInputParameters.containsKey(parameterName)) {
            String msg = String.format( "Input parameter '%s' is not of type list and needs to be accessed directly!",
                                        parameterName);
            throw new NoSuchParameterException(msg, parameterName);
        }

        return this.indexedInputParameters.get(parameterName);
    }

    /**
     * Get all output values of an indexed output parameter.
     *
     * @param parameterName
     *      The parameter to be accessed. Must not be null.
     *
     * @return
     *      The values. Never null.
     */
    protected List<? extends Serializable> getOutputParameterValues(String parameterName)
            throws NoSuchParameterException {

        synchronized (this.outputParameters) {
            if (!this.outputParameters.containsKey(parameterName)) {
                String msg = String.format( "Output parameter '%s' is not of type list and needs to be accessed directly!",
                                            parameterName);
                throw new NoSuchParameterException(msg, parameterName);
            }

            return this.outputParameters.get(parameterName);
        }
    }

    /**
     * This creates the UDTValue that will be written.
     * If there are input values for the parameter, it merges the output values with the input values:
     * every position without an output value gets the input value of that position. The merged list
     * has the size of the longer one of both lists.
     *
     * @param parameterName
     *          under which the output value should be inserted
     * @return the value that should be written
     */
    private UDTValue createAndMergeOutputValue(String parameterName)
            throws IOException {
        // merged values for this parameterName
        ArrayList<Serializable> values = new ArrayList<>(this.validated.length);
        // Without input values for this name, the output list is written as it is through
        // createUdtValue with null.
        List<? extends Serializable> inputValues = this.indexedInputParameters.get(parameterName);
        List<? extends Serializable> outputValues = this.outputParameters.get(parameterName);
        UDTValue ret;

        // only merge if we have inputvalues for this parameter
        if (inputValues != null) {
            // The merged list is as long as the longer list, and the output value wins at each
            // position. For example, input [1, 2, 3] and output [null, 7, null, null] merge to [1,
            // 7, 3, null].
            for (int i = 0; i < Math.max(inputValues.size(), outputValues.size()); i++) {
                Serializable inputValue = null;
                Serializable outputValue = null;

                if (i < outputValues.size()) {
                    outputValue = outputValues.get(i);
                }

                if (i < inputValues.size()) {
                    inputValue = inputValues.get(i);
                }

                // copy output value if not null, else use input
                values.add((outputValue != null) ? outputValue : inputValue);
            }

            ret = createUdtValue(parameterName, values);
        } else {
            ret = createUdtValue(parameterName, null);
        }

        return ret;
    }

    /**
     * Convert the values (can be null) to a UDTValue.
     *
     * @param parameterName
     *      The name of the parameter for which to create the value.
     * @param values
     *      The values. Can be null, in which case the output values of the parameter are used.
     *
     * @return
     *      The created UDTValue. Never null.
     */
    private UDTValue createUdtValue(String parameterName, ArrayList<? extends Serializable> values)
            throws IOException {
        // The lock only covers the lookup of the list, not the conversion below.
        if (values == null) synchronized (this.outputParameters) {
            values = this.outputParameters.get(parameterName);
        }

        byte[] outValue;
        String udtName = this.outputParamUdtNames.get(parameterName);

        // Without a known UDT name this falls back to "java.util.List". That name does not start
        // with "List", so such a parameter is written with Java serialisation, not as a ListUdt.
        if (udtName == null) {
            udtName = "java.util.List";
        }

        // Only names with the prefix "List" go through ListUdt. parseUDTValue uses the same prefix
        // test, so values written here can be read back the same way.
        if (udtName.startsWith("List")) {
            /* List values.
             */
            Pair<ProcessConstants.AdeptDataType, String> pair = SystemDataConstants.getInnerType( udtName );

            ListUdt listUdt;

            // User-defined inner types are passed by UDT name, simple inner types by their type
            // constant.
            if (ProcessConstants.AdeptDataType.USERDEFINED == pair.getFirst()) {
                listUdt = new ListUdt(values, pair.getSecond());
            } else {
                listUdt = new ListUdt(values, pair.getFirst());
            }

            // Only the bytes of the ListUdt value are kept. They are wrapped again with udtName
            // below.
            outValue = listUdt.saveToUdtValue().getValueAsArray();
        } else {
            /* No ListUDT: regular ArrayList, write it as just another UDT (no difference, UDTValue and byte array)
             */
            outValue = StreamTools.toByteArray( values );
        }

        return new ADEPT2UDTValue(udtName, outValue);
    }

    /**
     * Convert the value (can be null) to a list value.
     *
     * @param value
     *      The value to be parsed. Can be null.
     * @param listSize
     *      The initial capacity of the list, if the value is null.
     *
     * @return
     *      The parsed value. Never null.
     */
    @SuppressWarnings("unchecked")
    private ArrayList<? extends Serializable> parseUDTValue(UDTValue value, int listSize)
            throws IOException, XMLFormatException, ClassNotFoundException {
        ArrayList<? extends Serializable> ret;

        if (value != null) {
            String udtName = value.getUserDefinedType();

            if (null != udtName && udtName.startsWith("List")) {
                // The content is copied into a new ArrayList, so the result is an ArrayList
                // whatever getList returns.
                ret = new ArrayList<> (new ListUdt(value).getList());
            } else {
                // The unchecked cast assumes the serialised object is an ArrayList of Serializable
                // values. This is what createUdtValue writes in that case.
                ret = (ArrayList<? extends Serializable>) StreamTools.fromByteArray( value.getValueAsArray() );
            }
        } else {
            // A null value becomes an empty list of size 0; listSize is only its capacity.
            ret = new ArrayList<>(listSize);
        }

        return ret;
    }

    /**
     * This is implemented to re-initialise the logger after deserialisation such that it does not have to be stored.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        /*
         * Deserialise and re-initialise logger.
         */
        in.defaultReadObject();

        // The logger is transient, so without this it would be null after deserialisation.
        this.logger = LoggerTools.getLogger(this);
    }

    public Set<String> getIndexedInputParameter() {
        // The getters return copies. Their values match the parameters of the restoring
        // constructor.
        return Collections.unmodifiableSet(new HashSet<>(this.indexedInputParameters.keySet()));
    }

    public Set<String> getOptionalIndexedInputParameter() {
        return Collections.unmodifiableSet(new HashSet<>(this.optionalIndexedInput));
    }

    public Map<String, String> getOutputParameterUdtNames() {
        return Collections.unmodifiableMap(new HashMap<>(this.outputParamUdtNames));
    }

    public Set<String> getMandatoryOutputParameter() {
        return Collections.unmodifiableSet(new HashSet<>(this.mandatoryOutputParameters));
    }

    /**
     * These are the raw output lists, not merged with the inputs as in flush.
     */
    public Map<String, UDTValue> getOutputParameterValues() {
        Map<String, UDTValue> ret;

        synchronized (this.outputParameters) {
            ret = new HashMap<>(this.outputParameters.size());

            for (Entry<String, ArrayList<? extends Serializable>> param : this.outputParameters.entrySet()) {
                String paramName = param.getKey();

                try {
                    ret.put(paramName, this.createUdtValue(paramName, null));
                } catch (IOException ioe) {
                    String msg = "Could not create the UDTValue (list) for the indexed output parameter '%s'. "
                                    + "This is a serious problem, the creation should be no problem at all.";
                    // The IOException is turned into an unchecked exception, so this getter
                    // declares no checked exceptions.
                    throw new RuntimeException(String.format(msg, paramName), ioe);
                }
            }
        }

        return Collections.unmodifiableMap(ret);
    }

    public boolean[] getValidated() {
        synchronized (this.validated) {
            // A copy is returned under the lock, so callers cannot change the flags.
            return this.validated.clone();
        }
    }
}
