/*
 * Builds the objects of the in-memory execution model behind the ExecutionFactory interface.
 * Activity, decision-activity, light-weight and top-level process instances are all
 * DefaultEBPInstance objects. The private instance helper fills in the values every kind shares,
 * and each public method then sets only the fields of its own kind. A decision activity instead
 * starts as a copy of an existing activity instance. Enquiries, parameter data contexts,
 * executable instances and execution contexts are passed straight to their constructors, and among
 * these only the enquiry's recipient set is copied.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.LightWeightProcessInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.io.Serializable;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The factory of the in-memory execution model.
 */
public class DefaultExecutionFactory
implements ExecutionFactory {

	/**
	 * Hands every argument to the DefaultExecutableInstance constructor unchanged and in the same
	 * order, so the per-node maps and URI arrays are whatever the caller built.
	 */
	@Override
	public ExecutableInstance createExecutableInstanceLwpIts(final UUID instanceID, final UUID logID, final String name,
		final boolean isModified, final UUID baseTemplateID, final Template template, final QualifiedAgent supervisorAgent,
		final QualifiedAgent initiatorAgent, final EBPInstanceReference parentReference, final long creationTime,
		final Map<Integer, NodeState> nodeStates, final Map<Integer, ExecutionMode> executionModes,
		final Map<Integer, Integer> nodeIterations, final Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs,
		final Map<Integer, QualifiedAgent> performingAgents, final Map<Integer, List<Enquiry>> currentEnquiries,
		final Map<Integer, Enquiry> repliedEnquiries, final URI[] instanceTerminationCallbackURIs,
		final Map<Integer, URI[]> runtimeManagerURIs, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		return new DefaultExecutableInstance(instanceID, logID, name, isModified, baseTemplateID, template, supervisorAgent,
			initiatorAgent, parentReference, creationTime, nodeStates, executionModes, nodeIterations, nodeLwpInstanceIDs,
			performingAgents, currentEnquiries, repliedEnquiries, instanceTerminationCallbackURIs, runtimeManagerURIs,
			supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Builds an enquiry whose recipient set is never null.
	 */
	@Override
	public Enquiry createEnquiry(final QualifiedAgent originator, final Set<QualifiedAgent> recipients, final String question,
		final String reply, final QualifiedAgent replier) {
		// A null set becomes an empty immutable set. Any other set is copied into a LinkedHashSet,
		// so later changes to the caller's set do not reach the enquiry, and the copy keeps the
		// caller's iteration order: recipients a then b stay a then b.
		return new DefaultEnquiry(originator, recipients == null ? Set.of() : new LinkedHashSet<>(recipients), question, reply,
			replier);
	}

	/**
	 * Both maps go to the constructor as they are; whether they are copied is left to
	 * DefaultParameterDataContext.
	 */
	@Override
	public ParameterDataContext createParameterDataContext(final Map<String, AdeptDataType> parameterTypes,
		final Map<String, Serializable> parameterValues) {
		return new DefaultParameterDataContext(parameterTypes, parameterValues);
	}

	/**
	 * The DefaultExecutionContext record has no compact constructor, so it keeps the very
	 * references passed here. Changes made later to the plugin or attribute maps show through the
	 * context, and a null currentEnquiry or repliedEnquiry stays null.
	 */
	@Override
	public ExecutionContext getExecutionContext(final QualifiedAgent agent, final ExecutableBusinessProcessInstance ebpInstance,
		final DataContainer dataContainer, final ExecutionMode executionMode, final boolean resume,
		final Enquiry currentEnquiry, final Enquiry repliedEnquiry, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		return new DefaultExecutionContext(agent, ebpInstance, dataContainer, executionMode, resume, currentEnquiry,
			repliedEnquiry, supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * Builds an activity instance: the shared values come from instance, then the activity-only
	 * fields are set on the same object.
	 */
	@Override
	public ActivityInstance createActivityInstance(final UUID id, final String typeName, final String templateVersion,
		final String templateName, final String instanceName, final String ecName, final String operationName,
		final String configurationName, final String activityName, final String name, final String description,
		final String implementationClass, final Map<ActivityModelEntityType, List<String>> classPaths,
		final ClassLoaderUsage classLoaderUsage, final byte[] systemComponent, final String guiContextID,
		final ExecutionControlProperties executionControlProperties, final boolean supportsViewOnly, final UUID iconID,
		final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins,
		final ActivityConfiguration configuration, final Set<ProcessModelParameter> inputParameters,
		final Set<ProcessModelParameter> outputParameters, final ParameterDataContext dataContext, final String groupName,
		final String groupExecutionContext, final PluginDataContainer pluginDataContainer,
		final Map<String, String> userAttributes) {
		// Here the caller's id is the instance id, while the light-weight and top-level builders
		// pass their templateID in this position.
		final DefaultEBPInstance ret = instance(id, typeName, templateVersion, templateName, instanceName, name, description,
			iconID, executionControlProperties, configuration, inputParameters, outputParameters, dataContext, groupName,
			groupExecutionContext, pluginDataContainer, userAttributes);
		ret.ecName = ecName;
		ret.operationName = operationName;
		ret.configurationName = configurationName;
		ret.activityName = activityName;
		ret.implementationClass = implementationClass;
		// A null classPaths map adds nothing, so the instance keeps only the class paths it
		// already holds.
		if (classPaths != null) {
			ret.classPaths.putAll(classPaths);
		}
		ret.classLoaderUsage = classLoaderUsage;
		ret.systemComponent = systemComponent;
		ret.guiContextID = guiContextID;
		ret.supportsViewOnly = supportsViewOnly;
		// Origins are copied entry by entry instead of with putAll, so that null values can be
		// dropped.
		if (origins != null) {
			for (final Map.Entry<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origin : origins.entrySet()) {
				// An attribute mapped to null is skipped, so its entry in the instance's origins
				// map, if there is one, stays as it was and no null value is stored.
				if (origin.getValue() != null) {
					ret.origins.put(origin.getKey(), origin.getValue());
				}
			}
		}
		return ret;
	}

	/**
	 * Builds a decision activity from an existing activity instance. The cast throws
	 * ClassCastException unless that instance is a DefaultEBPInstance, so it must come from this
	 * factory.
	 */
	@Override
	public ActivityInstance createDecisionActivityInstance(final ActivityInstance activityInstance,
		final ProcessModelParameter decisionParameter, final List<DecisionStatement> decisionStatements) {
		// The new object is built from the given one, so the given activity instance is not
		// changed by the decision fields set below.
		final DefaultEBPInstance ret = new DefaultEBPInstance((DefaultEBPInstance) activityInstance);
		ret.decisionParameter = decisionParameter;
		// Clearing first drops any statements the copy brought along, so the result holds exactly
		// the given list, or no statements if the list is null.
		ret.decisionStatements.clear();
		if (decisionStatements != null) {
			ret.decisionStatements.addAll(decisionStatements);
		}
		return ret;
	}

	/**
	 * Builds a light-weight process instance from the shared values, plus two flags that only this
	 * kind sets.
	 */
	@Override
	public LightWeightProcessInstance createLightWeightProcessInstance(final UUID templateID, final String typeName,
		final String templateVersion, final String templateName, final String instanceName, final String name,
		final String description, final UUID iconID, final ExecutionControlProperties executionControlProperties,
		final ActivityConfiguration configuration, final Set<ProcessModelParameter> inputParameters,
		final Set<ProcessModelParameter> outputParameters, final ParameterDataContext dataContext, final String groupName,
		final String groupExecutionContext, final PluginDataContainer pluginDataContainer,
		final Map<String, String> userAttributes, final boolean fork, final boolean embedded) {
		// The templateID is stored as the instance's id.
		final DefaultEBPInstance ret = instance(templateID, typeName, templateVersion, templateName, instanceName, name,
			description, iconID, executionControlProperties, configuration, inputParameters, outputParameters, dataContext,
			groupName, groupExecutionContext, pluginDataContainer, userAttributes);
		ret.fork = fork;
		ret.embedded = embedded;
		return ret;
	}

	/**
	 * Builds a top-level process instance with only the shared values. The DefaultEBPInstance
	 * returned by instance serves here as an ExecutableBusinessProcessInstance, as it serves above
	 * as an ActivityInstance and a LightWeightProcessInstance.
	 */
	@Override
	public ExecutableBusinessProcessInstance createTopLevelProcessInstance(final UUID templateID, final String typeName,
		final String templateVersion, final String templateName, final String instanceName, final String name,
		final String description, final UUID iconID, final ExecutionControlProperties executionControlProperties,
		final ActivityConfiguration configuration, final Set<ProcessModelParameter> inputParameters,
		final Set<ProcessModelParameter> outputParameters, final ParameterDataContext dataContext, final String groupName,
		final String groupExecutionContext, final PluginDataContainer pluginDataContainer,
		final Map<String, String> userAttributes) {
		return instance(templateID, typeName, templateVersion, templateName, instanceName, name, description, iconID,
			executionControlProperties, configuration, inputParameters, outputParameters, dataContext, groupName,
			groupExecutionContext, pluginDataContainer, userAttributes);
	}

	/** @return an instance holding the values that every kind of instance has */
	private static DefaultEBPInstance instance(final UUID id, final String typeName, final String templateVersion,
		final String templateName, final String instanceName, final String name, final String description, final UUID iconID,
		final ExecutionControlProperties executionControlProperties, final ActivityConfiguration configuration,
		final Set<ProcessModelParameter> inputParameters, final Set<ProcessModelParameter> outputParameters,
		final ParameterDataContext dataContext, final String groupName, final String groupExecutionContext,
		final PluginDataContainer pluginDataContainer, final Map<String, String> userAttributes) {
		// The plugin data container and user attributes are the only values taken by the
		// constructor; every other shared value is assigned to a field afterwards.
		final DefaultEBPInstance ret = new DefaultEBPInstance(pluginDataContainer, userAttributes);
		ret.id = id;
		ret.typeName = typeName;
		ret.templateVersion = templateVersion;
		ret.templateName = templateName;
		ret.instanceName = instanceName;
		ret.name = name;
		ret.description = description;
		ret.iconID = iconID;
		ret.executionControlProperties = executionControlProperties;
		ret.configuration = configuration;
		// The parameters are added to the instance's own sets instead of replacing them, and a
		// null set leaves them untouched.
		if (inputParameters != null) {
			ret.inputParameters.addAll(inputParameters);
		}
		if (outputParameters != null) {
			ret.outputParameters.addAll(outputParameters);
		}
		// The data context is stored as the given reference, unlike the parameter sets, which are
		// copied element by element.
		ret.dataContext = dataContext;
		ret.groupName = groupName;
		ret.groupExecutionContext = groupExecutionContext;
		return ret;
	}
}
