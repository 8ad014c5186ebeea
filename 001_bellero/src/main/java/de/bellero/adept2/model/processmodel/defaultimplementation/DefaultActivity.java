package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An activity of the in-memory process model: an activity template as a node executes it.
 */
public class DefaultActivity
extends AbstractExecutableBusinessProcess
implements Activity {

	private static final long serialVersionUID = 1L;

	UUID id;

	String ecName;

	String operationName;

	String configurationName;

	String name;

	String description;

	String implementationClass;

	final Map<ActivityModelEntityType, List<String>> classPath = new EnumMap<>(ActivityModelEntityType.class);

	ClassLoaderUsage classLoaderUsage;

	byte[] systemComponent;

	String guiContextID;

	boolean supportsViewOnly;

	boolean supportsTestExecution;

	UUID iconID;

	final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = new EnumMap<>(
		LocallyOverrideableActivityAttribute.class);

	ParameterChangePolicy parameterChangePolicy;

	/**
	 * @param inputParameters the input parameters, may be {@code null}
	 * @param outputParameters the output parameters, may be {@code null}
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param executionControlProperties the execution control properties
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	DefaultActivity(final Set<ProcessModelParameter> inputParameters, final Set<ProcessModelParameter> outputParameters,
		final ActivityConfiguration configuration, final ActivityConfiguration testConfiguration,
		final ExecutionControlProperties executionControlProperties, final PluginDataContainer pluginDataContainer,
		final Map<String, String> userAttributes) {
		super(inputParameters, outputParameters, configuration, testConfiguration, executionControlProperties,
			pluginDataContainer, userAttributes);
	}

	/**
	 * Copies an activity.
	 *
	 * @param other the activity to copy
	 */
	DefaultActivity(final DefaultActivity other) {
		this(other.inputParameters, other.outputParameters, other.getConfiguration(),
			(ActivityConfiguration) other.testConfiguration, other.executionControlProperties, other, other.getUserAttributes());
		this.id = other.id;
		this.ecName = other.ecName;
		this.operationName = other.operationName;
		this.configurationName = other.configurationName;
		this.name = other.name;
		this.description = other.description;
		this.implementationClass = other.implementationClass;
		this.classPath.putAll(other.classPath);
		this.classLoaderUsage = other.classLoaderUsage;
		this.systemComponent = other.systemComponent;
		this.guiContextID = other.guiContextID;
		this.supportsViewOnly = other.supportsViewOnly;
		this.supportsTestExecution = other.supportsTestExecution;
		this.iconID = other.iconID;
		this.origins.putAll(other.origins);
		this.parameterChangePolicy = other.parameterChangePolicy;
	}

	/** @return the ID of the activity template the activity is made from */
	public UUID getID() {
		return this.id;
	}

	/** @return the name */
	public String getName() {
		return this.name;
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
	public ActivityConfiguration getConfiguration() {
		return (ActivityConfiguration) this.configuration;
	}

	@Override
	public EBPType getType() {
		return EBPType.ACTIVITY;
	}
}
