package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class of the checks for executable components.
 * <p>
 * Extending classes implement {@link #performCheckSpi(AbstractActivity)} to perform the actual check.<br>
 * While a check is running, the current {@link CheckReport} and the affected node are kept per thread, so the helper methods of this class can
 * create {@link CheckReport} entries without the need to pass the report every time.
 * </p>
 */
public abstract class AbstractExecutableComponentCheck implements ExecutableComponentCheck {

	/**
	 * The {@link Logger}.
	 * <p>
	 * <b>Implementation Note:</b> Extending classes should use this instance.
	 * </p>
	 */
	protected final Logger logger;

	/** The name of the executable component to perform this check upon. */
	private final String ecName;
	/** The ID of the check. */
	private final String checkID;
	/** Result of the currently processed {@link AbstractActivity activity}. */
	private final ThreadLocal<ResultType> result;
	/** The report for the current check. */
	private final ThreadLocal<CheckReport> checkReport;
	/** The identifier of the node affected by the currently running check. */
	private final ThreadLocal<URI> affectedNode;

	private final static String BUNDLE = "de.bellero.adept2.core.checks.processmodel.activity.PMABundle";

	/**
	 * Constructor initialising immutable and context {@link ThreadLocal ThreadLocals}.
	 * 
	 * @param ecName Name of the executable component to perform this check upon.
	 * @param checkID The ID of the check.
	 * @param logService The {@link LogService} to get the {@link Logger}.
	 */
	public AbstractExecutableComponentCheck(String ecName, String checkID, LogService logService) {
		// The logger is taken for the runtime class, so records of a subclass appear under its
		// name; logService must not be null.
		logger = logService.getClassSpecificJulLogger(this.getClass());
		this.ecName = ecName;
		this.checkID = checkID;

		// One instance may run checks on several threads at once, and each thread sees only its
		// own result, report and node.
		result = new ThreadLocal<>();
		checkReport = new ThreadLocal<>();
		affectedNode = new ThreadLocal<>();
	}

	public String getCheckID() {
		return checkID;
	}

	public String getExecutableComponentName() {
		return ecName;
	}

	@Override
	public final boolean performCheck(AbstractActivity activity, CheckReport checkReport, URI affectedNode) {
		ArgChecks.notNull(activity, "activity");
		ArgChecks.notNull(checkReport, "checkReport");
		ArgChecks.notNull(affectedNode, "affectedNode");

		try {
			// Starting from OK gives addReportEntry a non-null baseline to raise. All three values
			// must be set before performCheckSpi runs, since the helpers read them from this
			// thread.
			result.set(CheckReport.ResultType.OK);
			this.checkReport.set(checkReport);
			this.affectedNode.set(affectedNode);
			performCheckSpi(activity);

			// Only FAILURE makes the check fail; WARNING and INFO entries still return true.
			return result.get() != CheckReport.ResultType.FAILURE;
		}
		finally {
			// These are removed in finally, even when performCheckSpi throws. This keeps a pooled
			// thread from carrying a stale report, node or result into its next check, and helpers
			// called later on this thread fall back to logging only.
			this.affectedNode.remove();
			this.checkReport.remove();
			result.remove();
		}
	}

	/**
	 * The service provider interface for the check implementation.
	 * <p>
	 * See {@link #performCheck(AbstractActivity, CheckReport, URI)}.
	 * </p>
	 * 
	 * @param activity The {@link AbstractActivity activity} to perform the check upon.
	 * @see #performCheck(AbstractActivity, CheckReport, URI)
	 */
	protected abstract void performCheckSpi(AbstractActivity activity);

	// Start: Report handling.

	// Start: Parameter handling.

	/**
	 * Checks an {@link AbstractActivity activity} for the presence of a parameter.
	 * <p>
	 * This checks for the presence of the parameter, not for the other aspects.<br>
	 * If the parameter is not present, a report entry with the severity {@link CheckReport.ResultType#FAILURE FAILURE} is created.
	 * </p>
	 * 
	 * @param activity The {@link AbstractActivity activity} to perform the check upon.
	 * @param parameterName The name of the parameter under check.
	 * @param accessType Identifying the parameter attributes to use.
	 * @return {@code true} if the parameter is present, {@code false} otherwise.
	 * @see #checkParameter(AbstractActivity, String, AccessType, boolean, Boolean, AdeptDataType...)
	 */
	protected final boolean checkParameterPresent(AbstractActivity activity, String parameterName, AccessType accessType) {

		Parameter param = activity.getParameter(parameterName, accessType);
		if (param == null) {

			// Any access type other than READ, null included, selects the output message.
			String msg = ActivityConstants.AccessType.READ == accessType ? "MissingInputParameter" : "MissingOutputParameter";
			addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, NonLocalisedString.nonLoc(parameterName));

			return false;
		}

		return true;
	}

	/**
	 * Checks an {@link AbstractActivity activity} for particular attributes of a parameter.
	 * <p>
	 * These are the presence of the parameter, it's optionality, and a valid {@link AdeptDataType}.<br>
	 * For each failure, a report entry with the severity {@link CheckReport.ResultType#FAILURE FAILURE} is created, except for a missing parameter whose
	 * presence is optional.<br>
	 * Only if the parameter is not present, {@code false} is returned.
	 * </p>
	 * 
	 * @param activity The {@link AbstractActivity activity} to perform the check upon.
	 * @param parameterName The name of the parameter under check.
	 * @param accessType Identifying the parameter attributes to use.
	 * @param isPresenceOptional Whether the presence parameter is optional.
	 * @param isAccessOptional Whether the parameter optionality attribute should be checked (given values:<br>
	 *            {@code null}: the optionality attribute is not checked.<br>
	 *            {@code true}: the parameter should be optional.<br>
	 *            {@code false}: the parameter shall not be optional.)
	 * @param allowedDataTypes The possible data types.
	 * @return {@code true} if the parameter is present, {@code false} otherwise.
	 * @see #checkParameterPresent(AbstractActivity, String, AccessType)
	 * @see #checkParameter(Parameter, AccessType, AdeptDataType...)
	 */
	protected final boolean checkParameter(AbstractActivity activity, String parameterName, AccessType accessType, boolean isPresenceOptional, Boolean isAccessOptional,
			AdeptDataType... allowedDataTypes) {

		Parameter param = activity.getParameter(parameterName, accessType);
		if (param == null) {

			// That Parameter is not present at all.
			if (!isPresenceOptional) {
				String msg = ActivityConstants.AccessType.READ == accessType ? "MissingInputParameter" : "MissingOutputParameter";
				addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, NonLocalisedString.nonLoc(parameterName));
			}

			return false;
		}

		// The Parameter is present.
		if (isAccessOptional != null && param.isOptional() != isAccessOptional) {
			String msg;
			if (param.isOptional()) {
				msg = ActivityConstants.AccessType.READ == accessType ? "OptionalInputParameter" : "OptionalOutputParameter";
			}
			else {
				msg = ActivityConstants.AccessType.READ == accessType ? "NoOptionalInputParameter" : "NoOptionalOutputParameter";
			}
			addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, param);
		}

		// An empty allowedDataTypes matches no type, so it always produces a failure entry.
		if (!Arrays.asList(allowedDataTypes).contains(param.getDataType())) {
			String msg = ActivityConstants.AccessType.READ == accessType ? "TypeOfInputParameter" : "TypeOfOutputParameter";
			addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, param, NonLocalisedString.nonLoc(allowedDataTypes));
		}

		// This is also returned after the optionality or type entries above; the result only tells
		// whether the parameter exists.
		return true;
	}

	/**
	 * Checks an {@link AbstractActivity activity} for a valid {@link Parameter parameter} data type.
	 * 
	 * @param param The {@link Parameter parameter} to evaluate.
	 * @param accessType Identifying the parameter attributes to use for the report entry elements.
	 * @param allowedDataTypes The possible data types.
	 * @return {@code true} if the parameter type matches, {@code false} otherwise.
	 * @see #checkParameter(AbstractActivity, String, AccessType, boolean, Boolean, AdeptDataType...)
	 */
	protected final boolean checkParameter(Parameter param, AccessType accessType, AdeptDataType... allowedDataTypes) {

		// Unlike the overload above, this returns false on a type mismatch; an empty
		// allowedDataTypes always fails.
		if (!Arrays.asList(allowedDataTypes).contains(param.getDataType())) {
			String msg = ActivityConstants.AccessType.READ == accessType ? "TypeOfInputParameter" : "TypeOfOutputParameter";
			addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, param, NonLocalisedString.nonLoc(allowedDataTypes));
			return false;
		}

		return true;
	}

	// Start: Parameters or Configuration Fields handling.

	/**
	 * Checks if a String InputParameter or Configuration Field is present.
	 * <p>
	 * If none is present, a report entry with the severity {@link CheckReport.ResultType#FAILURE FAILURE} is created.
	 * </p>
	 * <p>
	 * If the Parameter is present, a report entry with the severity {@link CheckReport.ResultType#FAILURE FAILURE} is created if it is not of type String or
	 * if it is optional.<br>
	 * If a mandatory Parameter and the Configuration Field are both present, a report entry with the severity {@link CheckReport.ResultType#WARNING WARNING}
	 * is created.
	 * </p>
	 * <b>Note:</b> This method only works for String Arguments and if both a ConfigurationField and an InputParameter with the same check name are available.<br>
	 * If several ConfigurationField possibilities exist, use {@link AbstractExecutableComponentCheck#checkOneOfATCFieldsPresent(AbstractActivity, String...)} instead.
	 * 
	 * @param activity The {@link AbstractActivity} to evaluate.
	 * @param parameterName The name of the Configuration Field or Activity Parameter to be checked.
	 * @return {@code true} if either an InputParameter or a Configuration Field exists, {@code false} otherwise.
	 */
	protected final boolean checkDualStringInputParameter(AbstractActivity activity, String parameterName) {

		Parameter param = activity.getParameter(parameterName, AccessType.READ);
		// The same name is looked up both as an input parameter and as a configuration field;
		// getConfiguration is dereferenced unconditionally.
		String fieldValue = activity.getConfiguration().getString(parameterName);

		if (param == null) {
			if (fieldValue == null) {
				addReportEntry(CheckReport.ResultType.FAILURE, "MissingInputParameterAndConfigurationEntry", BUNDLE, NonLocalisedString.nonLoc(parameterName));
				return false;
			}
		}
		else {
			if (param.getDataType() != AdeptDataType.STRING) {
				addReportEntry(CheckReport.ResultType.FAILURE, "InputParameterDataType", BUNDLE, param, NonLocalisedString.nonLoc(AdeptDataType.STRING));
			}
			// An optional parameter is reported as a failure whether or not the configuration
			// field is set; the WARNING for a redundant field applies only to mandatory
			// parameters.
			if (param.isOptional()) {
				addReportEntry(CheckReport.ResultType.FAILURE, "ConfigurationEntryMustBeSet", BUNDLE, param, NonLocalisedString.nonLoc(parameterName));
			}
			else {
				if (fieldValue != null) {
					addReportEntry(CheckReport.ResultType.WARNING, "ConfigurationFieldIsNotRequired", BUNDLE, param, NonLocalisedString.nonLoc(parameterName));
				}
			}
		}

		// This is also returned when the parameter has the wrong type or is optional; false means
		// only that neither the parameter nor the field exists.
		return true;
	}

	/**
	 * Checks if a Integer InputParameter or Configuration Field is present.
	 * <p>
	 * If none is present, a report entry with the severity {@link CheckReport.ResultType#FAILURE FAILURE} is created.
	 * </p>
	 * <p>
	 * If the Parameter is present, a report entry with the severity {@link CheckReport.ResultType#FAILURE FAILURE} is created if it is not of type Integer or
	 * if it is optional.<br>
	 * If a mandatory Parameter and the Configuration Field are both present, a report entry with the severity {@link CheckReport.ResultType#WARNING WARNING}
	 * is created.
	 * </p>
	 * <b>Note:</b> This method only works for Integer Arguments and if both a ConfigurationField and an InputParameter with the same check name are available.<br>
	 * If several ConfigurationField possibilities exist, use {@link AbstractExecutableComponentCheck#checkOneOfATCFieldsPresent(AbstractActivity, String...)} instead.
	 * 
	 * @param activity The {@link AbstractActivity} to evaluate.
	 * @param parameterName The name of the Configuration Field or Activity Parameter to be checked.
	 * @return {@code true} if either an InputParameter or a Configuration Field exists, {@code false} otherwise.
	 */
	protected final boolean checkDualIntegerInputParameter(AbstractActivity activity, String parameterName) {
		// The same name serves as both the parameter name and the configuration entry name.
		return checkDualIntegerInputParameter(activity, parameterName, parameterName);
	}

	/**
	 * Checks if a Integer InputParameter or Configuration Field is present.
	 * <p>
	 * If none is present, a report entry with the severity {@link CheckReport.ResultType#FAILURE FAILURE} is created.
	 * </p>
	 * <p>
	 * If the Parameter is present, a report entry with the severity {@link CheckReport.ResultType#FAILURE FAILURE} is created if it is not of type Integer or
	 * if it is optional.<br>
	 * If a mandatory Parameter and the Configuration Field are both present, a report entry with the severity {@link CheckReport.ResultType#WARNING WARNING}
	 * is created.
	 * </p>
	 * <p>
	 * If the Configuration Field is present, it is checked whether it contain a valid Integer.
	 * </p>
	 * <b>Note:</b> This method only works for Integer Arguments.<br>
	 * If several ConfigurationField possibilities exist, use {@link AbstractExecutableComponentCheck#checkOneOfATCFieldsPresent(AbstractActivity, String...)} instead.
	 * 
	 * @param activity The {@link AbstractActivity} to evaluate.
	 * @param parameterName The name of the Activity Parameter to be checked.
	 * @param confEntryName The name of the Configuration Entry which is tried to be parsed.
	 * @return {@code true} if either an InputParameter or a Configuration Field exists, {@code false} otherwise.
	 */
	protected final boolean checkDualIntegerInputParameter(AbstractActivity activity, String parameterName, String confEntryName) {

		Parameter param = activity.getParameter(parameterName, AccessType.READ);
		String fieldValue = activity.getConfiguration().getString(confEntryName);
		if (fieldValue != null) {
			try {
				// The value is parsed as a long, so values beyond the int range such as
				// "3000000000" pass; a leading sign is accepted, surrounding whitespace is not. An
				// unparseable value is reported but still counts as present for the checks below
				// and for the return value.
				Long.parseLong(fieldValue);
			}
			catch (NumberFormatException ex) {
				addReportEntry(CheckReport.ResultType.FAILURE, "ConfigurationEntryCannotBeParsed", BUNDLE, NonLocalisedString.nonLoc(confEntryName));
			}
		}

		if (param == null) {
			if (fieldValue == null) {
				// When both are missing, the entry names the configuration entry, not the
				// parameter.
				addReportEntry(CheckReport.ResultType.FAILURE, "MissingIPAndCE", BUNDLE, NonLocalisedString.nonLoc(confEntryName));
				return false;
			}
		}
		else {
			if (param.getDataType() != AdeptDataType.INTEGER) {
				addReportEntry(CheckReport.ResultType.FAILURE, "InputParameterDataType", BUNDLE, param, NonLocalisedString.nonLoc(AdeptDataType.INTEGER));
			}
			if (param.isOptional()) {
				addReportEntry(CheckReport.ResultType.FAILURE, "ConfigurationEntryMustBeSet", BUNDLE, param, NonLocalisedString.nonLoc(confEntryName));
			}
			else {
				if (fieldValue != null) {
					addReportEntry(CheckReport.ResultType.WARNING, "ConfigurationFieldIsNotRequired", BUNDLE, param, NonLocalisedString.nonLoc(confEntryName));
				}
			}
		}

		// As with the String variant, true is also returned after type, optionality or parse
		// failures; false only means both sources are missing.
		return true;
	}

	/**
	 * Checks if only one of a set of Configuration Fields is present.
	 * <p>
	 * If more than one of the fields is present, a report entry with the severity {@link CheckReport.ResultType#FAILURE FAILURE} is created.<br>
	 * If no field is present, a failure entry is also created.
	 * </p>
	 * 
	 * @param activity The {@link AbstractActivity} to evaluate.
	 * @param fieldNames The Strings identifying the Configuration Fields to be checked.
	 * @return {@code true} if only one of the given fields is present, {@code false} otherwise.
	 */
	protected final boolean checkOneOfATCFieldsPresent(AbstractActivity activity, String... fieldNames) {
		boolean onePresent = false;

		for (String name : fieldNames) {
			// These checks run once per name, so with no field names the activity is never
			// checked. The method then reports that one entry must be present, with an empty name
			// list.
			ArgChecks.notNull(activity, "activity");
			ArgChecks.notNull(name, "fieldName");

			String value = activity.getConfiguration().getString(name);

			if (value != null) {
				// The loop stops at the second present field, but the report lists all given
				// names, not only the ones that are set.
				if (onePresent) {
					addReportEntry(CheckReport.ResultType.FAILURE, "OneOfConfigurationEntriesMayBePresent", BUNDLE, createFieldList(fieldNames));
					return false;
				}
				onePresent = true;
			}
		}

		if (!onePresent) {
			addReportEntry(CheckReport.ResultType.FAILURE, "OneOfConfigurationEntriesMustBePresent", BUNDLE, createFieldList(fieldNames));
			return false;
		}

		return true;
	}

	/**
	 * A helper method for formatting the Configuration Field names in the report messages.
	 * 
	 * @param fieldNames The field which are to be formatted.
	 * @return The String displaying all of the Fields correctly.
	 */
	private final static LocalisedString createFieldList(String... fieldNames) {
		// For example ("a", "b") gives "'a', 'b'", and no names give an empty string; a null name
		// appears as 'null'.
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String name : fieldNames) {
			if (first) {
				first = false;
			}
			else {
				sb.append(", ");
			}

			sb.append("'").append(name).append("'");
		}

		return NonLocalisedString.nonLoc(sb.toString());
	}

	/**
	 * Checks if a parameter has the required Configuration Field.
	 * <p>
	 * If the parameter does not contain the field, a report entry with the severity {@link CheckReport.ResultType#FAILURE FAILURE} is created.
	 * </p>
	 * 
	 * @param param The {@link Parameter} to evaluate.
	 * @param accessType Identifying the parameter attributes to use for the report entry elements.
	 * @param fieldName The field that should be present in the configuration of the parameter.
	 * @return {@code true} if field is present, {@code false} otherwise.
	 */
	protected final boolean checkATPCFieldPresent(Parameter param, AccessType accessType, String fieldName) {
		ArgChecks.notNull(param, "param");
		ArgChecks.notNull(fieldName, "fieldName");

		// accessType only picks the message; anything but READ selects the output variant.
		String value = param.getConfiguration().getString(fieldName);

		if (value == null) {
			String msg = ActivityConstants.AccessType.READ == accessType ? "MissingConfigurationValueInputParam" : "MissingConfigurationValueOutputParam";
			addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, param, NonLocalisedString.nonLoc(fieldName));
			return false;
		}

		return true;
	}

	// end: parameters or configuration fields handling

	/**
	 * Returns the {@link CheckReport} for the check currently running.
	 * 
	 * @return The {@link CheckReport} for the check currently running.
	 */
	protected final CheckReport getCheckReport() {
		// This is null outside a running check on the calling thread.
		return checkReport.get();
	}

	/**
	 * Returns the identifier of the node affected by the check currently running.
	 * 
	 * @return The identifier of the node affected by the check currently running.
	 */
	protected final URI getAffectedNode() {
		return affectedNode.get();
	}

	/**
	 * Adds a report entry to the current {@link CheckReport} and also directs it towards {@link Logger} with the {@link java.util.logging.Level} matching the
	 * {@link CheckReport.ResultType ResultType}.
	 * <p>
	 * If a {@link CheckReport} is present, a localised report entry is created from the entry elements, and if not, the message is only logged with a
	 * higher {@link Level}.<br>
	 * In the absence of a given {@link Level} for the {@link ResultType}, no logging entry is created.
	 * </p>
	 * <p>
	 * If a higher severity than the current process severity is handled, it is overwritten by this one.
	 * </p>
	 * 
	 * @param resultType The severity of the report entry.
	 * @param msgKey The ID for the report entry description.
	 * @param bundleName The name of the resource bundle to use to localise the report entry.
	 * @param params The parameters for the {@link java.text.MessageFormat MessageFormat}.
	 */
	protected final void addReportEntry(CheckReport.ResultType resultType, String msgKey, String bundleName, LocalisedString... params) {

		Level l;
		// The report is null when this is called outside performCheck or from another thread; then
		// the message only goes to the log.
		CheckReport report = getCheckReport();
		final Class<?> localisingClass = this.getClass();

		// A CheckReport exists, an entry can be added.
		if (null != report) {
			// The node stored for the running check is the single affected element of every entry.
			LocalisedCheckReport.addLocalisedReportEntry(report, getCheckID(), resultType, ArrayTools.toArray(affectedNode.get()), msgKey,
					bundleName, localisingClass, params);

			// These levels are low because the report already holds the entry; a result type
			// outside the three listed is not logged at all.
			switch (resultType) {
			case FAILURE:
				l = Level.FINE;
				break;
			case WARNING:
				l = Level.FINER;
				break;
			case INFO:
				l = Level.FINEST;
				break;
			default:
				l = null;
			}
		}

		// No CheckReport exists, only a logging record is added.
		else {
			// With no report the log is the only record, so each type is logged at a higher level
			// and none is dropped.
			switch (resultType) {
			case FAILURE:
				l = Level.WARNING;
				break;
			case WARNING:
				l = Level.INFO;
				break;
			case INFO:
				l = Level.FINE;
				break;
			default:
				l = Level.FINER;
			}
		}

		// Logging of the check status with the given message.
		if (null != l && logger.isLoggable(l)) {
			String msg = LocalisedCheckReport.getLocalisedMessage(msgKey, bundleName, Locale.ROOT, localisingClass, report, params);
			logger.log(l, msg);
		}

		// Keep the most severe result; there is none outside a running check.
		CheckReport.ResultType current = result.get();
		// The result only ever rises: this relies on ResultType declaring its constants in
		// ascending severity, so a later, milder entry never lowers an earlier, more severe one.
		if (current != null && current.ordinal() < resultType.ordinal()) {
			result.set(resultType);
		}
	}

	// end: report handling.

	// Start: Configuration entry handling.

	/**
	 * Checks that the given {@link ActivityConfiguration configuration} contains a required entry.
	 * <p>
	 * Forwarded call to {@link #checkConfEntrySet(ActivityConfiguration, String, AccessType, Parameter)} with <code>null</code> arguments for <code>paramType</code> and <code>param</code>.
	 * </p>
	 * In case of a missing entry, a report entry with the severity {@link ResultType#FAILURE FAILURE} is created.
	 * 
	 * @param conf The configuration to check.
	 * @param entryName The configuration entry name.
	 * @return {@code true} if the entry exists, {@code false} otherwise.
	 */
	protected boolean checkConfEntrySet(ActivityConfiguration conf, String entryName) {
		// This is not final, so subclasses may override it; the null arguments select the
		// activity-level message.
		return checkConfEntrySet(conf, entryName, null, null);
	}

	/**
	 * Checks that the given {@link ActivityConfiguration configuration} contains a required entry.
	 * <p>
	 * The check is implemented in {@link #isConfEntrySet(ActivityConfiguration, String)}.
	 * </p>
	 * In case of a missing entry, a report entry with the severity {@link ResultType#FAILURE FAILURE} is created.<br>
	 * To prevent inconsistency, the type and paramName values should either be both <code>null</code> or set.
	 * </p>
	 * 
	 * @param conf The configuration to check.
	 * @param entryName The configuration entry name.
	 * @param paramType The {@link ActivityConstants.AccessType access type} of the parameter to use.
	 * @param param The parameter which contains the checked configuration.
	 * @return {@code true} if the entry exists, {@code false} otherwise.
	 */
	protected boolean checkConfEntrySet(ActivityConfiguration conf, String entryName, ActivityConstants.AccessType paramType, Parameter param) {
		if (isConfEntrySet(conf, entryName)) {
			return true;
		}

		// This tests the three sources directly instead of calling isConfEntrySet. If an
		// overriding isConfEntrySet returns false for an entry that is present, the method returns
		// false without adding a report entry.
		if (conf.getString(entryName) == null && conf.fromInputParameter(entryName) == null && conf.fromProcessConfiguration(entryName) == null) {

			String msg;
			// A null paramType selects the activity-level message; param is then usually null as
			// well.
			if (null == paramType) {
				msg = "MissingConfigurationValueFromActivity";
			}
			else if (ActivityConstants.AccessType.READ == paramType) {
				msg = "MissingConfigurationEntryInput";
			}
			else {
				msg = "MissingConfigurationEntryOutput";
			}
			addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, param, NonLocalisedString.nonLoc(entryName));
		}

		return false;
	}

	/**
	 * Returns whether an entry is set in the given {@link ActivityConfiguration configuration}.
	 * <p>
	 * An entry is set if it is set either via constant {@link ActivityConfiguration#getString(String) String value}, to be {@link ActivityConfiguration#fromInputParameter(String) given by} an
	 * {@link AbstractActivity input parameter} or to be {@link ActivityConfiguration#fromProcessConfiguration(String) defined} in the surrounding process configuration.
	 * </p>
	 * 
	 * @param conf Activity configuration to be verified.
	 * @param entryName The configuration entry to be checked.
	 * @return Whether the entry is set in the given {@link ActivityConfiguration configuration}.
	 */
	protected boolean isConfEntrySet(ActivityConfiguration conf, String entryName) {
		ArgChecks.notNull(conf, "conf");
		ArgChecks.notNull(entryName, "entryName");

		return conf.getString(entryName) != null || conf.fromInputParameter(entryName) != null || conf.fromProcessConfiguration(entryName) != null;
	}

	/**
	 * Checks that the given {@link ActivityConfiguration configuration} contains a required entry which can be resolved deterministically.
	 * <p>
	 * Forwarded call to {@link #checkConfValueAvailable(ActivityConfiguration, String, AccessType, Parameter)} with <code>null</code> arguments for <code>paramType</code> and <code>param</code>.
	 * </p>
	 * In case of the value being only obtainable at runtime (e.g. from an {@link AbstractActivity activity} parameter), a report entry with the severity {@link ResultType#INFO INFO} is
	 * created.
	 * </p>
	 * 
	 * @param conf The configuration to check.
	 * @param entryName The configuration entry name.
	 * @return {@code true} if the value exists and can be obtained from the given entry, {@code false} otherwise.
	 * @see #checkConfValueAvailable(ActivityConfiguration, String, AccessType, Parameter)
	 * @see #checkConfValueAvailable(ActivityConfiguration, String, AdeptDataType)
	 */
	protected boolean checkConfValueAvailable(ActivityConfiguration conf, String entryName) {
		return checkConfValueAvailable(conf, entryName, null, null);
	}

	/**
	 * Checks that the given {@link ActivityConfiguration configuration} contains a required entry which can be resolved deterministically.
	 * <p>
	 * In case of the value being only obtainable at runtime (e.g. from an {@link AbstractActivity activity} parameter), a report entry with the severity {@link ResultType#INFO INFO} is
	 * created.
	 * </p>
	 * <p>
	 * To prevent inconsistency, the type and paramName values should either be both <code>null</code> or set.
	 * </p>
	 * 
	 * @param conf The configuration to check.
	 * @param entryName The configuration entry name.
	 * @param paramType The {@link ActivityConstants.AccessType access type} of the parameter to use.
	 * @param param The parameter which contains the checked configuration.
	 * @return {@code true} if the value exists and can be obtained from the given entry, {@code false} otherwise.
	 * @see #checkConfValueAvailable(ActivityConfiguration, String)
	 * @see #checkConfValueAvailable(ActivityConfiguration, String, AdeptDataType)
	 */
	protected boolean checkConfValueAvailable(ActivityConfiguration conf, String entryName, ActivityConstants.AccessType paramType, Parameter param) {
		ArgChecks.notNull(conf, "conf");
		ArgChecks.notNull(entryName, "entryName");

		// A missing entry returns false without any report entry; checkConfEntrySet is the method
		// that reports absence.
		if (!isConfEntrySet(conf, entryName)) {
			return false;
		}

		// Only a constant value counts. An entry taken from an input parameter or the process
		// configuration is known only at runtime and gets an INFO entry, which does not make
		// performCheck fail.
		if (isConfValueAvailable(conf, entryName)) {
			return true;
		}

		String msg;
		if (null == paramType) {
			msg = "ValueFromActivityIsNotAvailable";
		}
		else if (ActivityConstants.AccessType.READ == paramType) {
			msg = "ValueFromInputParameterIsNotAvailable";
		}
		else {
			msg = "ValueFromOutputParameterIsNotAvailable";
		}
		addReportEntry(CheckReport.ResultType.INFO, msg, BUNDLE, param, NonLocalisedString.nonLoc(entryName));
		return false;
	}

	/**
	 * Returns whether an entry is provided by the given {@link ActivityConfiguration configuration} and can be obtained deterministically without evaluating input parameters.
	 * <p>
	 * Thus, only constant values set directly in the configuration are available.
	 * </p>
	 * 
	 * @param conf Activity configuration to be verified.
	 * @param entryName The configuration entry to be checked.
	 * @return Whether the entry is set in the given {@link ActivityConfiguration configuration} and provides a directly accessible value.
	 */
	private boolean isConfValueAvailable(ActivityConfiguration conf, String entryName) {
		ArgChecks.notNull(conf, "conf");
		ArgChecks.notNull(entryName, "entryName");

		return conf.getString(entryName) != null;
	}

	/**
	 * Checks that the given {@link ActivityConfiguration configuration} contains a required entry of a given type which can be resolved deterministically.
	 * <p>
	 * Forwarded call to {@link #checkConfValueAvailable(ActivityConfiguration, String, AdeptDataType, AccessType, Parameter)} with <code>null</code> arguments for <code>paramType</code>
	 * and <code>param</code>.
	 * </p>
	 * In case of the value being only obtainable at runtime (e.g. from an {@link AbstractActivity activity} parameter), a report entry with the severity {@link ResultType#INFO INFO} is
	 * created.<br>
	 * In case of a value not matching the expected type, a report entry with the severity {@link ResultType#FAILURE FAILURE} is created.
	 * </p>
	 * 
	 * @param conf The configuration to check.
	 * @param entryName The configuration entry name.
	 * @param expectedType The type of the configuration entry
	 * @return {@code true} if the value exists, can be obtained from the given entry and matches the expectedType, {@code false} otherwise.
	 * 
	 * @see #checkConfValueAvailable(ActivityConfiguration, String)
	 * @see #checkConfValueAvailable(ActivityConfiguration, String, AccessType, Parameter)
	 */
	protected boolean checkConfValueAvailable(ActivityConfiguration conf, String entryName, AdeptDataType expectedType) {
		return checkConfValueAvailable(conf, entryName, expectedType, null, null);
	}

	/**
	 * Checks that the given {@link ActivityConfiguration configuration} contains a required entry of a given type which can be resolved deterministically.
	 * <p>
	 * In case of the value being only obtainable at runtime (e.g. from an {@link AbstractActivity activity} parameter), a report entry with the severity {@link ResultType#INFO INFO} is
	 * created.<br>
	 * In case of a value not matching the expected type, a report entry with the severity {@link ResultType#FAILURE FAILURE} is created.
	 * </p>
	 * <p>
	 * To prevent inconsistency, the type and paramName values should either be both <code>null</code> or set.
	 * </p>
	 * 
	 * @param conf The configuration to check.
	 * @param entryName The configuration entry name.
	 * @param expectedType The type of the configuration entry
	 * @param paramType The {@link ActivityConstants.AccessType access type} of the parameter to use.
	 * @param param The parameter which contains the checked configuration.
	 * @return {@code true} if the value exists, can be obtained from the given entry and matches the expectedType, {@code false} otherwise.
	 * @see #checkConfValueAvailable(ActivityConfiguration, String)
	 * @see #checkConfValueAvailable(ActivityConfiguration, String, AccessType, Parameter)
	 */
	protected boolean checkConfValueAvailable(ActivityConfiguration conf, String entryName, AdeptDataType expectedType, ActivityConstants.AccessType paramType, Parameter param) {
		// Types are only checked for constant values; the delegated call has already added any
		// INFO entry.
		if (!checkConfValueAvailable(conf, entryName, paramType, param)) {
			return false;
		}

		boolean matchesType;
		// A null expectedType throws NullPointerException from the enum switch, and a data type
		// not listed below throws AssertionError.
		switch (expectedType) {
		case BOOLEAN:
			matchesType = conf.getBoolean(entryName) != null;
			break;
		case INTEGER:
			matchesType = conf.getInteger(entryName) != null;
			break;
		case FLOAT:
			matchesType = conf.getFloat(entryName) != null;
			break;
		case STRING:
			// This is always true here, because the delegated call already required a non-null
			// string.
			matchesType = conf.getString(entryName) != null;
			break;
		case URI:
			matchesType = conf.getURI(entryName) != null;
			break;
		case DATE:
			matchesType = conf.getDate(entryName) != null;
			break;
		case USERDEFINED:
			matchesType = conf.getUDT(entryName) != null;
			break;
		default:
			String msg = String.format("%s not yet supported in this method", expectedType);
			throw new AssertionError(msg);
		}

		if (!matchesType) {
			String msg;
			if (null == paramType) {
				msg = "ConfigurationEntryActivityUnexpectedDataType";
			}
			else if (ActivityConstants.AccessType.READ == paramType) {
				msg = "ConfigurationEntryInputParameterUnexpectedDataType";
			}
			else {
				msg = "ConfigurationEntryOutputParameterUnexpectedDataType";
			}
			addReportEntry(CheckReport.ResultType.FAILURE, msg, BUNDLE, param, NonLocalisedString.nonLoc(expectedType), NonLocalisedString.nonLoc(entryName));
		}
		return matchesType;
	}

	// end: Configuration entry handling.
}
