/*
 * Holds the data of one activity template in package-private fields and answers the
 * ActivityTemplate queries from them. The constructor hands only plug-in data and user attributes
 * to AbstractModelElement, so every other field keeps its Java default (null, false, or the empty
 * collection it is created with) until code in this package assigns it. Parameter queries go
 * through getParameters, which passes both parameter sets to parametersOf. getParameter then
 * searches that result by name with findParameter.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.processmodel.defaultimplementation.AbstractModelElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An activity template of the in-memory activity model.
 */
public class DefaultActivityTemplate
extends AbstractModelElement
implements ActivityTemplate {

	private static final long serialVersionUID = 1L;

	UUID id;

	String ecName;

	String operationName;

	String configurationSetName;

	String name;

	String description;

	String developerDescription;

	State state;

	String implementationClass;

	/**
	 * Class path entries are listed per entity type; the EnumMap iterates in the declaration order
	 * of ActivityModelEntityType and rejects null keys.
	 */
	final Map<ActivityModelEntityType, List<String>> classPath = new EnumMap<>(ActivityModelEntityType.class);

	ClassLoaderUsage classLoaderUsage;

	byte[] systemComponent;

	String guiContextID;

	ExecutionControlProperties executionControlProperties;

	boolean supportsViewOnly;

	boolean supportsTestExecution;

	UUID iconID;

	/**
	 * Maps each locally overrideable attribute to an entity type; like classPath it is an EnumMap,
	 * so keys must be non-null and iterate in enum declaration order.
	 */
	final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = new EnumMap<>(
		LocallyOverrideableActivityAttribute.class);

	String licenceInformation;

	ConfigurationDescription configurationDescription;

	ActivityConfiguration configuration;

	ActivityConfiguration testConfiguration;

	ParameterChangePolicy parameterChangePolicy;

	/**
	 * Insertion-ordered and duplicate-free by equals, so parameters come back in the order they
	 * were first added.
	 */
	final Set<ATParameter> inputParameters = new LinkedHashSet<>();

	final Set<ATParameter> outputParameters = new LinkedHashSet<>();

	/**
	 * Unlike the parameter sets, this is a list, so the same template can be held more than once.
	 */
	final Collection<ATParameterTemplate> parameterTemplates = new ArrayList<>();

	String staffAssignmentRule;

	final Collection<Identifier> identifiers = new ArrayList<>();

	/**
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	DefaultActivityTemplate(final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
	}

	@Override
	public String getExecutableComponentName() {
		return this.ecName;
	}

	@Override
	public String getOperationName() {
		return this.operationName;
	}

	@Override
	public ATParameter getParameter(final String parameterName, final AccessType type) {
		// The name is searched only within the set that getParameters yields for the given type,
		// and the result is whatever findParameter returns, including its no-match case.
		return findParameter(getParameters(type), parameterName);
	}

	@Override
	public Set<ATParameter> getParameters(final AccessType type) {
		// Passes the live input and output sets. Which of them, or what combination, comes back
		// for the given type is decided by parametersOf.
		return parametersOf(type, this.inputParameters, this.outputParameters);
	}

	@Override
	public ActivityConfiguration getConfiguration() {
		return this.configuration;
	}
}
