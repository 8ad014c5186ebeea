package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The factory for the execution model, as the model factory registry hands it out.
 */
public interface ExecutionFactory {

	/**
	 * @param instanceID the instance ID
	 * @param logID the ID of the instance's log
	 * @param name the name
	 * @param isModified whether the instance was changed against its template
	 * @param baseTemplateID the ID of the template the instance was created from
	 * @param template the template of the instance
	 * @param supervisorAgent the supervisor agent
	 * @param initiatorAgent the agent who started the instance
	 * @param parentReference the execution of the node that runs the instance as subprocess, or
	 *          {@code null}
	 * @param creationTime when the instance was created, in milliseconds
	 * @param nodeStates the node states by node ID
	 * @param executionModes the execution modes by node ID
	 * @param nodeIterations the iterations by node ID
	 * @param nodeLwpInstanceIDs the subprocess instance IDs by node ID and iteration
	 * @param performingAgents the agents who perform the activities, by node ID
	 * @param currentEnquiries the open enquiries by node ID
	 * @param repliedEnquiries the last replied enquiry by node ID
	 * @param instanceTerminationCallbackURIs the services told when the instance ends, or {@code null}
	 * @param runtimeManagerURIs the runtime managers executing the nodes, by node ID
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the instance
	 */
	ExecutableInstance createExecutableInstanceLwpIts(UUID instanceID, UUID logID, String name, boolean isModified,
		UUID baseTemplateID, Template template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
		EBPInstanceReference parentReference, long creationTime, Map<Integer, NodeState> nodeStates,
		Map<Integer, ExecutionMode> executionModes, Map<Integer, Integer> nodeIterations,
		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs, Map<Integer, QualifiedAgent> performingAgents,
		Map<Integer, List<Enquiry>> currentEnquiries, Map<Integer, Enquiry> repliedEnquiries,
		URI[] instanceTerminationCallbackURIs, Map<Integer, URI[]> runtimeManagerURIs, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * @param originator the agent who asks
	 * @param recipients the agents asked
	 * @param question the question
	 * @param reply the reply, or {@code null}
	 * @param replier the agent who replied, or {@code null}
	 * @return the enquiry
	 */
	Enquiry createEnquiry(QualifiedAgent originator, Set<QualifiedAgent> recipients, String question, String reply,
		QualifiedAgent replier);

	/**
	 * @param parameterTypes the parameters with their types
	 * @param parameterValues the values of the parameters that are not {@code null}
	 * @return the read-only parameter context
	 */
	ParameterDataContext createParameterDataContext(Map<String, AdeptDataType> parameterTypes,
		Map<String, Serializable> parameterValues);

	/**
	 * @param agent the agent executing the activity
	 * @param ebpInstance the executable business process instance
	 * @param dataContainer its data
	 * @param executionMode how it is executed
	 * @param resume whether an interrupted execution is resumed
	 * @param currentEnquiry the open enquiry, or {@code null}
	 * @param repliedEnquiry the replied enquiry, or {@code null}
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the execution context
	 */
	ExecutionContext getExecutionContext(QualifiedAgent agent, ExecutableBusinessProcessInstance ebpInstance,
		DataContainer dataContainer, ExecutionMode executionMode, boolean resume, Enquiry currentEnquiry,
		Enquiry repliedEnquiry, Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
		Map<String, String> userAttributes);

	/**
	 * Creates an activity instance. Type, template and instance names describe the process the
	 * activity runs in.
	 *
	 * @param id the ID of the activity template
	 * @param typeName the process type
	 * @param templateVersion the version of the template
	 * @param templateName the name of the template
	 * @param instanceName the name of the instance
	 * @param ecName the name of the executable component
	 * @param operationName the name of the operation
	 * @param configurationName the name of the configuration set
	 * @param activityName the name of the activity template
	 * @param name the name of the node
	 * @param description the description
	 * @param implementationClass the implementation class
	 * @param classPaths the class path entries per layer they come from
	 * @param classLoaderUsage how the class loader is shared
	 * @param systemComponent the signature of a system component, or {@code null}
	 * @param guiContextID the GUI context ID
	 * @param executionControlProperties the execution control properties
	 * @param supportsViewOnly whether the activity can be shown without being executed
	 * @param iconID the icon ID
	 * @param origins the layer each locally overrideable attribute comes from
	 * @param configuration the configuration
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param dataContext the public data of the instance, or {@code null}
	 * @param groupName the group name
	 * @param groupExecutionContext the group execution context
	 * @param pluginDataContainer the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the activity instance
	 */
	ActivityInstance createActivityInstance(UUID id, String typeName, String templateVersion, String templateName,
		String instanceName, String ecName, String operationName, String configurationName, String activityName, String name,
		String description, String implementationClass, Map<ActivityModelEntityType, List<String>> classPaths,
		ClassLoaderUsage classLoaderUsage, byte[] systemComponent, String guiContextID,
		ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, UUID iconID,
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins, ActivityConfiguration configuration,
		Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
		ParameterDataContext dataContext, String groupName, String groupExecutionContext,
		PluginDataContainer pluginDataContainer, Map<String, String> userAttributes);

	/**
	 * @param activityInstance the activity instance that decides
	 * @param decisionParameter the output parameter holding the decision, may be {@code null}
	 * @param decisionStatements the statements to choose from
	 * @return the activity instance with its decision
	 */
	ActivityInstance createDecisionActivityInstance(ActivityInstance activityInstance, ProcessModelParameter decisionParameter,
		List<DecisionStatement> decisionStatements);

	/**
	 * @param templateID the ID of the template of the subprocess
	 * @param typeName the process type of the calling process
	 * @param templateVersion the version of its template
	 * @param templateName the name of its template
	 * @param instanceName the name of its instance
	 * @param name the name of the node
	 * @param description the description
	 * @param iconID the icon ID
	 * @param executionControlProperties the execution control properties
	 * @param configuration the configuration
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param dataContext the public data of the instance, or {@code null}
	 * @param groupName the group name
	 * @param groupExecutionContext the group execution context
	 * @param pluginDataContainer the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @param fork whether the subprocess runs on without the calling node waiting for it
	 * @param embedded whether the template is embedded in the node
	 * @return the subprocess instance
	 */
	LightWeightProcessInstance createLightWeightProcessInstance(UUID templateID, String typeName, String templateVersion,
		String templateName, String instanceName, String name, String description, UUID iconID,
		ExecutionControlProperties executionControlProperties, ActivityConfiguration configuration,
		Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
		ParameterDataContext dataContext, String groupName, String groupExecutionContext,
		PluginDataContainer pluginDataContainer, Map<String, String> userAttributes, boolean fork, boolean embedded);

	/**
	 * @param templateID the ID of the template of the process
	 * @param typeName the process type
	 * @param templateVersion the version of the template
	 * @param templateName the name of the template
	 * @param instanceName the name of the instance
	 * @param name the name
	 * @param description the description
	 * @param iconID the icon ID
	 * @param executionControlProperties the execution control properties
	 * @param configuration the configuration
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param dataContext the public data of the instance, or {@code null}
	 * @param groupName the group name
	 * @param groupExecutionContext the group execution context
	 * @param pluginDataContainer the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the top-level process instance
	 */
	ExecutableBusinessProcessInstance createTopLevelProcessInstance(UUID templateID, String typeName, String templateVersion,
		String templateName, String instanceName, String name, String description, UUID iconID,
		ExecutionControlProperties executionControlProperties, ActivityConfiguration configuration,
		Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
		ParameterDataContext dataContext, String groupName, String groupExecutionContext,
		PluginDataContainer pluginDataContainer, Map<String, String> userAttributes);
}
