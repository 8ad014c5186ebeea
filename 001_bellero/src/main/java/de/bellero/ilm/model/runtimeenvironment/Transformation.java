/*
 * Converts runtime-environment objects between the backend model and the ILM model: data contexts
 * in both directions, and activity states, activity/node-state pairs and session contexts into
 * ILM. Parameter maps go through the common Transformation, while references, activity instances
 * and enquiries are handed to the processmodel and execution Transformation classes. The two
 * generic fill methods copy shared fields into an instance the caller supplies, so plain and
 * extended result types share one copy path. Session-context conversion nests the data-context
 * conversion, so per-parameter failures are logged through the same Logger rather than thrown.
 */
package de.bellero.ilm.model.runtimeenvironment;

import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.util.ObjectTools;
import de.bellero.adept2.util.types.Pair;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Transformation {

	/**
	 * Builds name-to-type and name-to-value maps for the input values and the output values
	 * separately, then hands all four maps to the factory.
	 */
	public static SerialisableDataContext fromIlm(RuntimeEnvironmentFactory ref, DataContext dc) {
		Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> inParams = de.bellero.ilm.model.common.Transformation
				.createParamMaps(dc.values);
		Pair<Map<String, ProcessConstants.AdeptDataType>, Map<String, Serializable>> outParams = de.bellero.ilm.model.common.Transformation
				.createParamMaps(dc.outputValues);
		return ref
				.createSerialisableDataContext(false, inParams.getFirst(), inParams.getSecond(), outParams.getFirst(), outParams.getSecond());
	}

	public static DataContext toIlm(SerialisableDataContext dc, Logger logger) {
		// Input parameters are filled by the execution Transformation; only output parameters are
		// converted here.
		DataContext ret = de.bellero.ilm.model.execution.Transformation.fillInputDataContext(dc, dc.getParameters(), new DataContext(),
				logger);
		// get output parameters:
		Map<String, ProcessConstants.AdeptDataType> params = dc.getOutputParameters();
		// With no output parameters, outputValues is not assigned here and keeps whatever the new
		// DataContext holds.
		if (!params.isEmpty()) {
			ret.outputValues = new ArrayList<>(params.size());
			for (Map.Entry<String, ProcessConstants.AdeptDataType> param : params.entrySet()) {
				try {
					// An ignored parameter is not read; it is converted with the default values
					// below and the ignored flag set.
					boolean ignored = dc.ignoredValue(param.getKey());
					// default values
					long intValue = 0;
					double floatValue = 0.0d;
					String stringValue = null;
					boolean booleanValue = false;
					Date dateValue = null;
					URI uriValue = null;
					UDTValue udtValue = null;
					String udtName = null;
					if (!ignored) {
						switch (param.getValue()) {
							case INTEGER:
								intValue = dc.storedIntegerParameterValue(param.getKey());
								break;
							case FLOAT:
								floatValue = dc.storedFloatParameterValue(param.getKey());
								break;
							case STRING:
								stringValue = dc.storedStringParameterValue(param.getKey());
								break;
							case BOOLEAN:
								booleanValue = dc.storedBooleanParameterValue(param.getKey());
								break;
							case DATE:
								dateValue = dc.storedDateParameterValue(param.getKey());
								break;
							case URI:
								uriValue = dc.storedURIParameterValue(param.getKey());
								break;
							case USERDEFINED:
								udtValue = dc.storedUDTParameterValue(param.getKey());
								// For USERDEFINED, the type name is taken from the stored value,
								// and the value itself is passed on below as an array.
								udtName = udtValue.getUserDefinedType();
							default:
						}
					}
					ret.outputValues.add(de.bellero.ilm.model.common.Transformation.toIlm(param.getKey(), param.getValue(), udtName, ignored,
							intValue, floatValue, stringValue, booleanValue, dateValue, uriValue,
							null != udtValue ? udtValue.getValueAsArray() : null));
				} catch (InvalidDataTypeException idte) {
					// A failure drops only this parameter: it is logged as a warning and the loop
					// goes on, so outputValues can end up with fewer entries than there are output
					// parameters.
					String msg = "Failed to convert parameter '%s' to ILM data structure. SerialisableDataContext.getOutputParameters() says "
							+ "it is of type '%s' but retrieving its value fails with an invalid data type exception.";
					msg = String.format(msg, param.getKey(), param.getValue());
					logger.log(Level.WARNING, msg, idte);
				} catch (NoSuchParameterException nspe) {
					String msg = "Failed to convert parameter '%s' of type '%s' to ILM data structure. SerialisableDataContext"
							+ ".getOutputParameters() says it exists but cannot retrieve its value.";
					msg = String.format(msg, param.getKey(), param.getValue());
					logger.log(Level.WARNING, msg, nspe);
				}
			}
		}
		return ret;
	}

	public static ActivityState toIlm(de.bellero.adept2.model.runtimeenvironment.ActivityState actState) {
		return fillActivityState(actState, new ActivityState());
	}

	/**
	 * Converts the reference, then reuses fillActivityState, which returns the same
	 * ActivityWithActState it was given.
	 */
	public static ActivityWithActState toIlm(Pair<EBPInstanceReference, de.bellero.adept2.model.runtimeenvironment.ActivityState> pair) {
		ActivityWithActState ret = new ActivityWithActState();
		ret.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(pair.getFirst());
		return fillActivityState(pair.getSecond(), ret);
	}

	/**
	 * Copies state and last signal into ret and returns ret itself, typed as the caller's subtype.
	 */
	protected static <T extends de.bellero.adept2.model.runtimeenvironment.ActivityState, R extends ActivityState> R fillActivityState(T actState,
			R ret) {
		ret.state = actState.getState();
		ret.lastSignal = actState.getLastSignal();
		return ret;
	}

	public static ActivityWithNodeState toIlmNs(Pair<EBPInstanceReference, ProcessConstants.NodeState> pair) {
		ActivityWithNodeState ret = new ActivityWithNodeState();
		ret.activity = de.bellero.ilm.model.processmodel.Transformation.toIlm(pair.getFirst());
		ret.state = pair.getSecond();
		return ret;
	}

	public static IncompleteSessionContext toIlmInc(de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext ssc, Logger logger) {
		IncompleteSessionContext ret;
		// A context with a session ID becomes a full SimpleSessionContext; without one, only the
		// shared fields are filled into a plain IncompleteSessionContext.
		if (null != ssc.getSessionID()) {
			ret = toIlm(ssc, logger);
		} else {
			ret = fillSsc(ssc, new IncompleteSessionContext(), logger);
		}
		return ret;
	}

	public static SimpleSessionContext toIlm(de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext ssc, Logger logger) {
		// Shared fields are filled first via fillSsc, then the session-only fields.
		SimpleSessionContext ret = fillSsc(ssc, new SimpleSessionContext(), logger);
		ret.sessionId = ssc.getSessionID();
		ret.resumed = ssc.isResumed();
		ret.savepoint = ssc.getSavepoint();
		ret.testMode = ssc.isTestMode();
		ret.viewOnly = ssc.isViewOnly();
		return ret;

	}

	protected static <T extends de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext, R extends IncompleteSessionContext> R fillSsc(
			T ssc, R ret, Logger logger) {
		ret.ebpInstRef = de.bellero.ilm.model.processmodel.Transformation.toIlm(ssc.getEBPInstanceReference());
		ret.dataContext = toIlm(ssc.getDataContext(), logger);
		ret.actInstance = de.bellero.ilm.model.execution.Transformation.toIlm(ssc.getActivityInstance(), logger);
		ret.currentEnq = ObjectTools.transformNullSafe(ssc.getCurrentEnquiry(), de.bellero.ilm.model.execution.Transformation::toIlm);
		ret.repliedEnq = ObjectTools.transformNullSafe(ssc.getRepliedEnquiry(), de.bellero.ilm.model.execution.Transformation::toIlm);
		// User attributes are delivered through a callback that assigns them to ret.
		de.bellero.ilm.model.common.Transformation.toIlm(ssc, u -> ret.userAttributes = u);
		return ret;
	}

}
