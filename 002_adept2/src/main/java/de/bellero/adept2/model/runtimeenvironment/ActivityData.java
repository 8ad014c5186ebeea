package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The parameters and the configuration of an activity instance as an application reads and writes
 * them: typed reading of the input values and of the outputs written so far, writing of the
 * outputs through the data context, and the configuration of the activity and of each parameter.
 * <p>
 * {@link #getInputValue(String)} turns an input value into the application's own form through the
 * {@code xxxToNativeTypedValue} hooks, {@link #writeOutputValue(ProcessModelParameter, boolean, Object)}
 * turns a value of the application into the parameter's type through the {@code objectToXxx}
 * converters; subclasses override both for their form of values. Errors of the data context (an
 * unknown parameter, a wrong type) end in an {@link ApplicationEnvironmentException}.
 * </p>
 */
public class ActivityData {

	/** The logger of the application. */
	protected final Logger logger;

	/** The activity instance. */
	protected final ActivityInstance activityInstance;

	/** The data context holding the values. */
	protected final DataContext dataContext;

	private final Map<String, ProcessModelParameter> inputParams;

	private final Map<String, ProcessModelParameter> outputParams;

	/**
	 * @param activityInstance the activity instance, whose parameters are read and written
	 * @param dataContext the data context holding the values
	 * @param logger the logger of the application
	 */
	public ActivityData(final ActivityInstance activityInstance, final DataContext dataContext, final Logger logger) {
		this.activityInstance = activityInstance;
		this.dataContext = dataContext;
		this.logger = logger;
		this.inputParams = byName(activityInstance.getParameters(AccessType.READ));
		this.outputParams = byName(activityInstance.getParameters(AccessType.WRITE));
	}

	/**
	 * Works on the same activity instance and data context as the given one.
	 *
	 * @param actData the activity data to work on
	 */
	public ActivityData(final ActivityData actData) {
		this.activityInstance = actData.activityInstance;
		this.dataContext = actData.dataContext;
		this.logger = actData.logger;
		this.inputParams = actData.inputParams;
		this.outputParams = actData.outputParams;
	}

	private static Map<String, ProcessModelParameter> byName(final Collection<? extends ProcessModelParameter> params) {
		final Map<String, ProcessModelParameter> ret = new LinkedHashMap<>();
		for (final ProcessModelParameter param : params) {
			ret.put(param.getName(), param);
		}
		return Collections.unmodifiableMap(ret);
	}

	// Configuration

	/**
	 * @param key an entry of the activity's configuration
	 * @param def the value if the entry holds none
	 * @return the entry as truth value
	 */
	public boolean getConfBoolean(final String key, final boolean def) {
		final Boolean ret = this.activityInstance.getConfiguration().getBoolean(key);
		return ret == null ? def : ret;
	}

	/**
	 * @param key an entry of the activity's configuration
	 * @return its value, or {@code null} if it holds none
	 */
	public String getConfString(final String key) {
		return this.activityInstance.getConfiguration().getString(key);
	}

	/**
	 * @param key an entry of the activity's configuration
	 * @return its value
	 * @throws ApplicationFailedException if the configuration has no value for it
	 */
	public String requireConfString(final String key) {
		final String ret = getConfString(key);
		if (ret == null) {
			final String msg = String.format("The configuration of the activity has no entry '%s'.", key);
			throw new ApplicationFailedException(msg, "Missing Configuration", 0);
		}
		return ret;
	}

	/**
	 * @param type {@link AccessType#READ} for an input, {@link AccessType#WRITE} for an output
	 * @param paramName the name of the parameter
	 * @param key an entry of the parameter's configuration
	 * @param def the value if there is no such parameter or entry
	 * @return the entry's value
	 */
	public String getParamConfString(final AccessType type, final String paramName, final String key, final String def) {
		final ProcessModelParameter param = (type == AccessType.READ ? this.inputParams : this.outputParams).get(paramName);
		final ActivityConfiguration conf = param == null ? null : param.getConfiguration();
		final String ret = conf == null ? null : conf.getString(key);
		return ret == null ? def : ret;
	}

	/**
	 * @param type {@link AccessType#READ} for an input, {@link AccessType#WRITE} for an output
	 * @param paramName the name of the parameter
	 * @param key an entry of the parameter's configuration
	 * @return the entry's value
	 * @throws ApplicationFailedException if the parameter's configuration has no value for it
	 */
	public String requireParamConfString(final AccessType type, final String paramName, final String key) {
		final String ret = getParamConfString(type, paramName, key, null);
		if (ret == null) {
			final String msg = String.format("The configuration of the parameter '%s' has no entry '%s'.", paramName, key);
			throw new ApplicationFailedException(msg, "Missing Configuration", 0);
		}
		return ret;
	}

	// Parameters

	/**
	 * @param name a name
	 * @return the input parameter of that name, or {@code null}
	 */
	public ProcessModelParameter getInputParam(final String name) {
		return this.inputParams.get(name);
	}

	/**
	 * @param name a name
	 * @return the output parameter of that name, or {@code null}
	 */
	public ProcessModelParameter getOutputParam(final String name) {
		return this.outputParams.get(name);
	}

	/** @return the input parameters */
	public Collection<ProcessModelParameter> getInputParams() {
		return this.inputParams.values();
	}

	/** @return the output parameters */
	public Collection<ProcessModelParameter> getOutputParams() {
		return this.outputParams.values();
	}

	/**
	 * @param name a name
	 * @return whether there is an input parameter of that name
	 */
	public boolean hasInputParam(final String name) {
		return this.inputParams.containsKey(name);
	}

	/**
	 * @param name a name
	 * @return whether there is an output parameter of that name
	 */
	public boolean hasOutputParam(final String name) {
		return this.outputParams.containsKey(name);
	}

	/**
	 * @param name the name of an input parameter
	 * @return whether it holds a value
	 */
	public boolean hasInputValue(final String name) {
		try {
			return hasInputParam(name) && !this.dataContext.isNull(name);
		} catch (final NoSuchParameterException e) {
			throw dataError(name, e);
		}
	}

	// Reading

	/**
	 * @param name the name of an input parameter of a user-defined type
	 * @return its value, or {@code null}
	 */
	public UDTValue readInputUDT(final String name) {
		try {
			return this.dataContext.isNull(name) ? null : this.dataContext.retrieveUDTParameterValue(name);
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param name the name of an input parameter of type URI
	 * @return its value, or {@code null}
	 */
	public URI readInputURI(final String name) {
		try {
			return this.dataContext.isNull(name) ? null : this.dataContext.retrieveURIParameterValue(name);
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param name the name of an input parameter of type STRING
	 * @return its value, or {@code null}
	 */
	public String readInputString(final String name) {
		try {
			return this.dataContext.isNull(name) ? null : this.dataContext.retrieveStringParameterValue(name);
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param name the name of an output parameter of a user-defined type
	 * @return the value written to it, or {@code null}
	 */
	public UDTValue readOutputUDT(final String name) {
		try {
			return this.dataContext.ignoredValue(name) ? null : this.dataContext.storedUDTParameterValue(name);
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * Reads an input value and hands it to the hook of its type ({@link #toNativeNull} for no value).
	 *
	 * @param name the name of an input parameter
	 * @return what the hook makes of the value
	 */
	public Object getInputValue(final String name) {
		final ProcessModelParameter param = this.inputParams.get(name);
		try {
			if (param == null) {
				throw new NoSuchParameterException(String.format("Input parameter '%s' does not exist.", name), name);
			}
			if (this.dataContext.isNull(name)) {
				return toNativeNull(param, false);
			}
			switch (param.getDataType()) {
				case BOOLEAN:
					return booleanToNativeTypedValue(this.dataContext.retrieveBooleanParameterValue(name), param, false);
				case INTEGER:
					return integerToNativeTypedValue(this.dataContext.retrieveIntegerParameterValue(name), param, false);
				case FLOAT:
					return floatToNativeTypedValue(this.dataContext.retrieveFloatParameterValue(name), param, false);
				case DATE:
					return dateToNativeTypedValue(this.dataContext.retrieveDateParameterValue(name), param, false);
				case URI:
					return uriToNativeTypedValue(this.dataContext.retrieveURIParameterValue(name), param, false);
				case USERDEFINED:
					return userdefinedToNativeTypedValue(this.dataContext.retrieveUDTParameterValue(name), param, false);
				default:
					return this.dataContext.retrieveStringParameterValue(name);
			}
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param param the parameter without value
	 * @param output whether the value is written rather than read
	 * @return the application's form of no value: {@code null}
	 */
	public Object toNativeNull(final ProcessModelParameter param, final boolean output) {
		return null;
	}

	/**
	 * @param value the value
	 * @param param its parameter
	 * @param output whether the value is written rather than read
	 * @return the application's form of the value: the value itself
	 */
	public Object booleanToNativeTypedValue(final Boolean value, final ProcessModelParameter param, final boolean output) {
		return value;
	}

	/**
	 * @param value the value
	 * @param param its parameter
	 * @param output whether the value is written rather than read
	 * @return the application's form of the value: the value itself
	 */
	public Object integerToNativeTypedValue(final Long value, final ProcessModelParameter param, final boolean output) {
		return value;
	}

	/**
	 * @param value the value
	 * @param param its parameter
	 * @param output whether the value is written rather than read
	 * @return the application's form of the value: the value itself
	 */
	public Object floatToNativeTypedValue(final Double value, final ProcessModelParameter param, final boolean output) {
		return value;
	}

	/**
	 * @param value the value
	 * @param param its parameter
	 * @param output whether the value is written rather than read
	 * @return the application's form of the value: the value itself
	 */
	public Object dateToNativeTypedValue(final Date value, final ProcessModelParameter param, final boolean output) {
		return value;
	}

	/**
	 * @param value the value
	 * @param param its parameter
	 * @param output whether the value is written rather than read
	 * @return the application's form of the value: the value itself
	 */
	public Object uriToNativeTypedValue(final URI value, final ProcessModelParameter param, final boolean output) {
		return value;
	}

	/**
	 * @param value the value
	 * @param param its parameter
	 * @param output whether the value is written rather than read
	 * @return the application's form of the value: the value itself
	 */
	public Object userdefinedToNativeTypedValue(final UDTValue value, final ProcessModelParameter param, final boolean output) {
		return value;
	}

	// Writing

	/**
	 * @param name the name of an output parameter of type BOOLEAN
	 * @param value the value
	 */
	public void writeOutputBoolean(final String name, final boolean value) {
		try {
			this.dataContext.storeBooleanParameterValue(name, value);
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param name the name of an output parameter of type INTEGER
	 * @param value the value
	 */
	public void writeOutputInteger(final String name, final long value) {
		try {
			this.dataContext.storeIntegerParameterValue(name, value);
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param name the name of an output parameter of type FLOAT
	 * @param value the value
	 */
	public void writeOutputFloat(final String name, final double value) {
		try {
			this.dataContext.storeFloatParameterValue(name, value);
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param name the name of an output parameter of type STRING
	 * @param value the value
	 */
	public void writeOutputString(final String name, final String value) {
		try {
			this.dataContext.storeStringParameterValue(name, value);
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param name the name of an output parameter of type URI
	 * @param value the value
	 */
	public void writeOutputURI(final String name, final URI value) {
		try {
			this.dataContext.storeURIParameterValue(name, value);
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param name the name of an output parameter of type DATE
	 * @param value the value
	 */
	public void writeOutputDate(final String name, final Date value) {
		try {
			this.dataContext.storeDateParameterValue(name, value);
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param name the name of an output parameter of a user-defined type
	 * @param value the value, {@code null} to write none
	 */
	public void writeOutputUDT(final String name, final UDTValue value) {
		try {
			if (value == null) {
				this.dataContext.ignoreValue(name);
			} else {
				this.dataContext.storeUDTParameterValue(name, value);
			}
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param name the name of an output parameter of a list type
	 * @param list the list
	 * @throws ApplicationFailedException if the list cannot be stored as a value
	 */
	public void writeOutputList(final String name, final ListUdt list) {
		final UDTValue value;
		try {
			value = list.saveToUdtValue();
		} catch (final IOException e) {
			throw new ApplicationFailedException(String.format("The list of '%s' cannot be stored.", name), "List UDT IO Exception", 0, e);
		}
		writeOutputUDT(name, value);
	}

	/**
	 * Converts a value of the application with the converter of the parameter's type and writes
	 * it; a value that converts to {@code null} writes none.
	 *
	 * @param param the output parameter
	 * @param output whether the value is written as output (passed to the converter)
	 * @param value the value of the application
	 */
	public void writeOutputValue(final ProcessModelParameter param, final boolean output, final Object value) {
		final String name = param.getName();
		try {
			switch (param.getDataType()) {
				case BOOLEAN: {
					final Boolean v = objectToBoolean(value, param, output);
					if (v == null) {
						this.dataContext.ignoreValue(name);
					} else {
						this.dataContext.storeBooleanParameterValue(name, v);
					}
					break;
				}
				case INTEGER: {
					final Long v = objectToInteger(value, param, output);
					if (v == null) {
						this.dataContext.ignoreValue(name);
					} else {
						this.dataContext.storeIntegerParameterValue(name, v);
					}
					break;
				}
				case FLOAT: {
					final Double v = objectToFloat(value, param, output);
					if (v == null) {
						this.dataContext.ignoreValue(name);
					} else {
						this.dataContext.storeFloatParameterValue(name, v);
					}
					break;
				}
				case DATE:
					final Date date = objectToDate(value, param, output);
					if (date == null) {
						this.dataContext.ignoreValue(name);
					} else {
						this.dataContext.storeDateParameterValue(name, date);
					}
					break;
				case URI:
					final URI uri = objectToUri(value, param, output);
					if (uri == null) {
						this.dataContext.ignoreValue(name);
					} else {
						this.dataContext.storeURIParameterValue(name, uri);
					}
					break;
				case USERDEFINED:
					writeOutputUDT(name, objectToUserdefined(value, param, output));
					break;
				default:
					final String string = objectToString(value, param, output);
					if (string == null) {
						this.dataContext.ignoreValue(name);
					} else {
						this.dataContext.storeStringParameterValue(name, string);
					}
			}
		} catch (final NoSuchParameterException | InvalidDataTypeException e) {
			throw dataError(name, e);
		}
	}

	/**
	 * @param value a value, may be {@code null}
	 * @param param the parameter it is for
	 * @param output whether it is written rather than read
	 * @return the value as truth value: a {@link Boolean} as it is, other values by their text
	 */
	public Boolean objectToBoolean(final Object value, final ProcessModelParameter param, final boolean output) {
		return value == null || value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
	}

	/**
	 * @param value a value, may be {@code null}
	 * @param param the parameter it is for
	 * @param output whether it is written rather than read
	 * @return the value as integer: a {@link Number} truncated, other values parsed from their text
	 */
	public Long objectToInteger(final Object value, final ProcessModelParameter param, final boolean output) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}

	/**
	 * @param value a value, may be {@code null}
	 * @param param the parameter it is for
	 * @param output whether it is written rather than read
	 * @return the value as floating point number: a {@link Number}'s value, other values parsed from
	 *         their text
	 */
	public Double objectToFloat(final Object value, final ProcessModelParameter param, final boolean output) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
	}

	/**
	 * @param value a value, may be {@code null}
	 * @param param the parameter it is for
	 * @param output whether it is written rather than read
	 * @return the value's text
	 */
	public String objectToString(final Object value, final ProcessModelParameter param, final boolean output) {
		return value == null ? null : value.toString();
	}

	/**
	 * @param value a value, may be {@code null}
	 * @param param the parameter it is for
	 * @param output whether it is written rather than read
	 * @return the value as date: a {@link Date} as it is, a {@link Number} as milliseconds since 1970
	 * @throws IllegalArgumentException for other values
	 */
	public Date objectToDate(final Object value, final ProcessModelParameter param, final boolean output) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		throw new IllegalArgumentException(String.format("'%s' of parameter '%s' is not a date.", value, param.getName()));
	}

	/**
	 * @param value a value, may be {@code null}
	 * @param param the parameter it is for
	 * @param output whether it is written rather than read
	 * @return the value as URI: a {@link URI} as it is, other values parsed from their text
	 */
	public URI objectToUri(final Object value, final ProcessModelParameter param, final boolean output) {
		return value == null || value instanceof URI ? (URI) value : URI.create(value.toString().trim());
	}

	/**
	 * @param value a value, may be {@code null}
	 * @param param the parameter it is for
	 * @param output whether it is written rather than read
	 * @return the value as value of a user-defined type
	 * @throws IllegalArgumentException if it is none
	 */
	public UDTValue objectToUserdefined(final Object value, final ProcessModelParameter param, final boolean output) {
		if (value == null || value instanceof UDTValue) {
			return (UDTValue) value;
		}
		throw new IllegalArgumentException(String.format("'%s' of parameter '%s' is no user-defined value.", value, param.getName()));
	}

	private static ApplicationEnvironmentException dataError(final String name, final Exception e) {
		return new ApplicationEnvironmentException(String.format("Parameter '%s': %s", name, e.getMessage()), 0, e);
	}
}
