/*
 * Combines an executable component description, one of its operations, an optional configuration
 * set and an activity template definition (ATD) into one ActivityTemplate, checking which
 * overrides each level is allowed to make. buildAT resolves each attribute by looking at the ATD,
 * then the operation, then the component, and records which level supplied it. It merges
 * configuration descriptions, configurations, parameters and parameter templates level by level
 * through the private merge methods. Every rule breach goes through fail, which builds a localised
 * message prefixed by a path naming the offending level and adds it to the check report held in a
 * field. The inputs, the report and the origin labels stay in fields for the length of a call so
 * that fail and getOriginText can name the current parts; without a factory the same checks run
 * but null is returned.
 */
package de.bellero.adept2.core.activityrepository.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LocaleTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * Holds per-call state: buildAT overwrites the input fields, the report and the labels each time,
 * so an instance reports on its most recent call.
 */
public class ATBuilder {

	/**
	 * Resource bundle that holds both the origin labels and the failure message texts looked up by
	 * fail.
	 */
	private static final String BUNDLE = "de.bellero.adept2.core.activityrepository.defaultimplementation.ARDBundle";

	/**
	 * Message keys for the localised labels placed before names in the origin path of a failure;
	 * buildAT turns each one into a per-locale map at the start of every call.
	 */
	protected static final String MSG_KEY_ORIGIN_CS = "Origin_CS";

	protected static final String MSG_KEY_ORIGIN_ECD = "Origin_ECD";

	protected static final String MSG_KEY_ORIGIN_OP = "Origin_OP";

	protected static final String MSG_KEY_ORIGIN_ATD = "Origin_ATD";

	protected static final String MSG_KEY_ORIGIN_PARAM_TEMPL = "Origin_Param_Templ";

	protected static final String MSG_KEY_ORIGIN_PARAM = "Origin_Param";

	protected static final String MSG_KEY_ORIGIN_CONF = "Origin_Conf";

	protected static final String MSG_KEY_ORIGIN_CONF_DESC = "Origin_Conf_Desc";

	protected static final String MSG_KEY_ORIGIN_TEST_CONF = "Origin_Test_Conf";

	/**
	 * May be null; every build and merge then still runs its checks but returns null.
	 */
	private ActivityModelFactory factory;

	/**
	 * Resolves parameter identifier IDs into Identifier objects; it is used only when both it and
	 * the factory are set.
	 */
	private IdentifierRetrievalCallback identifierCallback;

	// private bestandteile
	private StorageExecutableComponentDescription ecd;

	/**
	 * Together with ecd above, these hold the input parts of the current buildAT call, and
	 * getOriginText reads them to put their names into failure messages; cs may be null.
	 */
	private StorageOperation op;

	private StorageConfigurationSet cs;

	private StorageActivityTemplateDefinition atd;

	/**
	 * Report for the current call: the one passed in, or a new CheckReport when null was given.
	 */
	private CheckReport checkReport;

	/**
	 * Locales every failure message is rendered in: all preferred locales of a
	 * LocalisedCheckReport, otherwise just the report's single preferred locale.
	 */
	private List<Locale> locales;

	/**
	 * Per-locale labels for each kind of origin, filled once per buildAT call; getOriginText uses
	 * the level and parameter labels, and the configuration, description and test labels are
	 * handed to fail as postfixes by the merge methods.
	 */
	private Map<Locale, String> csLoc;

	private Map<Locale, String> ecdLoc;

	private Map<Locale, String> opLoc;

	private Map<Locale, String> atdLoc;

	private Map<Locale, String> ptLoc;

	private Map<Locale, String> pLoc;

	private Map<Locale, String> confLoc;

	private Map<Locale, String> confDescLoc;

	private Map<Locale, String> testConfLoc;

	private boolean globalFailed;

	/**
	 * Either argument may be null, with the effects described at the fields.
	 */
	public ATBuilder(ActivityModelFactory factory, IdentifierRetrievalCallback identifierCallback) {
		this.factory = factory;
		this.identifierCallback = identifierCallback;
	}

	/**
	 * Checks that the parts belong together, then derives every attribute of the template and
	 * returns it from the factory, or null when there is no factory. Null ecd, op or atd are
	 * rejected by argument checks, and mismatched names throw IllegalArgumentException. Breaches
	 * of override rules do not stop the build: they are added to the report and the value from the
	 * less specific level is usually kept.
	 */
	public ActivityTemplate buildAT(StorageExecutableComponentDescription ecd, StorageOperation op,
			StorageConfigurationSet cs, StorageActivityTemplateDefinition atd, CheckReport checkReport) {
		ArgChecks.notNull(ecd, "ecd");
		ArgChecks.notNull(op, "op");
		ArgChecks.notNull(atd, "atd");
		String ecName = ecd.getName();
		String opName = op.getName();
		// The operation and the ATD must name this component, and the ATD must name this
		// operation; a mismatch is an argument error, not a report entry.
		if (!ecName.equals(op.getExecutableComponentName()) || !ecName.equals(atd.getExecutableComponentName())
				|| !opName.equals(atd.getOperationName())) {
			throw new IllegalArgumentException();
		}
		String csName = null;
		// A configuration set is optional, but when one is given it must be the set named by the
		// ATD.
		if (cs != null) {
			csName = cs.getName();
			if (!csName.equals(atd.getConfigurationSetName())) {
				throw new IllegalArgumentException();
			}
		}
		// Stored before any fail call, because the origin path in messages reads these fields.
		this.ecd = ecd;
		this.op = op;
		this.cs = cs;
		this.atd = atd;
		if (null == checkReport) {
			this.checkReport = new CheckReport(null);
		} else {
			this.checkReport = checkReport;
		}
		if (this.checkReport instanceof LocalisedCheckReport) {
			locales = ((LocalisedCheckReport) this.checkReport).getPreferredLocales();
		} else {
			locales = Collections.singletonList(this.checkReport.getPreferredLocale());
		}
		// The labels are rebuilt on every call because the report, and with it the locales, can
		// differ between calls.
		csLoc = LocaleTools.fillLocalisedMessage(null, MSG_KEY_ORIGIN_CS, BUNDLE, locales, ATBuilder.class);
		ecdLoc = LocaleTools.fillLocalisedMessage(null, MSG_KEY_ORIGIN_ECD, BUNDLE, locales, ATBuilder.class);
		opLoc = LocaleTools.fillLocalisedMessage(null, MSG_KEY_ORIGIN_OP, BUNDLE, locales, ATBuilder.class);
		atdLoc = LocaleTools.fillLocalisedMessage(null, MSG_KEY_ORIGIN_ATD, BUNDLE, locales, ATBuilder.class);
		ptLoc = LocaleTools.fillLocalisedMessage(null, MSG_KEY_ORIGIN_PARAM_TEMPL, BUNDLE, locales, ATBuilder.class);
		pLoc = LocaleTools.fillLocalisedMessage(null, MSG_KEY_ORIGIN_PARAM, BUNDLE, locales, ATBuilder.class);
		confLoc = LocaleTools.fillLocalisedMessage(null, MSG_KEY_ORIGIN_CONF, BUNDLE, locales, ATBuilder.class);
		confDescLoc = LocaleTools
				.fillLocalisedMessage(null, MSG_KEY_ORIGIN_CONF_DESC, BUNDLE, locales, ATBuilder.class);
		testConfLoc = LocaleTools.fillLocalisedMessage(null, MSG_KEY_ORIGIN_TEST_CONF, BUNDLE, locales,
				ATBuilder.class);
		globalFailed = false;
		UUID id = atd.getID();
		String name = atd.getName();
		// Records, for each locally overrideable attribute, which level supplied its final value;
		// developer description and licence information are resolved but not recorded here.
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> attributeOrigins = new HashMap<>();
		String description;
		// The description comes only from the ATD or the operation, never from the component.
		if (!atd.isDescriptionInherited()) {
			description = atd.getDescription();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.DESCRIPTION, ActivityModelEntityType.ATD);
		} else {
			description = op.getDescription();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.DESCRIPTION, ActivityModelEntityType.OPERATION);
		}
		String developerDescription;
		// Usual precedence: the ATD's own value, else the operation's, else the component's.
		if (!atd.isDeveloperDescriptionInherited()) {
			developerDescription = atd.getDeveloperDescription();
		} else if (!op.isDeveloperDescriptionInherited()) {
			developerDescription = op.getDeveloperDescription();
		} else {
			developerDescription = ecd.getDeveloperDescription();
		}
		// Folds the states of all parts: any IN_DEVELOPMENT part makes the template
		// IN_DEVELOPMENT, else any OUTDATED part makes it OUTDATED, else it is IN_PRODUCTION.
		State state = combineState(null, ecd.getState());
		state = combineState(state, op.getState());
		state = combineState(state, atd.getState());
		if (cs != null) {
			state = combineState(state, cs.getState());
		}
		String implementationClass;
		boolean runtimeArbitrary = false;
		// An ATD that brings its own implementation class sets runtimeArbitrary, which turns off
		// the checks below that forbid the ATD to widen execution control, view-only support or
		// test support.
		if (!atd.isImplementationClassInherited()) {
			implementationClass = atd.getImplementationClass();
			runtimeArbitrary = true;
			attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, ActivityModelEntityType.ATD);
		} else if (!op.isImplementationClassInherited()) {
			implementationClass = op.getImplementationClass();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS,
					ActivityModelEntityType.OPERATION);
		} else {
			implementationClass = ecd.getImplementationClass();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, ActivityModelEntityType.ECD);
		}
		// Class paths are not merged; each level's list is handed on keyed by its level, and the
		// configuration set contributes none.
		Map<ActivityModelEntityType, List<String>> separatedClassPaths = new HashMap<>();
		separatedClassPaths.put(ActivityModelEntityType.ECD, ecd.getClassPath());
		separatedClassPaths.put(ActivityModelEntityType.OPERATION, op.getClassPath());
		separatedClassPaths.put(ActivityModelEntityType.ATD, atd.getClassPath());
		ClassLoaderUsage classLoaderUsage;
		if (!atd.isClassLoaderUsageInherited()) {
			classLoaderUsage = atd.getClassLoaderUsage();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.ATD);
		} else if (!op.isClassLoaderUsageInherited()) {
			classLoaderUsage = op.getClassLoaderUsage();
			attributeOrigins
					.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.OPERATION);
		} else {
			classLoaderUsage = ecd.getClassLoaderUsage();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.ECD);
		}
		byte[] systemComponentSignature;
		if (!atd.isSystemComponentInherited()) {
			systemComponentSignature = atd.getSystemComponent();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.ATD);
		} else if (!op.isSystemComponentInherited()) {
			systemComponentSignature = op.getSystemComponent();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.OPERATION);
		} else {
			systemComponentSignature = ecd.getSystemComponent();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.ECD);
		}
		String guiContextID;
		if (!atd.isGUIContextIDInherited()) {
			guiContextID = atd.getGUIContextID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.ATD);
		} else if (!op.isGUIContextIDInherited()) {
			guiContextID = op.getGUIContextID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.OPERATION);
		} else {
			guiContextID = ecd.getGUIContextID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.ECD);
		}
		// Execution control properties start from the component; an operation that does not
		// inherit them replaces them as a whole.
		ExecutionControlProperties ecp = ecd.getExecutionControlProperties();
		attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ActivityModelEntityType.ECD);
		if (!op.areExecutionControlPropertiesInherited()) {
			ecp = op.getExecutionControlProperties();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES,
					ActivityModelEntityType.OPERATION);
		}
		// The ATD can only narrow: each flag ends as the AND of the current flag and the ATD flag.
		// Example: operation suspensible false and ATD suspensible true gives false and, unless
		// runtimeArbitrary, an ECPsNotWidenSusp failure; operation true and ATD false gives false
		// with no failure.
		if (!atd.areExecutionControlPropertiesInherited()) {
			boolean isSuspensible = ecp.isSuspensible();
			boolean isResettable = ecp.isResettable();
			boolean isClosable = ecp.isClosable();
			ExecutionControlProperties atdEcp = atd.getExecutionControlProperties();
			if (!runtimeArbitrary) {
				if (!isSuspensible && atdEcp.isSuspensible()) {
					fail(Origin.ATD, "ECPsNotWidenSusp");
				}
				if (!isResettable && atdEcp.isResettable()) {
					fail(Origin.ATD, "ECPsNotWidenReset");
				}
				if (!isClosable && atdEcp.isClosable()) {
					fail(Origin.ATD, "ECPsNotWidenClose");
				}
			}
			if (!atdEcp.isSuspensible()) {
				isSuspensible = false;
			}
			if (!atdEcp.isResettable()) {
				isResettable = false;
			}
			if (!atdEcp.isClosable()) {
				isClosable = false;
			}
			// A new object is built from the combined flags, so the object taken from the
			// operation or component is left unchanged.
			ecp = new ExecutionControlProperties(isSuspensible, isResettable, isClosable);
			attributeOrigins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ActivityModelEntityType.ATD);
		}
		// View-only support comes from the operation. The ATD may switch it off; switching it on
		// where the operation has it off is reported unless runtimeArbitrary, and in either case
		// it stays off.
		boolean supportsViewOnly = op.supportsViewOnly();
		attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, ActivityModelEntityType.OPERATION);
		if (!atd.isSupportsViewOnlyInherited()) {
			if (!runtimeArbitrary && !supportsViewOnly && atd.supportsViewOnly()) {
				fail(Origin.ATD, "SupportNotActivatedForViewOnly");
			}
			if (!atd.supportsViewOnly()) {
				supportsViewOnly = false;
				// The origin moves to the ATD only when the ATD actually switched the support off.
				attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, ActivityModelEntityType.ATD);
			}
		}
		// Same narrowing rule as for view-only support.
		boolean supportsTestExecution = op.supportsTestExecution();
		attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, ActivityModelEntityType.OPERATION);
		if (!atd.isSupportsTestExecutionInherited()) {
			if (!runtimeArbitrary && !supportsTestExecution && atd.supportsTestExecution()) {
				fail(Origin.ATD, "SupportNotActivatedForTestExecution");
			}
			if (!atd.supportsTestExecution()) {
				supportsTestExecution = false;
				attributeOrigins.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, ActivityModelEntityType.ATD);
			}
		}
		UUID iconID;
		if (!atd.isIconIDInherited()) {
			iconID = atd.getIconID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.ATD);
		} else if (!op.isIconIDInherited()) {
			iconID = op.getIconID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.OPERATION);
		} else {
			iconID = ecd.getIconID();
			attributeOrigins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.ECD);
		}
		String licenceInformation;
		if (!atd.isLicenceInformationInherited()) {
			licenceInformation = atd.getLicenceInformation();
		} else if (!op.isLicenceInformationInherited()) {
			licenceInformation = op.getLicenceInformation();
		} else {
			licenceInformation = ecd.getLicenceInformation();
		}
		// configuration description
		List<StorageConfigurationDescription> desc = new ArrayList<>();
		// Configuration description levels run from least to most specific: component, operation,
		// then the set's general, component-specific and operation-specific parts, and last the
		// ATD. The origins list runs in step, so failures for each entry name its level.
		List<Origin> descOrigins = new ArrayList<>();
		desc.add(ecd.getConfigurationDescription());
		descOrigins.add(Origin.ECD);
		desc.add(op.getConfigurationDescription());
		descOrigins.add(Origin.OP);
		if (cs != null) {
			desc.add(cs.getConfigurationDescription());
			descOrigins.add(Origin.CS);
			desc.add(cs.getConfigurationDescription(ecName));
			descOrigins.add(Origin.CS_ECD);
			desc.add(cs.getConfigurationDescription(ecName, opName));
			descOrigins.add(Origin.CS_OP);
		}
		desc.add(atd.getConfigurationDescription());
		descOrigins.add(Origin.ATD);
		ConfigurationDescription configurationDescription = mergeConfigurationDescription(desc, descOrigins, null, false);
		// configuration
		List<StorageConfiguration> conf = new ArrayList<>();
		// Configuration follows the same order but has no component level.
		List<Origin> confOrigins = new ArrayList<>();
		conf.add(op.getConfiguration());
		confOrigins.add(Origin.OP);
		if (cs != null) {
			conf.add(cs.getConfiguration());
			confOrigins.add(Origin.CS);
			conf.add(cs.getConfiguration(ecName));
			confOrigins.add(Origin.CS_ECD);
			conf.add(cs.getConfiguration(ecName, opName));
			confOrigins.add(Origin.CS_OP);
		}
		conf.add(atd.getConfiguration());
		confOrigins.add(Origin.ATD);
		ActivityConfiguration configuration = mergeConfiguration(conf, confOrigins, null, false, false);
		// test configuration
		List<StorageConfiguration> conf1 = new ArrayList<>();
		// Each level contributes a pair, its configuration then its test configuration, while only
		// one origin is added per level; mergeConfiguration relies on this two-to-one layout.
		List<Origin> confOrigins1 = new ArrayList<>();
		conf1.add(op.getConfiguration());
		conf1.add(op.getTestConfiguration());
		confOrigins1.add(Origin.OP);
		if (cs != null) {
			conf1.add(cs.getConfiguration());
			conf1.add(cs.getTestConfiguration());
			confOrigins1.add(Origin.CS);
			conf1.add(cs.getConfiguration(ecName));
			conf1.add(cs.getTestConfiguration(ecName));
			confOrigins1.add(Origin.CS_ECD);
			conf1.add(cs.getConfiguration(ecName, opName));
			conf1.add(cs.getTestConfiguration(ecName, opName));
			confOrigins1.add(Origin.CS_OP);
		}
		conf1.add(atd.getConfiguration());
		conf1.add(atd.getTestConfiguration());
		confOrigins1.add(Origin.ATD);

		// Passing true makes every odd position count as a test configuration.
		ActivityConfiguration testConfiguration = mergeConfiguration(conf1, confOrigins1, null, true, false);
		// The change policy is compared by enum ordinal: the ATD may keep or raise the operation's
		// ordinal but not lower it. Example: operation ordinal 1 with ATD ordinal 0 is reported as
		// PCPNotWiden, and the operation's policy stays.
		ParameterChangePolicy pcp = op.getParameterChangePolicy();
		if (!atd.isParameterChangePolicyInherited()) {
			if (atd.getParameterChangePolicy().ordinal() >= pcp.ordinal()) {
				pcp = atd.getParameterChangePolicy();
			} else {
				fail(Origin.ATD, "PCPNotWiden");
			}
		}
		// Parameters are merged per activity-related access type. Every name found in the
		// operation's or the ATD's map is merged from the entries present, operation first; a name
		// found only in the ATD starts with the ATD entry.
		Map<AccessType, Collection<ATParameter>> parameters = new HashMap<>();
		for (AccessType at : AccessType.activityRelatedValues()) {
			List<ATParameter> result = new ArrayList<>();
			List<Map<String, StorageActivityModelParameter>> allParameters = new ArrayList<>();
			allParameters.add(op.getParameters(at));
			allParameters.add(atd.getParameters(at));
			List<Origin> allOrigins = Arrays.asList(Origin.OP_P, Origin.ATD_P);
			Set<String> paramNames = new HashSet<>();
			for (Map<String, StorageActivityModelParameter> params : allParameters) {
				paramNames.addAll(params.keySet());
			}
			List<StorageActivityModelParameter> paramsToMerge = new ArrayList<>();
			List<Origin> originsToMerge = new ArrayList<>();
			for (String paramName : paramNames) {
				paramsToMerge.clear();
				originsToMerge.clear();
				int length = allParameters.size();
				for (int i = 0; i < length; i++) {
					Map<String, StorageActivityModelParameter> params = allParameters.get(i);
					// Uses containsKey rather than a null check, so a name mapped to null is
					// passed on and mergeParameter treats it as a removal.
					if (params.containsKey(paramName)) {
						paramsToMerge.add(params.get(paramName));
						originsToMerge.add(allOrigins.get(i));
					}
				}
				// result
				result.add(mergeParameter(paramsToMerge, originsToMerge));
			}
			parameters.put(at, result);
		}
		// Parameter templates are merged like parameters, but across up to six levels in the same
		// order as configuration descriptions.
		Collection<ATParameterTemplate> parameterTemplates = new ArrayList<>();
		List<Map<String, StorageParameterTemplate>> allTemplates = new ArrayList<>();
		List<Origin> allOrigins = new ArrayList<>();
		allTemplates.add(ecd.getParameterTemplates());
		allOrigins.add(Origin.ECD_PT);
		allTemplates.add(op.getParameterTemplates());
		allOrigins.add(Origin.OP_PT);
		if (cs != null) {
			allTemplates.add(cs.getParameterTemplates());
			allOrigins.add(Origin.CS_PT);
			allTemplates.add(cs.getParameterTemplates(ecName));
			allOrigins.add(Origin.CS_ECD_PT);
			allTemplates.add(cs.getParameterTemplates(ecName, opName));
			allOrigins.add(Origin.CS_OP_PT);
		}
		allTemplates.add(atd.getParameterTemplates());
		allOrigins.add(Origin.ATD_PT);
		Set<String> templateNames = new HashSet<>();
		for (Map<String, StorageParameterTemplate> templates : allTemplates) {
			templateNames.addAll(templates.keySet());
		}
		List<StorageParameterTemplate> templatesToMerge = new ArrayList<>();
		List<Origin> originsToMerge = new ArrayList<>();
		for (String templateName : templateNames) {
			templatesToMerge.clear();
			originsToMerge.clear();
			int length = allTemplates.size();
			for (int i = 0; i < length; i++) {
				Map<String, StorageParameterTemplate> templates = allTemplates.get(i);
				if (templates.containsKey(templateName)) {
					templatesToMerge.add(templates.get(templateName));
					originsToMerge.add(allOrigins.get(i));
				}
			}
			// result
			parameterTemplates.add(mergeParameterTemplate(templatesToMerge, originsToMerge));
		}
		// Staff assignment rule: the ATD's own, else the set's operation-specific rule, else the
		// set's general rule, else the operation's; a null at a configuration-set level falls
		// through to the next.
		String staffAssignmentRule;
		if (!atd.isStaffAssignmentRuleInherited()) {
			staffAssignmentRule = atd.getStaffAssignmentRule();
		} else if (cs != null) {
			staffAssignmentRule = cs.getStaffAssignmentRule(ecName, opName);
			if (staffAssignmentRule == null) {
				staffAssignmentRule = cs.getStaffAssignmentRule();
			}
			if (staffAssignmentRule == null) {
				staffAssignmentRule = op.getStaffAssignmentRule();
			}
		} else {
			staffAssignmentRule = op.getStaffAssignmentRule();
		}
		// Each distinct identifier ID of the merged parameters and templates is looked up once
		// through the callback, and the universal identifier is skipped. Template IDs may be null
		// and are then skipped; parameter IDs are used as they are.
		Map<UUID, Identifier> identifiers = new HashMap<>();
		if (identifierCallback != null && factory != null) {
			for (AccessType at : AccessType.activityRelatedValues()) {
				for (ATParameter param : parameters.get(at)) {
					UUID identifierID = param.getIdentifierID();
					if (!identifierID.equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
							&& !identifiers.containsKey(identifierID)) {
						identifiers.put(identifierID, identifierCallback.getIdentifier(identifierID));
					}
				}
			}
			for (ATParameterTemplate param : parameterTemplates) {
				UUID identifierID = param.getIdentifierID();
				if (identifierID != null && !identifierID.equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
						&& !identifiers.containsKey(identifierID)) {
					identifiers.put(identifierID, identifierCallback.getIdentifier(identifierID));
				}
			}
		}
		// Without a factory the whole merge ran only for its report entries.
		if (factory == null) {
			return null;
		}
		// Only the READ and WRITE parameter lists are handed to the factory.
		return factory.createActivityTemplate(
				id,
				ecName,
				opName,
				csName,
				name,
				description,
				developerDescription,
				state,
				implementationClass,
				separatedClassPaths,
				classLoaderUsage,
				systemComponentSignature,
				guiContextID,
				ecp,
				supportsViewOnly,
				supportsTestExecution,
				iconID,
				attributeOrigins, licenceInformation, configurationDescription, configuration, testConfiguration, pcp,
				parameters.get(AccessType.READ), parameters.get(AccessType.WRITE), parameterTemplates,
				staffAssignmentRule, identifiers.values(),
				// Die gewählte template activity definition
				this.atd, this.atd.getUserAttributes());
	}

	/**
	 * Runs a full build only for its checks and returns the report, which is a new one when
	 * checkReport was null; the built template is discarded.
	 */
	public CheckReport checkAT(StorageExecutableComponentDescription ecd, StorageOperation op, StorageConfigurationSet cs,
			StorageActivityTemplateDefinition atd, CheckReport checkReport) {
		buildAT(ecd, op, cs, atd, checkReport);
		return this.checkReport;
	}

	/**
	 * Report of the most recent build or check, or null before the first call.
	 */
	public CheckReport getReport() {
		return checkReport;
	}

	/**
	 * The order of the tests sets the priority; a null state1, as used for the first fold, counts
	 * as neither special state. Example: IN_PRODUCTION and OUTDATED give OUTDATED; OUTDATED and
	 * IN_DEVELOPMENT give IN_DEVELOPMENT.
	 */
	private State combineState(State state1, State state2) {
		State result;
		if (state1 == State.IN_DEVELOPMENT || state2 == State.IN_DEVELOPMENT) {
			result = State.IN_DEVELOPMENT;
		} else if (state1 == State.OUTDATED || state2 == State.OUTDATED) {
			result = State.OUTDATED;
		} else {
			result = State.IN_PRODUCTION;
		}
		return result;
	}

	/**
	 * Merges the entries of one parameter, ordered from least to most specific, with their
	 * origins. The first entry, and the first entry after a removal, must define every attribute
	 * except the default value. Later entries may change only the description, the developer
	 * description and the default value, or make the parameter mandatory. Data type, identifier,
	 * virtual flag and failure flag must match.
	 */
	private ATParameter mergeParameter(List<StorageActivityModelParameter> parameters, List<Origin> origins) {
		boolean isFirstParam = true;
		String name = parameters.get(0).getName();
		String description = null;
		String developerDescription = null;
		AdeptDataType dataType = null;
		String udtName = null;
		UUID identifierID = null;
		boolean isOptional = false;
		boolean isVirtual = false;
		boolean isFailure = false;
		String defaultValue = null;

		List<StorageConfigurationDescription> descToMerge = new ArrayList<>();
		List<StorageConfiguration> confToMerge = new ArrayList<>();
		for (int i = 0, count = parameters.size(); i < count; i++) {
			StorageActivityModelParameter param = parameters.get(i);
			Origin paramOrigin = origins.get(i);
			// A null entry removes the parameter. This is allowed only for an optional parameter
			// that is already defined, and the next entry must then define it anew.
			if (param == null) {
				if (isFirstParam) {
					fail(paramOrigin, name, "ParamCannotRemoved");
				} else if (!isOptional) {
					fail(paramOrigin, name, "MandatoryParamCannotRemoved");
				}
				isFirstParam = true;
			} else {
				// Defining entry: values are taken even when marked inherited, but each inherited
				// flag here is reported as a missing attribute.
				if (isFirstParam) {
					description = param.getDescription();
					if (param.isDescriptionInherited()) {
						fail(paramOrigin, name, "MissingAttributeDesc");
					}
					developerDescription = param.getDeveloperDescription();
					if (param.isDeveloperDescriptionInherited()) {
						fail(paramOrigin, name, "MissingAttributeDevDesc");
					}
					dataType = param.getDataType();
					udtName = param.getUDTName();
					if (param.isDataTypeInherited()) {
						fail(paramOrigin, name, "MissingAttributeDT");
					}
					identifierID = param.getIdentifierID();
					if (param.isIdentifierIDInherited()) {
						fail(paramOrigin, name, "MissingAttributeID");
					}
					isOptional = param.isOptional();
					if (param.isOptionalInherited()) {
						fail(paramOrigin, name, "MissingAttributeOpt");
					}
					isVirtual = param.isVirtual();
					if (param.isVirtualInherited()) {
						fail(paramOrigin, name, "MissingAttributeVirt");
					}
					isFailure = param.isFailure();
					if (param.isFailureInherited()) {
						fail(paramOrigin, name, "MissingAttributeFail");
					}
					defaultValue = param.getDefaultValue();
					// Configurations of earlier entries are dropped, so a re-defined parameter
					// starts its configuration afresh.
					descToMerge.clear();
					descToMerge.add(param.getConfigurationDescription());
					confToMerge.clear();
					confToMerge.add(param.getConfiguration());
					isFirstParam = false;
				} else {
					if (!param.isDescriptionInherited()) {
						description = param.getDescription();
					}
					if (!param.isDeveloperDescriptionInherited()) {
						developerDescription = param.getDeveloperDescription();
					}
					if (!param.isDataTypeInherited()) {
						// Data type and user-defined type name are compared together; the
						// null-tolerant equals below treats two nulls as equal.
						if (dataType != param.getDataType() || !equals(udtName, param.getUDTName())) {
							fail(paramOrigin, name, "ArgNotOverridenDT");
						}
					}
					if (!param.isIdentifierIDInherited()) {
						if (!param.getIdentifierID().equals(identifierID)) {
							fail(paramOrigin, name, "ArgNotOverridenID");
						}
					}
					// Optional can become mandatory but not the reverse: mandatory followed by
					// optional is reported and stays mandatory, while optional followed by
					// mandatory makes it mandatory.
					if (!param.isOptionalInherited()) {
						if (param.isOptional() && !isOptional) {
							fail(paramOrigin, name, "MandatoryParamCannotOverridden");
						} else {
							isOptional = param.isOptional();
						}
					}
					if (!param.isVirtualInherited()) {
						if (isVirtual != param.isVirtual()) {
							fail(paramOrigin, name, "ArgNotOverridenVirt");
						}
					}
					if (!param.isFailureInherited()) {
						if (isFailure != param.isFailure()) {
							fail(paramOrigin, name, "ArgNotOverridenFail");
						}
					}
					if (!param.isDefaultValueInherited()) {
						defaultValue = param.getDefaultValue();
					}
					descToMerge.add(param.getConfigurationDescription());
					confToMerge.add(param.getConfiguration());
				}
			}
		}
		// Merged with overwrite rules rather than set-once rules, and failures are labelled with
		// the parameter name.
		ConfigurationDescription configurationDescription = mergeConfigurationDescription(descToMerge, origins, name,
				false);
		ActivityConfiguration configuration = mergeConfiguration(confToMerge, origins, name, false, false);
		if (factory == null) {
			return null;
		}
		return factory.createATParameter(name, description, developerDescription, dataType, udtName, identifierID,
				isOptional, isVirtual, isFailure, defaultValue, configurationDescription, configuration, null, null);
	}

	/**
	 * Null-tolerant equality: null equals only null.
	 */
	private boolean equals(Object obj1, Object obj2) {
		if (obj1 == null) {
			return obj2 == null;
		}
		return obj1.equals(obj2);
	}

	/**
	 * Set-once merging: each attribute may be given explicitly by one level only, and a second
	 * explicit value is reported while the first is kept. Attributes that no level sets stay null,
	 * except the template description, which becomes an empty string.
	 */
	private ATParameterTemplate mergeParameterTemplate(List<StorageParameterTemplate> parameterTemplates,
			List<Origin> origins) {
		String templateName = parameterTemplates.get(0).getTemplateName();
		String templateDescription = null;
		AccessType accessType = null;
		String name = null;
		String description = null;
		AdeptDataType dataType = null;
		String udtName = null;
		UUID identifierID = null;
		Boolean isOptional = null;
		Boolean isVirtual = null;
		Boolean isFailure = null;
		String defaultValue = null;
		List<StorageConfigurationDescription> descToMerge = new ArrayList<>();
		List<StorageConfiguration> confToMerge = new ArrayList<>();
		for (int i = 0, count = parameterTemplates.size(); i < count; i++) {
			StorageParameterTemplate tpl = parameterTemplates.get(i);
			Origin tplOrigin = origins.get(i);
			// A null template from a level resets everything collected so far, so later levels
			// start over.
			if (tpl == null) {
				templateDescription = null;
				accessType = null;
				name = null;
				description = null;
				dataType = null;
				udtName = null;
				identifierID = null;
				isOptional = null;
				isVirtual = null;
				isFailure = null;
				defaultValue = null;
				descToMerge.clear();
				confToMerge.clear();
			} else {
				if (!tpl.isTemplateDescriptionInherited()) {
					if (templateDescription == null) {
						templateDescription = tpl.getTemplateDescription();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenTempDesc");
					}
				}
				if (!tpl.isAccessTypeInherited()) {
					if (accessType == null) {
						accessType = tpl.getAccessType();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenAccType");
					}
				}
				if (!tpl.isNameInherited()) {
					if (name == null) {
						name = tpl.getName();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenName");
					}
				}
				if (!tpl.isDescriptionInherited()) {
					if (description == null) {
						description = tpl.getDescription();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenDesc");
					}
				}
				if (!tpl.isDataTypeInherited()) {
					if (dataType == null) {
						dataType = tpl.getDataType();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenDT");
					}
				}
				if (!tpl.isUDTNameInherited()) {
					if (udtName == null) {
						udtName = tpl.getUDTName();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenUDT");
					}
				}
				if (!tpl.isIdentifierIDInherited()) {
					if (identifierID == null) {
						identifierID = tpl.getIdentifierID();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenID");
					}
				}
				if (!tpl.isOptionalInherited()) {
					if (isOptional == null) {
						isOptional = tpl.isOptional();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenOpt");
					}
				}
				if (!tpl.isVirtualInherited()) {
					if (isVirtual == null) {
						isVirtual = tpl.isVirtual();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenVirt");
					}
				}
				if (!tpl.isFailureInherited()) {
					if (isFailure == null) {
						isFailure = tpl.isFailure();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenFail");
					}
				}
				if (!tpl.isDefaultValueInherited()) {
					if (defaultValue == null) {
						defaultValue = tpl.getDefaultValue();
					} else {
						fail(tplOrigin, templateName, "SetAttributesCannotOverriddenDef");
					}
				}
				// The configuration parts of every non-null level are merged below, also in
				// set-once style.
				descToMerge.add(tpl.getConfigurationDescription());
				confToMerge.add(tpl.getConfiguration());
			}
		}
		if (templateDescription == null) {
			templateDescription = "";
		}
		ConfigurationDescription configurationDescription = mergeConfigurationDescription(descToMerge, origins,
				templateName, true);
		ActivityConfiguration configuration = mergeConfiguration(confToMerge, origins, templateName, false, true);
		if (factory == null) {
			return null;
		}
		return factory.createATParameterTemplate(templateName, templateDescription, accessType, name, description,
				dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue, configurationDescription,
				configuration, null, null);
	}

	/**
	 * Merges entry maps level by level, keyed by entry name. With setOnceStyle, any second mention
	 * of a name is reported. Otherwise a later null removes the entry, which is reported if it was
	 * mandatory. A later entry replaces the old one only if it has the same data type and does not
	 * turn mandatory into optional; otherwise the old entry stays.
	 */
	private ConfigurationDescription mergeConfigurationDescription(
			List<StorageConfigurationDescription> configurationDescriptions, List<Origin> origins, String hmm,
			boolean setOnceStyle) {
		Map<String, ConfigurationEntry> mergedEntries = new HashMap<>();
		for (int i = 0, count = configurationDescriptions.size(); i < count; i++) {
			StorageConfigurationDescription desc = configurationDescriptions.get(i);
			Origin descOrigin = origins.get(i);
			Map<String, ConfigurationEntry> entries = desc.getEntries();
			for (Entry<String, ConfigurationEntry> entry : entries.entrySet()) {
				ConfigurationEntry conf = entry.getValue();
				// A null for a name that is not yet present is ignored, and a name removed earlier
				// can be added again by a later level.
				if (!mergedEntries.containsKey(entry.getKey())) {
					if (conf != null) {
						// conf was added
						mergedEntries.put(entry.getKey(), conf);
					}
				} else {
					if (setOnceStyle) {
						fail(descOrigin, hmm, confDescLoc, "ConfigurationEntriesCannotOverridden",
								NonLocalisedString.nonLoc(entry.getKey()));
					} else {
						ConfigurationEntry oldEntry = mergedEntries.get(entry.getKey());
						if (conf == null) {
							// conf was removed
							if (!oldEntry.isOptional()) {
								fail(descOrigin, hmm, confDescLoc, "MandatoryConfigEntriesCannotRemoved",
										NonLocalisedString.nonLoc(entry.getKey()));
							}
							// Removal happens even after the failure is reported, so a mandatory
							// entry does end up missing.
							mergedEntries.remove(entry.getKey());
						} else {
							// conf was overwritten
							if (conf.getDataType() != oldEntry.getDataType()) {
								fail(descOrigin, hmm, confDescLoc, "DataTypeCannotOverridden",
										NonLocalisedString.nonLoc(entry.getKey()));
							} else if (conf.isOptional() && !oldEntry.isOptional()) {
								fail(descOrigin, hmm, confDescLoc, "MandatoryConfigEntriesCannotRemovedToOpt",
										NonLocalisedString.nonLoc(entry.getKey()));
							} else {
								mergedEntries.put(entry.getKey(), conf);
							}
						}
					}
				}
			}
		}
		if (factory == null) {
			return null;
		}
		return factory.createConfigurationDescription(mergedEntries);
	}

	/**
	 * Merges configurations in order, and each entry ends up in exactly one of three maps
	 * according to its source: a literal value, an input parameter or a process configuration.
	 * Names that a level fixes for children cannot be changed by later regular configurations;
	 * test configurations may change them and never add fixed names.
	 */
	private ActivityConfiguration mergeConfiguration(List<StorageConfiguration> configurations, List<Origin> origins,
			String hmm, boolean mergeTestConfigurations, boolean setOnceStyle) {
		// test configurations come in pairs (configuration, test configuration) per origin
		if (mergeTestConfigurations && origins.size() * 2 != configurations.size()) {
			throw new IllegalArgumentException();
		}
		Map<String, String> mergedValues = new HashMap<>();
		Map<String, String> mergedFromParam = new HashMap<>();
		Map<String, String> mergedFromConfig = new HashMap<>();
		// Names fixed so far; a level's fixed names are added only after its own entries are
		// merged, so a level can fix names it sets itself.
		Set<String> mergedFixed = new HashSet<>();
		// für mehrfache vergabe homogener Parameter (setonceStyle)
		Set<String> mergedEntryNames = new HashSet<>();
		boolean isTestConf;
		for (int i = 0, count = configurations.size(); i < count; i++) {
			StorageConfiguration conf = configurations.get(i);
			Origin confOrigin = mergeTestConfigurations ? origins.get(i / 2) : origins.get(i);
			isTestConf = mergeTestConfigurations && (i % 2) == 1;
			Map<Locale, String> postFixLoc = isTestConf ? testConfLoc : confLoc;
			Map<String, String> values = conf.getValues();
			Map<String, String> fromParam;
			Map<String, String> fromConfig;
			// Only activity configurations can take values from input parameters or process
			// configurations; other configurations contribute literal values only.
			if (conf instanceof StorageActivityConfiguration) {
				fromParam = ((StorageActivityConfiguration) conf).getFromInputParameters();
				fromConfig = ((StorageActivityConfiguration) conf).getFromProcessConfigurations();
			} else {
				fromParam = Collections.emptyMap();
				fromConfig = Collections.emptyMap();
			}
			Set<String> fixed;
			if (!isTestConf) {
				fixed = conf.getFixedForChildren();
			} else {
				fixed = new HashSet<>(0);
			}
			// all entryNames of a configuration
			Set<String> entryNames = new HashSet<>();
			entryNames.addAll(values.keySet());
			entryNames.addAll(fromParam.keySet());
			entryNames.addAll(fromConfig.keySet());
			for (String entryName : entryNames) {
				// Set-once style reports a repeated name but still lets it be overwritten below.
				if (mergedEntryNames.contains(entryName) && setOnceStyle) {
					fail(confOrigin, hmm, postFixLoc, "ConfigurationEntriesCannotOverridden",
							NonLocalisedString.nonLoc(entryName));
				}
				// zählt die quellen des entry: in conf dürfen nur maximal 1
				// vorkommen
				int occurrences = 0;
				if (values.containsKey(entryName)) {
					occurrences++;
				}
				if (fromParam.containsKey(entryName)) {
					occurrences++;
				}
				if (fromConfig.containsKey(entryName)) {
					occurrences++;
				}
				// Within one configuration, a name may have only one source.
				if (occurrences > 1) {
					fail(confOrigin, hmm, postFixLoc, "MoreThanOneSource", NonLocalisedString.nonLoc(entryName));
				}
				// A fixed name is reported and skipped, keeping the earlier value.
				if (!isTestConf && mergedFixed.contains(entryName)) {
					fail(confOrigin, hmm, postFixLoc, "EntryCannotOverridden", NonLocalisedString.nonLoc(entryName));
					continue;
				}
				// map überschreiben
				mergedValues.remove(entryName);
				mergedFromParam.remove(entryName);
				mergedFromConfig.remove(entryName);
				String value;
				if (values.containsKey(entryName)) {
					value = values.get(entryName);
					if (value != null) {
						mergedValues.put(entryName, value);
					}
				} else if (fromParam.containsKey(entryName)) {
					value = fromParam.get(entryName);
					if (value != null) {
						mergedFromParam.put(entryName, value);
					}
				} else {
					value = fromConfig.get(entryName);
					if (value != null) {
						mergedFromConfig.put(entryName, value);
					}
				}
			}
			// mergedEntryNames keeps every name ever seen, including names later removed, and the
			// fixed check below uses it.
			mergedEntryNames.addAll(entryNames);
			// A level may fix only names that some level up to and including itself has mentioned;
			// any other fixed names are reported and dropped from the set.
			for (Iterator<String> it = fixed.iterator(); it.hasNext();) {
				String entryNameFixed = it.next();
				if (!mergedEntryNames.contains(entryNameFixed)) {
					fail(confOrigin, hmm, postFixLoc, "EntryIsFixed", NonLocalisedString.nonLoc(entryNameFixed));
					it.remove();
				}
			}
			mergedFixed.addAll(fixed);
		}
		if (factory == null) {
			return null;
		}
		return factory.createActivityConfiguration(mergedValues, mergedFromParam, mergedFromConfig, mergedFixed);
	}

	/**
	 * Failure without a name or postfix; the origin path alone locates it.
	 */
	private void fail(Origin origin, String msgKey) {
		fail(origin, null, msgKey);
	}

	/**
	 * Failure that names a parameter or template but has no postfix.
	 */
	private void fail(Origin origin, String hmm, String msgKey) {
		fail(origin, hmm, null, msgKey);
	}

	/**
	 * Builds one message per locale from the origin path, a space, and the localised text for
	 * msgKey with args, then adds it as a FAILURE entry. A LocalisedCheckReport gets all variants
	 * plus the Locale.ROOT variant as main text; any other report gets the variant for its first
	 * locale.
	 */
	private void fail(Origin origin, String hmm, Map<Locale, String> originPostfix, String msgKey,
			LocalisedString... args) {
		Map<Locale, String> locMsgs = new HashMap<>(locales.size());
		Map<Locale, String> origins = getOriginText(origin, hmm, originPostfix);
		for (Locale locale : locales) {
			StringBuilder sb = new StringBuilder();
			String locMsg = LocalisedCheckReport.getLocalisedMessage(msgKey, BUNDLE, locale, ATBuilder.class, checkReport,
					args);
			sb.append(LocaleTools.getLocalisedString(locale, origins)).append(' ').append(locMsg);
			locMsgs.put(locale, sb.toString());
		}
		if (checkReport instanceof LocalisedCheckReport) {
			LocalisedCheckReport lcr = (LocalisedCheckReport) checkReport;
			lcr.addReportEntry(null, ResultType.FAILURE, locMsgs.get(Locale.ROOT), locMsgs);
		} else {
			checkReport.addReportEntry(null, ResultType.FAILURE, locMsgs.get(locales.get(0)));
		}
		globalFailed = true;
	}

	/**
	 * Builds, per locale, a path of the levels flagged by origin, each written as its label and
	 * quoted name and joined by ' > ', with hmm as the parameter or template name and an optional
	 * postfix label ending in ': '. Example: CS_OP_PT gives set label 'set name' > component label
	 * 'component name' > operation label 'operation name' > template label 'hmm'.
	 */
	private Map<Locale, String> getOriginText(Origin origin, String hmm, Map<Locale, String> postfix) {
		Map<Locale, String> ret = new HashMap<>(locales.size());
		for (Locale locale : locales) {
			StringBuilder sb = new StringBuilder();
			// Names are read from the current fields; origins with the cs flag are passed only
			// when buildAT was given a set.
			if (origin.cs()) {
				sb.append(csLoc.get(locale)).append(" '").append(cs.getName()).append("'");
			}
			if (origin.ecd()) {
				if (sb.length() > 0) {
					sb.append(" > ");
				}
				sb.append(ecdLoc.get(locale)).append(" '").append(ecd.getName()).append("'");
			}
			// The operation part always starts with a separator, and every origin with the op flag
			// also has the ecd flag, so the path never begins with the separator.
			if (origin.op()) {
				sb.append(" > ").append(opLoc.get(locale)).append(" '").append(op.getName()).append("'");
			}
			if (origin.atd()) {
				sb.append(" > ").append(atdLoc.get(locale)).append(" '").append(atd.getName()).append("'");
			}
			if (origin.p()) {
				sb.append(" > ").append(pLoc.get(locale)).append(" '").append(hmm).append("'");
			}
			if (origin.pt()) {
				sb.append(" > ").append(ptLoc.get(locale)).append(" '").append(hmm).append("'");
			}
			if (null != postfix && 0 < postfix.size()) {
				sb.append(" > ").append(LocaleTools.getLocalisedString(locale, postfix)).append(": ");
			}
			ret.put(locale, sb.toString());
		}
		return ret;
	}

	/**
	 * Identifies the level that caused a failure; the six flags choose which segments
	 * getOriginText writes. ATD and parameter origins also carry the component and operation
	 * flags, so their paths show the full chain.
	 */
	private enum Origin {

		// flags: ECD, OP, CS, ATD, P (parameter), PT (parameter template)
		ECD(true, false, false, false, false, false),
		ECD_PT(true, false, false, false, false, true),
		OP(true, true, false, false, false, false),
		OP_PT(true, true, false, false, false, true),
		OP_P(true, true, false, false, true, false),
		CS(false, false, true, false, false, false),
		CS_PT(false, false, true, false, false, true),
		CS_ECD(true, false, true, false, false, false),
		CS_ECD_PT(true, false, true, false, false, true),
		CS_OP(true, true, true, false, false, false),
		CS_OP_PT(true, true, true, false, false, true),
		ATD(true, true, false, true, false, false),
		ATD_PT(true, true, false, true, false, true),
		ATD_P(true, true, false, true, true, false);

		private boolean ecd;

		private boolean op;

		private boolean cs;

		private boolean atd;

		private boolean p;

		private boolean pt;

		Origin(boolean ecd, boolean op, boolean cs, boolean atd, boolean p, boolean pt) {
			this.ecd = ecd;
			this.op = op;
			this.cs = cs;
			this.atd = atd;
			this.p = p;
			this.pt = pt;
		}

		public boolean ecd() {
			return ecd;
		}

		public boolean op() {
			return op;
		}

		public boolean cs() {
			return cs;
		}

		public boolean atd() {
			return atd;
		}

		public boolean p() {
			return p;
		}

		public boolean pt() {
			return pt;
		}

	}

	/**
	 * Supplies an Identifier for an ID; buildAT calls it at most once per distinct ID in each
	 * build.
	 */
	public interface IdentifierRetrievalCallback {

		Identifier getIdentifier(UUID identifierID);

	}

}
