package de.bellero.adept2.model.datamanagement.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.HashCalc;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The base of the data containers held in memory: the input and the output parameters, each
 * declared with its data type and holding a value or {@code null}. An output parameter holding
 * {@code null} is ignored. A parameter declared without a type is unknown: it holds {@code null}
 * and reading it as any type fails. Integers are held as {@link Long}, floating point numbers as
 * {@link Double}, values of user-defined types as {@link UDTValue}. A value map given to a
 * constructor holds the values of the parameters that are not {@code null}.
 */
public abstract class AbstractMemoryBasedDataContainer
extends SerialisablePluginDataContainer
implements ArchiveDataContainer {

	private static final long serialVersionUID = 1L;

	private final Map<String, AdeptDataType> inTypes = new HashMap<>();

	private final Map<String, Serializable> inValues = new HashMap<>();

	private final Map<String, AdeptDataType> outTypes = new HashMap<>();

	private final Map<String, Serializable> outValues = new HashMap<>();

	/** Creates a container without parameters. */
	protected AbstractMemoryBasedDataContainer() {
	}

	/**
	 * @param inTypes the input parameters with their types, may be {@code null}
	 * @param inValues the values of the input parameters that are not {@code null}, may be
	 *          {@code null}
	 * @param outTypes the output parameters with their types, may be {@code null}
	 * @param outValues the values of the output parameters that are not {@code null}, may be
	 *          {@code null}
	 */
	protected AbstractMemoryBasedDataContainer(final Map<String, AdeptDataType> inTypes,
		final Map<String, Serializable> inValues, final Map<String, AdeptDataType> outTypes,
		final Map<String, Serializable> outValues) {
		initParameters(inTypes == null ? Map.of() : inTypes, inValues, outTypes == null ? Map.of() : outTypes, outValues);
	}

	/**
	 * @param inTypes the input parameters with their types, may be {@code null}
	 * @param inValues the values of the input parameters that are not {@code null}, may be
	 *          {@code null}
	 * @param outTypes the output parameters with their types, may be {@code null}
	 * @param outValues the values of the output parameters that are not {@code null}, may be
	 *          {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	protected AbstractMemoryBasedDataContainer(final Map<String, AdeptDataType> inTypes,
		final Map<String, Serializable> inValues, final Map<String, AdeptDataType> outTypes,
		final Map<String, Serializable> outValues, final Map<String, String> userAttributes) {
		this(inTypes, inValues, outTypes, outValues);
		if (userAttributes != null) {
			getUserAttributes().putAll(userAttributes);
		}
	}

	/**
	 * @param inTypes the input parameters with their types, may be {@code null}
	 * @param inValues the values of the input parameters that are not {@code null}, may be
	 *          {@code null}
	 * @param outTypes the output parameters with their types, may be {@code null}
	 * @param outValues the values of the output parameters that are not {@code null}, may be
	 *          {@code null}
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginData the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	protected AbstractMemoryBasedDataContainer(final Map<String, AdeptDataType> inTypes,
		final Map<String, Serializable> inValues, final Map<String, AdeptDataType> outTypes,
		final Map<String, Serializable> outValues, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginData, final Map<String, String> userAttributes) {
		this(inTypes, inValues, outTypes, outValues, userAttributes);
		if (supportedPlugins != null) {
			this.supportedPlugins.putAll(supportedPlugins);
		}
		if (pluginData != null) {
			this.pluginDatas.putAll(pluginData);
		}
	}

	/**
	 * Replaces the input or the output parameters or both.
	 *
	 * @param inTypes the input parameters with their types, {@code null} to keep them
	 * @param inValues their values that are not {@code null}, may be {@code null}
	 * @param outTypes the output parameters with their types, {@code null} to keep them
	 * @param outValues their values that are not {@code null}, may be {@code null}
	 */
	protected void initParameters(final Map<String, AdeptDataType> inTypes, final Map<String, Serializable> inValues,
		final Map<String, AdeptDataType> outTypes, final Map<String, Serializable> outValues) {
		if (inTypes != null) {
			init(this.inTypes, this.inValues, inTypes, inValues);
		}
		if (outTypes != null) {
			init(this.outTypes, this.outValues, outTypes, outValues);
		}
	}

	private static void init(final Map<String, AdeptDataType> types, final Map<String, Serializable> values,
		final Map<String, AdeptDataType> newTypes, final Map<String, Serializable> newValues) {
		types.clear();
		values.clear();
		types.putAll(newTypes);
		for (final String name : newTypes.keySet()) {
			values.put(name, newValues == null ? null : newValues.get(name));
		}
	}

	/**
	 * @param name the name of a new input parameter
	 * @param type its type
	 * @param value its value, may be {@code null}
	 */
	protected void addInParam(final String name, final AdeptDataType type, final Serializable value) {
		this.inTypes.put(name, type);
		this.inValues.put(name, value);
	}

	/**
	 * @param name the name of a new input parameter holding {@code null}
	 * @param type its type
	 */
	protected void addInParamNull(final String name, final AdeptDataType type) {
		addInParam(name, type, null);
	}

	/**
	 * @param name the name of a new input parameter whose type is unknown; it holds {@code null}
	 */
	protected void addInParamUnknown(final String name) {
		addInParam(name, null, null);
	}

	/**
	 * @param name the name of a new output parameter
	 * @param type its type
	 * @param value its value, may be {@code null}
	 */
	protected void addOutParam(final String name, final AdeptDataType type, final Serializable value) {
		this.outTypes.put(name, type);
		this.outValues.put(name, value);
	}

	/**
	 * @param name the name of a new, ignored output parameter
	 * @param type its type
	 */
	protected void addOutParamNull(final String name, final AdeptDataType type) {
		addOutParam(name, type, null);
	}

	/**
	 * @param name the name of a new, ignored output parameter whose type is unknown
	 */
	protected void addOutParamUnknown(final String name) {
		addOutParam(name, null, null);
	}

	private static AdeptDataType type(final Map<String, AdeptDataType> types, final String name, final String kind)
		throws NoSuchParameterException {
		final AdeptDataType ret = types.get(name);
		if (ret == null && !types.containsKey(name)) {
			throw new NoSuchParameterException(String.format("An %s parameter with the name '%s' does not exist!", kind, name),
				name);
		}
		return ret;
	}

	private static Serializable get(final Map<String, AdeptDataType> types, final Map<String, Serializable> values,
		final String name, final AdeptDataType type, final String kind) throws InvalidDataTypeException, NoSuchParameterException {
		final AdeptDataType declared = type(types, name, kind);
		if (declared != type) {
			throw new InvalidDataTypeException(name, type, declared);
		}
		return values.get(name);
	}

	private static void set(final Map<String, AdeptDataType> types, final Map<String, Serializable> values, final String name,
		final Serializable value, final String kind) throws InvalidDataTypeException, NoSuchParameterException {
		final AdeptDataType declared = type(types, name, kind);
		final AdeptDataType actual = typeOf(value);
		if (actual != null && actual != declared) {
			throw new InvalidDataTypeException(name, declared, actual);
		}
		values.put(name, value);
	}

	/**
	 * @param value a value
	 * @return the data type of the value, {@code null} for {@code null}
	 */
	protected static AdeptDataType typeOf(final Serializable value) {
		if (value == null) {
			return null;
		} else if (value instanceof Long) {
			return AdeptDataType.INTEGER;
		} else if (value instanceof Double) {
			return AdeptDataType.FLOAT;
		} else if (value instanceof Boolean) {
			return AdeptDataType.BOOLEAN;
		} else if (value instanceof String) {
			return AdeptDataType.STRING;
		} else if (value instanceof Date) {
			return AdeptDataType.DATE;
		} else if (value instanceof URI) {
			return AdeptDataType.URI;
		}
		return AdeptDataType.USERDEFINED;
	}

	/**
	 * @param name an input parameter
	 * @param type the type it is read as
	 * @return its value, {@code null} if it holds {@code null}
	 * @throws InvalidDataTypeException if the parameter is of another type
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	protected Object getInParam(final String name, final AdeptDataType type)
		throws InvalidDataTypeException, NoSuchParameterException {
		return get(this.inTypes, this.inValues, name, type, "input");
	}

	/**
	 * @param name an output parameter
	 * @param type the type it is read as
	 * @return its value, {@code null} if it is ignored
	 * @throws InvalidDataTypeException if the parameter is of another type
	 * @throws NoSuchParameterException if there is no such output parameter
	 */
	protected Object getOutParam(final String name, final AdeptDataType type)
		throws InvalidDataTypeException, NoSuchParameterException {
		return get(this.outTypes, this.outValues, name, type, "output");
	}

	/**
	 * @param name an input parameter
	 * @return its value, whatever its type
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	protected Object getInParamUnchecked(final String name) throws NoSuchParameterException {
		type(this.inTypes, name, "input");
		return this.inValues.get(name);
	}

	/**
	 * @param name an output parameter
	 * @return its value, whatever its type
	 * @throws NoSuchParameterException if there is no such output parameter
	 */
	protected Object getOutParamUnchecked(final String name) throws NoSuchParameterException {
		type(this.outTypes, name, "output");
		return this.outValues.get(name);
	}

	/**
	 * @param name an input parameter
	 * @return whether it holds {@code null}
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	protected boolean getInParamNull(final String name) throws NoSuchParameterException {
		return getInParamUnchecked(name) == null;
	}

	/**
	 * @param name an output parameter
	 * @return whether it is ignored
	 * @throws NoSuchParameterException if there is no such output parameter
	 */
	protected boolean getOutParamNull(final String name) throws NoSuchParameterException {
		return getOutParamUnchecked(name) == null;
	}

	/**
	 * @param name a parameter name
	 * @return whether there is an output parameter of that name
	 */
	protected boolean hasOutParam(final String name) {
		return this.outTypes.containsKey(name);
	}

	/**
	 * @param name an input parameter
	 * @param value the value, of the parameter's type
	 * @throws InvalidDataTypeException if the value is of another type
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	protected void setInParam(final String name, final Serializable value)
		throws InvalidDataTypeException, NoSuchParameterException {
		set(this.inTypes, this.inValues, name, value, "input");
	}

	/**
	 * @param name an output parameter
	 * @param value the value, of the parameter's type
	 * @throws InvalidDataTypeException if the value is of another type
	 * @throws NoSuchParameterException if there is no such output parameter
	 */
	protected void setOutParam(final String name, final Serializable value)
		throws InvalidDataTypeException, NoSuchParameterException {
		set(this.outTypes, this.outValues, name, value, "output");
	}

	/**
	 * @param name an input parameter to set to {@code null}
	 * @throws NoSuchParameterException if there is no such input parameter
	 */
	protected void setInParamNull(final String name) throws NoSuchParameterException {
		type(this.inTypes, name, "input");
		this.inValues.put(name, null);
	}

	/**
	 * @param name an output parameter to ignore
	 * @throws NoSuchParameterException if there is no such output parameter
	 */
	protected void setOutParamNull(final String name) throws NoSuchParameterException {
		type(this.outTypes, name, "output");
		this.outValues.put(name, null);
	}

	private static Map<String, Serializable> nonNull(final Map<String, Serializable> values) {
		final Map<String, Serializable> ret = new HashMap<>();
		for (final Map.Entry<String, Serializable> entry : values.entrySet()) {
			if (entry.getValue() != null) {
				ret.put(entry.getKey(), entry.getValue());
			}
		}
		return ret;
	}

	@Override
	public Map<String, AdeptDataType> getInputParameterTypes() {
		return new HashMap<>(this.inTypes);
	}

	@Override
	public Map<String, Serializable> getInputParameterValues() {
		return nonNull(this.inValues);
	}

	@Override
	public Map<String, AdeptDataType> getOutputParameterTypes() {
		return new HashMap<>(this.outTypes);
	}

	@Override
	public Map<String, Serializable> getOutputParameterValues() {
		return nonNull(this.outValues);
	}

	/** @return the names of the input parameters holding {@code null} */
	public Collection<String> getNullInputParameters() {
		return nullNames(this.inValues);
	}

	/** @return the names of the ignored output parameters */
	public Collection<String> getIgnoredOutputParameters() {
		return nullNames(this.outValues);
	}

	private static Collection<String> nullNames(final Map<String, Serializable> values) {
		final Collection<String> ret = new ArrayList<>();
		for (final Map.Entry<String, Serializable> entry : values.entrySet()) {
			if (entry.getValue() == null) {
				ret.add(entry.getKey());
			}
		}
		return ret;
	}

	@Override
	public boolean subEquals(final Object obj) {
		if (obj == null || !getClass().equals(obj.getClass())) {
			return false;
		}
		final AbstractMemoryBasedDataContainer other = (AbstractMemoryBasedDataContainer) obj;
		return this.inTypes.equals(other.inTypes) && this.inValues.equals(other.inValues) && this.outTypes.equals(other.outTypes)
			&& this.outValues.equals(other.outValues) && getUserAttributes().equals(other.getUserAttributes());
	}

	@Override
	public int subHashCode() {
		final HashCalc hash = new HashCalc(getClass());
		hash.feed(this.inTypes);
		hash.feed(this.inValues);
		hash.feed(this.outTypes);
		hash.feed(this.outValues);
		hash.feed(getUserAttributes());
		return hash.hashCode();
	}
}
