package de.bellero.ilm.model.execution;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ObjectTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/** Transforms Java objects of the execution to ILM objects for the web services. */
public class Transformation {

	/**
	 * Fills the values of the input parameters into the ILM object. A parameter whose value cannot be read is logged as
	 * a warning and left out.
	 *
	 * @param idc
	 *            the input data
	 * @param params
	 *            the input parameters with their types
	 * @param ret
	 *            the ILM object to fill
	 * @return the ILM object
	 */
	public static <R extends InputDataContext> R fillInputDataContext(de.bellero.adept2.model.execution.InputDataContext idc,
			Map<String, AdeptDataType> params, R ret, Logger logger) {
		if (!params.isEmpty()) {
			ret.values = new ArrayList<>(params.size());
			for (Map.Entry<String, AdeptDataType> param : params.entrySet()) {
				String name = param.getKey();
				try {
					boolean isNull = idc.isNull(name);
					long intValue = 0;
					double floatValue = 0.0d;
					String stringValue = null;
					boolean booleanValue = false;
					Date dateValue = null;
					URI uriValue = null;
					UDTValue udtValue = null;
					if (!isNull) {
						switch (param.getValue()) {
							case INTEGER:
								intValue = idc.retrieveIntegerParameterValue(name);
								break;
							case FLOAT:
								floatValue = idc.retrieveFloatParameterValue(name);
								break;
							case STRING:
								stringValue = idc.retrieveStringParameterValue(name);
								break;
							case BOOLEAN:
								booleanValue = idc.retrieveBooleanParameterValue(name);
								break;
							case DATE:
								dateValue = idc.retrieveDateParameterValue(name);
								break;
							case URI:
								uriValue = idc.retrieveURIParameterValue(name);
								break;
							case USERDEFINED:
								udtValue = idc.retrieveUDTParameterValue(name);
								break;
							default:
								break;
						}
					}
					ret.values.add(de.bellero.ilm.model.common.Transformation.toIlm(name, param.getValue(),
							null == udtValue ? null : udtValue.getUserDefinedType(), isNull, intValue, floatValue, stringValue,
							booleanValue, dateValue, uriValue, null == udtValue ? null : udtValue.getValueAsArray()));
				} catch (InvalidDataTypeException | NoSuchParameterException e) {
					String msg = "Failed to convert input parameter '%s' of type '%s' to ILM data structure.";
					logger.log(Level.WARNING, String.format(msg, name, param.getValue()), e);
				}
			}
		}
		return ret;
	}

	/**
	 * Transforms an activity being executed: its parameters of every access type and the values of its configuration.
	 *
	 * @param logger
	 *            the logger of the caller; nothing of an activity instance fails to transform
	 */
	public static ActivityInstance toIlm(de.bellero.adept2.model.execution.ActivityInstance ai, Logger logger) {
		ActivityInstance ret = new ActivityInstance();
		ret.parameters = new ArrayList<>();
		for (AccessType accessType : AccessType.values()) {
			for (ProcessModelParameter param : ai.getParameters(accessType)) {
				ActivityParameter ap = new ActivityParameter();
				ap.name = param.getName();
				ap.accessType = accessType;
				ap.dataType = param.getDataType();
				ap.udtName = param.getUDTName();
				ret.parameters.add(ap);
			}
		}
		ActivityConfiguration conf = ai.getConfiguration();
		if (null != conf) {
			ret.configuration = new LinkedHashMap<>();
			for (String entry : conf.getAllEntries()) {
				ret.configuration.put(entry, conf.getString(entry));
			}
		}
		return ret;
	}

	/** Transforms an enquiry. */
	public static Enquiry toIlm(de.bellero.adept2.model.execution.Enquiry enquiry) {
		Enquiry ret = new Enquiry();
		ret.originator = ObjectTools.transformNullSafe(enquiry.originator(), de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
		ret.recipients = ObjectTools.transformNullSafe(enquiry.recipients(),
				r -> r.stream().map(de.bellero.ilm.base.sessionmanagement.Transformation::toIlm).collect(Collectors.toList()));
		ret.question = enquiry.question();
		ret.reply = enquiry.reply();
		ret.replier = ObjectTools.transformNullSafe(enquiry.replier(), de.bellero.ilm.base.sessionmanagement.Transformation::toIlm);
		return ret;
	}
}
