package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.AbstractModelElement;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An executable business process instance of the in-memory execution model, as the factory
 * creates it: an activity, a subprocess or a top-level process as it is executed at a node, with
 * the names of the process it runs in.
 */
public class DefaultEBPInstance
extends AbstractModelElement
implements ActivityInstance, LightWeightProcessInstance {

	private static final long serialVersionUID = 1L;

	UUID id;

	String typeName;

	String templateVersion;

	String templateName;

	String instanceName;

	String ecName;

	String operationName;

	String configurationName;

	String activityName;

	String name;

	String description;

	String implementationClass;

	final Map<ActivityModelEntityType, List<String>> classPaths = new EnumMap<>(ActivityModelEntityType.class);

	ClassLoaderUsage classLoaderUsage;

	byte[] systemComponent;

	String guiContextID;

	ExecutionControlProperties executionControlProperties;

	boolean supportsViewOnly;

	UUID iconID;

	final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = new EnumMap<>(
		LocallyOverrideableActivityAttribute.class);

	ActivityConfiguration configuration;

	final Set<ProcessModelParameter> inputParameters = new LinkedHashSet<>();

	final Set<ProcessModelParameter> outputParameters = new LinkedHashSet<>();

	ParameterDataContext dataContext;

	String groupName;

	String groupExecutionContext;

	boolean fork;

	boolean embedded;

	ProcessModelParameter decisionParameter;

	final List<DecisionStatement> decisionStatements = new ArrayList<>();

	/**
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	DefaultEBPInstance(final PluginDataContainer pluginDataContainer, final Map<String, String> userAttributes) {
		super(pluginDataContainer, userAttributes);
	}

	/**
	 * Copies an instance.
	 *
	 * @param other the instance to copy
	 */
	DefaultEBPInstance(final DefaultEBPInstance other) {
		this(other, other.getUserAttributes());
		this.id = other.id;
		this.typeName = other.typeName;
		this.templateVersion = other.templateVersion;
		this.templateName = other.templateName;
		this.instanceName = other.instanceName;
		this.ecName = other.ecName;
		this.operationName = other.operationName;
		this.configurationName = other.configurationName;
		this.activityName = other.activityName;
		this.name = other.name;
		this.description = other.description;
		this.implementationClass = other.implementationClass;
		this.classPaths.putAll(other.classPaths);
		this.classLoaderUsage = other.classLoaderUsage;
		this.systemComponent = other.systemComponent;
		this.guiContextID = other.guiContextID;
		this.executionControlProperties = other.executionControlProperties;
		this.supportsViewOnly = other.supportsViewOnly;
		this.iconID = other.iconID;
		this.origins.putAll(other.origins);
		this.configuration = other.configuration;
		this.inputParameters.addAll(other.inputParameters);
		this.outputParameters.addAll(other.outputParameters);
		this.dataContext = other.dataContext;
		this.groupName = other.groupName;
		this.groupExecutionContext = other.groupExecutionContext;
		this.fork = other.fork;
		this.embedded = other.embedded;
		this.decisionParameter = other.decisionParameter;
		this.decisionStatements.addAll(other.decisionStatements);
	}

	/** @return the ID of the activity template or of the subprocess template */
	public UUID getID() {
		return this.id;
	}

	/** @return the name of the node */
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public String getProcessInstanceName() {
		return this.instanceName;
	}

	/** @return the name of the operation, or {@code null} for a process */
	@Override
	public String getOperationName() {
		return this.operationName;
	}

	/** @return the name of the executable component, or {@code null} for a process */
	@Override
	public String getExecutableComponentName() {
		return this.ecName;
	}

	@Override
	public ProcessModelParameter getParameter(final String parameterName, final AccessType type) {
		return findParameter(getParameters(type), parameterName);
	}

	/** @return the public data of the instance, or {@code null} */
	public ParameterDataContext getDataContext() {
		return this.dataContext;
	}

	/** @return the output parameter holding the decision, or {@code null} */
	public ProcessModelParameter getDecisionParameter() {
		return this.decisionParameter;
	}

	@Override
	public Set<ProcessModelParameter> getParameters(final AccessType type) {
		return parametersOf(type, this.inputParameters, this.outputParameters);
	}

	@Override
	public ActivityConfiguration getConfiguration() {
		return this.configuration;
	}
}
