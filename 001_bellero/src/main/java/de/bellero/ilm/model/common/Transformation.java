package de.bellero.ilm.model.common;

import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Transforms parameter values and user attributes between Java objects and ILM objects.
 */
public class Transformation {

	/**
	 * Splits parameter values into the types and the values of the parameters, as the data containers and data
	 * contexts take them: a null value has no entry among the values.
	 *
	 * @param values
	 *            the parameter values, <code>null</code> for none
	 * @return the types and the values by parameter name
	 */
	public static Pair<Map<String, AdeptDataType>, Map<String, Serializable>> createParamMaps(List<ParameterValue> values) {
		Map<String, AdeptDataType> types = new HashMap<>();
		Map<String, Serializable> vals = new HashMap<>();
		if (null != values) {
			for (ParameterValue value : values) {
				types.put(value.name, value.type);
				if (!value.isNull) {
					vals.put(value.name, getValue(value));
				}
			}
		}
		return new Pair<>(types, vals);
	}

	// the value in the field of the parameter's type
	private static Serializable getValue(ParameterValue value) {
		switch (value.type) {
			case INTEGER:
				return value.intValue;
			case FLOAT:
				return value.floatValue;
			case STRING:
				return value.stringValue;
			case BOOLEAN:
				return value.booleanValue;
			case DATE:
				return value.dateValue;
			case URI:
				return value.uriValue;
			case USERDEFINED:
				return null == value.udtValue ? null : new ADEPT2UDTValue(value.udtName, value.udtValue);
			default:
				return null;
		}
	}

	/**
	 * Makes the value of a parameter; of the values given for the types, the one of the parameter's type is taken
	 * (none if the value is null).
	 */
	public static ParameterValue toIlm(String name, AdeptDataType type, String udtName, boolean isNull, long intValue,
			double floatValue, String stringValue, boolean booleanValue, Date dateValue, URI uriValue, byte[] udtValue) {
		ParameterValue ret = new ParameterValue();
		ret.name = name;
		ret.type = type;
		ret.udtName = udtName;
		ret.isNull = isNull;
		if (!isNull) {
			switch (type) {
				case INTEGER:
					ret.intValue = intValue;
					break;
				case FLOAT:
					ret.floatValue = floatValue;
					break;
				case STRING:
					ret.stringValue = stringValue;
					break;
				case BOOLEAN:
					ret.booleanValue = booleanValue;
					break;
				case DATE:
					ret.dateValue = dateValue;
					break;
				case URI:
					ret.uriValue = uriValue;
					break;
				case USERDEFINED:
					ret.udtValue = udtValue;
					break;
				default:
					break;
			}
		}
		return ret;
	}

	/**
	 * Hands a copy of the user attributes of the container to the consumer, unless there are none.
	 */
	public static void toIlm(UserAttributeContainer container, Consumer<Map<String, String>> consumer) {
		de.bellero.ilm.util.Transformation.toIlm(container.getUserAttributes(), consumer);
	}
}
