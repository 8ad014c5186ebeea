/*
 * Holds the parameter data of one process step in memory. Input types and values are handed to the
 * parent class, while output types and values live in two hash maps owned by this class. Either
 * constructor fills them: one copies maps supplied by the caller, the other reads inputs from a
 * DataContainer through a session and outputs from the container's stored values. It uses the READ
 * and WRITE parameter lists of the process instance for this. Each store method checks the
 * read-only flag, then that the name is a declared output, then that its declared type matches;
 * each stored read does the last two checks and casts the entry. An output without a value entry
 * counts as ignored.
 */
package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Instances are compared and hashed over the parent's state plus the read-only flag and both
 * output maps, so two contexts with the same data are equal regardless of how they were built.
 */
public class MemoryBasedDataContext extends DefaultParameterDataContext implements SerialisableDataContext {

	private static final long							serialVersionUID	= 3921772200812846070L;

	/**
	 * Guards only the mutating methods, ignoreValue and the store methods; ignoredValue and the
	 * stored reads still work on a read-only context.
	 */
	protected final boolean								readOnly;
	/**
	 * Its key set decides which output names exist for every method below. This class never
	 * changes it after construction, and callers only get it through an unmodifiable view.
	 */
	private final HashMap<String, AdeptDataType>		outputTypes;
	/**
	 * A missing key or a null value both mean the output is ignored. Keys here are expected to be
	 * a subset of outputTypes, because every store checks the name against outputTypes first.
	 */
	private final HashMap<String, Serializable>			outputValues;

	/**
	 * The output maps are copied, so later changes to the caller's maps do not reach this context.
	 * A null map becomes an empty one, so a context built with null output types rejects every
	 * store with NoSuchParameterException.
	 */
	public MemoryBasedDataContext(boolean readOnly, Map<String, AdeptDataType> inputTypes, Map<String, Serializable> inputValues, Map<String, AdeptDataType> outputTypes, Map<String, Serializable> outputValues) {
		super(inputTypes, inputValues);

		this.readOnly = readOnly;

		if (outputTypes == null) {
			this.outputTypes = new HashMap<>();

		} else {
			this.outputTypes = new HashMap<>(outputTypes);
		}

		if (outputValues == null) {
			this.outputValues = new HashMap<>();

		} else {
			this.outputValues = new HashMap<>(outputValues);
		}
	}

	/**
	 * getInputParameters is called twice, the first result supplying the input types and the
	 * second the input values, and each call queries the container again. Outputs come from the
	 * WRITE parameters. Those maps are freshly built, so they are used without copying.
	 */
	public MemoryBasedDataContext(SessionToken session, DataContainer container, ExecutableBusinessProcessInstance ebp) throws NoSuchParameterException, InvalidDataTypeException {
		super(getInputParameters(session, ebp.getParameters(AccessType.READ), container).getFirst(), getInputParameters(session, ebp.getParameters(AccessType.READ), container).getSecond());

		this.readOnly = container.isReadOnly();

		Pair<HashMap<String, AdeptDataType>, HashMap<String, Serializable>> outputParams = getOutputParameters(ebp.getParameters(AccessType.WRITE), container);
		this.outputTypes = outputParams.getFirst();
		this.outputValues = outputParams.getSecond();
	}

	/**
	 * The view follows outputTypes, but callers cannot add, remove or retype outputs through it.
	 */
	@Override
	public Map<String, AdeptDataType> getOutputParameters() {

		return Collections.unmodifiableMap(this.outputTypes);
	}

	@Override
	public boolean isReadOnly() {

		return this.readOnly;
	}

	/**
	 * Removes any stored value so that ignoredValue then returns true. Removing a value that was
	 * never stored is allowed. The read-only check comes first, so a read-only context throws
	 * UnsupportedOperationException even for an unknown name.
	 */
	@Override
	public void ignoreValue(String parameterName) throws NoSuchParameterException {

		if (this.readOnly) {
			throw new UnsupportedOperationException();

		} else if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);
		}

		this.outputValues.remove(parameterName);
	}

	/**
	 * Returns true if the output was never stored, was removed by ignoreValue, or was stored as
	 * null, for example through storeStringParameterValue with a null string. An unknown name
	 * still raises NoSuchParameterException.
	 */
	@Override
	public boolean ignoredValue(String parameterName) throws NoSuchParameterException {

		if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);
		}

		return (this.outputValues.get(parameterName) == null);
	}

	/**
	 * Checks run in a fixed order: read-only, then existence, then type. For example, if "count"
	 * is declared FLOAT, storing 5 here throws InvalidDataTypeException naming INTEGER as expected
	 * and FLOAT as found, and the map is left unchanged.
	 */
	@Override
	public void storeIntegerParameterValue(String parameterName, long value) throws InvalidDataTypeException, NoSuchParameterException {

		if (this.readOnly) {
			throw new UnsupportedOperationException();

		} else if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);
		}

		// This is a separate if rather than an else-if as in the sibling methods, with the same
		// effect because both earlier branches throw.
		if (this.outputTypes.get(parameterName) != AdeptDataType.INTEGER) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.INTEGER, this.outputTypes.get(parameterName));
		}

		// The value is boxed to Long, matching the cast in storedIntegerParameterValue.
		this.outputValues.put(parameterName, (Long) value);
	}

	@Override
	public void storeFloatParameterValue(String parameterName, double value) throws InvalidDataTypeException, NoSuchParameterException {

		if (this.readOnly) {
			throw new UnsupportedOperationException();

		} else if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.FLOAT) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.FLOAT, this.outputTypes.get(parameterName));
		}

		// The value is boxed to Double, matching the cast in storedFloatParameterValue.
		this.outputValues.put(parameterName, (Double) value);
	}

	@Override
	public void storeStringParameterValue(String parameterName, String value) throws InvalidDataTypeException, NoSuchParameterException {

		if (this.readOnly) {
			throw new UnsupportedOperationException();

		} else if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.STRING) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.STRING, this.outputTypes.get(parameterName));
		}

		// A null string is stored as a null entry, which ignoredValue then reports as ignored; the
		// same holds for the Date, URI and UDT stores.
		this.outputValues.put(parameterName, value);
	}

	@Override
	public void storeBooleanParameterValue(String parameterName, boolean value) throws InvalidDataTypeException, NoSuchParameterException {

		if (this.readOnly) {
			throw new UnsupportedOperationException();

		} else if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.BOOLEAN) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.BOOLEAN, this.outputTypes.get(parameterName));
		}

		// The boolean is autoboxed to Boolean, which storedBooleanParameterValue casts back.
		this.outputValues.put(parameterName, value);
	}

	@Override
	public void storeDateParameterValue(String parameterName, Date date) throws InvalidDataTypeException, NoSuchParameterException {

		if (this.readOnly) {
			throw new UnsupportedOperationException();

		} else if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.DATE) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.DATE, this.outputTypes.get(parameterName));
		}

		this.outputValues.put(parameterName, date);
	}

	@Override
	public void storeURIParameterValue(String parameterName, URI uri) throws InvalidDataTypeException, NoSuchParameterException {

		if (this.readOnly) {
			throw new UnsupportedOperationException();

		} else if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.URI) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.URI, this.outputTypes.get(parameterName));
		}

		this.outputValues.put(parameterName, uri);
	}

	@Override
	public void storeUDTParameterValue(String parameterName, UDTValue udt) throws InvalidDataTypeException, NoSuchParameterException {

		if (this.readOnly) {
			throw new UnsupportedOperationException();

		} else if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.USERDEFINED) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.USERDEFINED, this.outputTypes.get(parameterName));
		}

		this.outputValues.put(parameterName, udt);
	}

	/**
	 * Unlike the store methods, the stored reads never look at readOnly, so values remain readable
	 * on a read-only context.
	 */
	@Override
	public long storedIntegerParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {

		if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.INTEGER) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.INTEGER, this.outputTypes.get(parameterName));
		}

		// The cast to Long relies on every INTEGER entry having been put as a Long, either by
		// storeIntegerParameterValue or by the maps supplied at construction.
		return (Long) this.outputValues.get(parameterName);
	}

	@Override
	public double storedFloatParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {

		if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.FLOAT) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.FLOAT, this.outputTypes.get(parameterName));
		}

		return (Double) this.outputValues.get(parameterName);
	}

	@Override
	public String storedStringParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {

		if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.STRING) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.STRING, this.outputTypes.get(parameterName));
		}

		// For an ignored output the map has no entry, so this returns null; the Date, URI and UDT
		// reads behave the same way.
		return (String) this.outputValues.get(parameterName);
	}

	@Override
	public boolean storedBooleanParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {

		if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.BOOLEAN) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.BOOLEAN, this.outputTypes.get(parameterName));
		}

		return (Boolean) this.outputValues.get(parameterName);
	}

	@Override
	public Date storedDateParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {

		if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.DATE) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.DATE, this.outputTypes.get(parameterName));
		}

		return (Date) this.outputValues.get(parameterName);
	}

	@Override
	public URI storedURIParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {

		if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.URI) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.URI, this.outputTypes.get(parameterName));
		}

		return (URI) this.outputValues.get(parameterName);
	}

	@Override
	public UDTValue storedUDTParameterValue(String parameterName) throws InvalidDataTypeException, NoSuchParameterException {

		if (!this.outputTypes.containsKey(parameterName)) {
			String msg = "Output parameter '%s' does not exist.";
			msg = String.format(msg, parameterName);
			throw new NoSuchParameterException(msg, parameterName);

		} else if (this.outputTypes.get(parameterName) != AdeptDataType.USERDEFINED) {
			throw new InvalidDataTypeException(parameterName, AdeptDataType.USERDEFINED, this.outputTypes.get(parameterName));
		}

		return (UDTValue) this.outputValues.get(parameterName);
	}

	/**
	 * For each parameter, the declared type is always recorded, but a value entry is added only
	 * when the container reports a non-null value. Given a: INTEGER holding 3 and b: STRING
	 * holding null, the result is types {a: INTEGER, b: STRING} and values {a: 3}. If two
	 * parameters share a name, the later one overwrites the earlier. An AdeptDataType other than
	 * the seven handled ones throws InvalidDataTypeException with a null expected type.
	 */
	protected static Pair<HashMap<String, AdeptDataType>, HashMap<String, Serializable>> getInputParameters(SessionToken session, Collection<ProcessModelParameter> params, DataContainer container) throws NoSuchParameterException, InvalidDataTypeException {
		HashMap<String, AdeptDataType> types = new HashMap<>(params.size());
		HashMap<String, Serializable> values = new HashMap<>(params.size());
		Pair<HashMap<String, AdeptDataType>, HashMap<String, Serializable>> ret = new Pair<>(types, values);

		for (ProcessModelParameter param : params) {

			String name = param.getName();

			// Each case writes the matching constant rather than param.getDataType(), so only the
			// seven listed types can ever reach the types map.
			switch (param.getDataType()) {
				case INTEGER:

					types.put(name, AdeptDataType.INTEGER);

					if (!container.isNull(session, name)) {
						Serializable value = container.retrieveInteger(session, name);
						values.put(name, value);
					}

					break;

				case FLOAT:

					types.put(name, AdeptDataType.FLOAT);

					if (!container.isNull(session, name)) {
						Serializable value = container.retrieveFloat(session, name);
						values.put(name, value);
					}

					break;

				case STRING:

					types.put(name, AdeptDataType.STRING);

					if (!container.isNull(session, name)) {
						Serializable value = container.retrieveString(session, name);
						values.put(name, value);
					}

					break;

				case BOOLEAN:

					types.put(name, AdeptDataType.BOOLEAN);

					if (!container.isNull(session, name)) {
						Serializable value = container.retrieveBoolean(session, name);
						values.put(name, value);
					}

					break;

				case DATE:

					types.put(name, AdeptDataType.DATE);

					if (!container.isNull(session, name)) {
						Serializable value = container.retrieveDate(session, name);
						values.put(name, value);
					}

					break;

				case URI:

					types.put(name, AdeptDataType.URI);

					if (!container.isNull(session, name)) {
						Serializable value = container.retrieveURI(session, name);
						values.put(name, value);
					}

					break;

				case USERDEFINED:

					types.put(name, AdeptDataType.USERDEFINED);

					if (!container.isNull(session, name)) {
						Serializable value = container.retrieveUDT(session, name);
						values.put(name, value);
					}

					break;

				default:
					throw new InvalidDataTypeException(name, (AdeptDataType) null, param.getDataType());
			}
		}

		return ret;
	}

	/**
	 * Works like getInputParameters but needs no session: it asks the container whether each
	 * output was ignored and reads stored values otherwise. An output ignored in the container
	 * therefore has no value entry here and stays ignored in the new context.
	 */
	protected static Pair<HashMap<String, AdeptDataType>, HashMap<String, Serializable>> getOutputParameters(Collection<ProcessModelParameter> params, DataContainer container) throws NoSuchParameterException, InvalidDataTypeException {
		HashMap<String, AdeptDataType> types = new HashMap<>(params.size());
		HashMap<String, Serializable> values = new HashMap<>(params.size());
		Pair<HashMap<String, AdeptDataType>, HashMap<String, Serializable>> ret = new Pair<>(types, values);

		for (ProcessModelParameter param : params) {

			String name = param.getName();

			switch (param.getDataType()) {
				case INTEGER:

					types.put(name, AdeptDataType.INTEGER);

					if (!container.ignoredValue(name)) {
						Serializable value = container.storedInteger(name);
						values.put(name, value);
					}

					break;

				case FLOAT:

					types.put(name, AdeptDataType.FLOAT);

					if (!container.ignoredValue(name)) {
						Serializable value = container.storedFloat(name);
						values.put(name, value);
					}

					break;

				case STRING:

					types.put(name, AdeptDataType.STRING);

					if (!container.ignoredValue(name)) {
						Serializable value = container.storedString(name);
						values.put(name, value);
					}

					break;

				case BOOLEAN:

					types.put(name, AdeptDataType.BOOLEAN);

					if (!container.ignoredValue(name)) {
						Serializable value = container.storedBoolean(name);
						values.put(name, value);
					}

					break;

				case DATE:

					types.put(name, AdeptDataType.DATE);

					if (!container.ignoredValue(name)) {
						Serializable value = container.storedDate(name);
						values.put(name, value);
					}

					break;

				case URI:

					types.put(name, AdeptDataType.URI);

					if (!container.ignoredValue(name)) {
						Serializable value = container.storedURI(name);
						values.put(name, value);
					}

					break;

				case USERDEFINED:

					types.put(name, AdeptDataType.USERDEFINED);

					if (!container.ignoredValue(name)) {
						Serializable value = container.storedUDT(name);
						values.put(name, value);
					}

					break;

				default:
					throw new InvalidDataTypeException(name, (AdeptDataType) null, param.getDataType());
			}
		}

		return ret;
	}

	/**
	 * The cast runs only after super.equals has returned true. The read-only flag and the output
	 * types are compared before the output values, so the value map is compared only when
	 * everything else matches.
	 */
	@Override
	public boolean equals(Object obj) {

		boolean ret = super.equals(obj);

		if (!ret) {

			return ret;
		}

		MemoryBasedDataContext other = (MemoryBasedDataContext) obj;

		ret &= (this.readOnly == other.readOnly);
		ret &= Objects.equals(this.outputTypes, other.outputTypes);

		if (!ret) {

			return ret;
		}

		ret &= Objects.equals(this.outputValues, other.outputValues);

		return ret;
	}

	/**
	 * Feeds the class, the parent's hash, the read-only flag and both output maps, the same state
	 * that equals compares, so equal contexts produce equal hashes.
	 */
	@Override
	public int hashCode() {

		HashCalc hash = new HashCalc(this.getClass());

		hash.feed(super.hashCode());
		hash.feed(this.readOnly);
		hash.feed(this.outputTypes);
		hash.feed(this.outputValues);

		return hash.hashCode();
	}
}
