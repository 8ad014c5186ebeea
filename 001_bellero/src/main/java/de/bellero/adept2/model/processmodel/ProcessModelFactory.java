package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Creates the objects of the process model. The change operations get it from the model factory
 * registry by their own instance names.
 */
public interface ProcessModelFactory
extends CommonModelFactory {

	/**
	 * The block structure of one node as a template document stores it.
	 */
	interface StructuralNodeData {

		/** @return the node ID */
		int getNodeID();

		/** @return the node type */
		NodeType getType();

		/** @return the topological ID */
		int getTopologicalID();

		/** @return the branch ID */
		int getBranchID();

		/** @return the split node ID, {@link Integer#MIN_VALUE} for none */
		int getSplitNodeID();

		/** @return the ID of the corresponding block node */
		int getCorrespondingBlockNodeID();
	}

	/**
	 * @param createChangeable whether the templates created from now on are
	 *          {@link ChangeableTemplate}s
	 */
	void setCreateChangeable(boolean createChangeable);

	/**
	 * Creates a template holding only a start node and an end node joined by a control edge.
	 *
	 * @param supervisorAgent the supervisor agent of the template
	 * @return the template, a {@link ChangeableTemplate} if so set
	 */
	Template createNullTemplate(QualifiedAgent supervisorAgent);

	/**
	 * @param id the node ID
	 * @param name the name
	 * @param description the description
	 * @param staffAssignmentRule the staff assignment rule
	 * @param executableBusinessProcess the activity, or {@code null}
	 * @param autoStart whether the node starts automatically
	 * @param iconID the icon ID
	 * @param groupName the group name
	 * @param groupExecutionContext the group execution context
	 * @param connectorMapping the connectors per access type and parameter name, may be {@code null}
	 * @param nodeParameters the system parameters per access type, may be {@code null}
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the node
	 */
	Node createNode(int id, String name, String description, String staffAssignmentRule,
		ExecutableBusinessProcess executableBusinessProcess, boolean autoStart, UUID iconID, String groupName,
		String groupExecutionContext, Map<AccessType, Map<String, Integer>> connectorMapping,
		Map<AccessType, Set<ProcessModelParameter>> nodeParameters, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * @param type the edge type
	 * @param edgeCode the edge code
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the edge
	 */
	Edge createEdge(EdgeType type, long edgeCode, Map<String, String> userAttributes);

	/**
	 * @param type the access type
	 * @param optional whether the access is optional
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the data edge
	 */
	DataEdge createDataEdge(AccessType type, boolean optional, Map<String, String> userAttributes);

	/**
	 * @param id the data element ID
	 * @param name the name
	 * @param dataType the data type
	 * @param description the description
	 * @param udtName the name of the user-defined type
	 * @param iconID the icon ID
	 * @param identifierID the identifier ID
	 * @param isPublic whether the element is public
	 * @param isVirtual whether the element is virtual
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the data element
	 */
	DataElement createDataElement(int id, String name, AdeptDataType dataType, String description, String udtName,
		UUID iconID, UUID identifierID, boolean isPublic, boolean isVirtual, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * @param name the name
	 * @param description the description
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the identifier ID
	 * @param isOptional whether the parameter is optional
	 * @param isVirtual whether the parameter is virtual
	 * @param isFailure whether a missing value fails the process
	 * @param defaultValue the default value
	 * @param configuration the configuration the parameter belongs to
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the parameter
	 */
	ProcessModelParameter createProcessModelParameter(String name, String description, AdeptDataType dataType,
		String udtName, UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
		ActivityConfiguration configuration, PluginDataContainer pluginDataContainer, Map<String, String> userAttributes);

	/**
	 * @param embeddedTemplate the template of the subprocess
	 * @param parentTemplateID the ID of the template that embeds it
	 * @param ownInternalID the internal ID of the subprocess, or {@code null} for a new one
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param executionControlProperties how the execution can be controlled
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the embedded subprocess
	 */
	EmbeddedProcess createEmbeddedProcess(Template embeddedTemplate, UUID parentTemplateID, UUID ownInternalID,
		Configuration configuration, Configuration testConfiguration, ExecutionControlProperties executionControlProperties,
		PluginDataContainer pluginDataContainer, Map<String, String> userAttributes);

	/**
	 * @param values the values by entry name
	 * @param fromInputParameter the input parameter names by entry name
	 * @param fromProcessConfiguration the process configuration entry names by entry name
	 * @param fixedForChildren the entries that later layers must not change
	 * @return the configuration of a parameter of a changeable template
	 */
	ChangeableActivityConfiguration createChangeableActivityConfiguration(Map<String, String> values,
		Map<String, String> fromInputParameter, Map<String, String> fromProcessConfiguration, Set<String> fixedForChildren);

	/**
	 * Creates a template from its parts, keeping the IDs of nodes and data elements.
	 *
	 * @param id the template ID
	 * @param name the name
	 * @param description the description
	 * @param configurationDescription the configuration description, may be {@code null}
	 * @param configuration the configuration, may be {@code null}
	 * @param testConfiguration the test configuration, may be {@code null}
	 * @param processType the process type
	 * @param supervisorAgent the supervisor agent
	 * @param version the version
	 * @param inputParameters the process input parameters
	 * @param outputParameters the process output parameters
	 * @param deltaLayer the changes against the base template, may be {@code null}
	 * @param nodes the nodes
	 * @param dataElements the data elements
	 * @param edges the edges with their end nodes
	 * @param dataEdges the data edges with their nodes, connectors and data elements
	 * @param structuralNodeData the block structure by node ID
	 * @param disabledNodeConnectors the disabled connectors by node ID
	 * @param startNodeID the start node ID
	 * @param endNodeID the end node ID
	 * @param instanceNameTemplate the pattern of the names of the instances, may be {@code null}
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the template, a {@link ChangeableTemplate} if so set
	 */
	Template createTemplate(UUID id, String name, String description, ConfigurationDescription configurationDescription,
		Configuration configuration, Configuration testConfiguration, String processType, QualifiedAgent supervisorAgent,
		String version, Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
		TemplateDeltaLayer deltaLayer, Collection<Node> nodes, Collection<DataElement> dataElements, Set<StructuredEdge> edges,
		Set<StructuredDataEdge> dataEdges, Map<Integer, StructuralNodeData> structuralNodeData,
		Map<Integer, List<Integer>> disabledNodeConnectors, int startNodeID, int endNodeID, String instanceNameTemplate,
		Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * @param edge the edge
	 * @param sourceNodeID the source node ID
	 * @param destinationNodeID the destination node ID
	 * @return the edge with its end nodes
	 */
	StructuredEdge createStructuredEdge(Edge edge, int sourceNodeID, int destinationNodeID);

	/**
	 * @param dataEdge the data edge
	 * @param nodeID the node ID
	 * @param connectorID the connector of the node
	 * @param dataElementID the data element ID
	 * @return the data edge with its node, connector and data element
	 */
	StructuredDataEdge createStructuredDataEdge(DataEdge dataEdge, int nodeID, int connectorID, int dataElementID);

	/**
	 * @param nodeID the node ID
	 * @param type the node type
	 * @param topologicalID the topological ID
	 * @param branchID the branch ID
	 * @param splitNodeID the split node ID, {@link Integer#MIN_VALUE} for none
	 * @param correspondingBlockNodeID the ID of the corresponding block node
	 * @return the block structure of the node
	 */
	StructuralNodeData createStructuralNodeData(int nodeID, NodeType type, int topologicalID, int branchID, int splitNodeID,
		int correspondingBlockNodeID);

	/**
	 * @param id the ID of the activity template the activity is made from
	 * @param ecName the name of the executable component
	 * @param operationName the name of the operation
	 * @param configurationName the name of the configuration set, or {@code null}
	 * @param name the name
	 * @param description the description
	 * @param implementationClass the implementation class
	 * @param classPath the class path entries per layer they come from, may be {@code null}
	 * @param classLoaderUsage how the class loader is shared
	 * @param systemComponentSignature the signature of a system component, or {@code null}
	 * @param guiContextID the GUI context ID
	 * @param executionControlProperties the execution control properties
	 * @param supportsViewOnly whether the activity can be shown without being executed
	 * @param supportsTestExecution whether the activity can be executed as a test
	 * @param iconID the icon ID
	 * @param origins the layer each locally overrideable attribute comes from
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param parameterChangePolicy the parameter change policy
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param pluginDataContainer the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the activity
	 */
	Activity createActivity(UUID id, String ecName, String operationName, String configurationName, String name,
		String description, String implementationClass, Map<ActivityModelEntityType, List<String>> classPath,
		ClassLoaderUsage classLoaderUsage, byte[] systemComponentSignature, String guiContextID,
		ExecutionControlProperties executionControlProperties, boolean supportsViewOnly, boolean supportsTestExecution,
		UUID iconID, Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins,
		ActivityConfiguration configuration, ActivityConfiguration testConfiguration, ParameterChangePolicy parameterChangePolicy,
		Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
		PluginDataContainer pluginDataContainer, Map<String, String> userAttributes);

	/**
	 * @param activity the activity that decides
	 * @param decisionParameter the output parameter holding the decision, may be {@code null}
	 * @param decisionStatements the statements by the edge code they choose
	 * @return the decision activity
	 */
	DecisionActivity createDecisionActivity(Activity activity, ProcessModelParameter decisionParameter,
		Map<Long, Collection<DecisionStatement>> decisionStatements);

	/**
	 * @param label the label shown for the choice
	 * @param statement the condition
	 * @param decisionID the ID of the statement
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the statement
	 */
	DecisionStatement createDecisionStatement(String label, String statement, long decisionID,
		Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * @param templateID the ID of the referenced template
	 * @param fork whether the subprocess runs on without the calling node waiting for it
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param executionControlProperties the execution control properties
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @param pluginDataContainer the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the referenced subprocess
	 */
	ReferencedProcess createReferencedProcess(UUID templateID, boolean fork, Configuration configuration,
		Configuration testConfiguration, ExecutionControlProperties executionControlProperties,
		Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
		PluginDataContainer pluginDataContainer, Map<String, String> userAttributes);

	/**
	 * @param lightWeightProcess the subprocess executed per index
	 * @param indexedInputParameters the input parameters that hold one value per index
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param executionControlProperties the execution control properties
	 * @param inputParameters all input parameters
	 * @param outputParameters the output parameters
	 * @param pluginDataContainer the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the subprocess of variable parallelism
	 */
	VariableParallelismEBP createVariableParallelismEBP(LightWeightProcess lightWeightProcess,
		Set<ProcessModelParameter> indexedInputParameters, Configuration configuration, Configuration testConfiguration,
		ExecutionControlProperties executionControlProperties, Set<ProcessModelParameter> inputParameters,
		Set<ProcessModelParameter> outputParameters, PluginDataContainer pluginDataContainer, Map<String, String> userAttributes);

	/**
	 * @param id the instance ID
	 * @param logID the ID of the instance's log
	 * @param name the name
	 * @param isModified whether the instance was changed against its template
	 * @param baseTemplateID the ID of the template the instance was created from
	 * @param template the template of the instance
	 * @param supervisorAgent the supervisor agent
	 * @param initiatorAgent the agent who started the instance
	 * @param ebpInstanceReference the execution of the node that runs the instance as subprocess, or
	 *          {@code null}
	 * @param creationTime when the instance was created, in milliseconds
	 * @param nodeStates the node states by node ID
	 * @param nodeIterations the iterations by node ID
	 * @param nodeExecutionModes the execution modes by node ID
	 * @param nodeLwpInstanceIDs the subprocess instance IDs by node ID and iteration
	 * @param activityAgents the agents who perform the activities, by node ID
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the instance
	 */
	Instance createInstanceLwpIts(UUID id, UUID logID, String name, boolean isModified, UUID baseTemplateID, Template template,
		QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, EBPInstanceReference ebpInstanceReference,
		long creationTime, Map<Integer, NodeState> nodeStates, Map<Integer, Integer> nodeIterations,
		Map<Integer, ExecutionMode> nodeExecutionModes, Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs,
		Map<Integer, QualifiedAgent> activityAgents, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * Creates a template status. Each flag is given for the template used at top level ({@code tl})
	 * and as subprocess ({@code sp}), each with an optional comment.
	 *
	 * @param templateID the template ID
	 * @param buildtimeState the build-time state
	 * @param subprocessUsage how the template may be used as subprocess
	 * @param topLevelUsage whether the template may be used at top level
	 * @param derivable whether templates may be derived from it
	 * @param derivableComment the comment
	 * @param tlOutdated whether the template is outdated at top level
	 * @param tlOutdatedComment the comment
	 * @param spOutdated whether the template is outdated as subprocess
	 * @param spOutdatedComment the comment
	 * @param tlInstantiable whether the template can be instantiated at top level
	 * @param tlInstantiableComment the comment
	 * @param spInstantiable whether the template can be instantiated as subprocess
	 * @param spInstantiableComment the comment
	 * @param tlInstancesMigratableTo whether top-level instances can be migrated to it
	 * @param tlInstancesMigratableComment the comment
	 * @param spInstancesMigratableTo whether subprocess instances can be migrated to it
	 * @param spInstancesMigratableComment the comment
	 * @param tlInstancesChangeable whether its top-level instances can be changed
	 * @param tlInstancesChangeableComment the comment
	 * @param spInstancesChangeable whether its subprocess instances can be changed
	 * @param spInstancesChangeableComment the comment
	 * @param starterRule the rule naming who may start instances
	 * @return the status
	 */
	TemplateStatus createTemplateStatus(UUID templateID, TemplateBuildtimeState buildtimeState, TemplateUsage subprocessUsage,
		boolean topLevelUsage, boolean derivable, String derivableComment, boolean tlOutdated, String tlOutdatedComment,
		boolean spOutdated, String spOutdatedComment, boolean tlInstantiable, String tlInstantiableComment,
		boolean spInstantiable, String spInstantiableComment, boolean tlInstancesMigratableTo,
		String tlInstancesMigratableComment, boolean spInstancesMigratableTo, String spInstancesMigratableComment,
		boolean tlInstancesChangeable, String tlInstancesChangeableComment, boolean spInstancesChangeable,
		String spInstancesChangeableComment, String starterRule);

	/**
	 * @param instanceID the instance ID
	 * @param migrationStatus the migration status
	 * @param migrationStatusDate when the migration status was set, -1 if unknown
	 * @param migrationStatusComment the comment
	 * @param executionStatus the execution status
	 * @param executionStatusDate when the execution status was set, 0 if unknown
	 * @param executionStatusComment the comment
	 * @return the status
	 */
	InstanceStatus createInstanceStatus(UUID instanceID, InstanceMigrationStatus migrationStatus, long migrationStatusDate,
		String migrationStatusComment, InstanceExecutionStatus executionStatus, long executionStatusDate,
		String executionStatusComment);

	/**
	 * @param type the kind of executable business process
	 * @param instanceID the ID of the process instance
	 * @param instanceLogID the ID of the instance's log, may be {@code null}
	 * @param baseTemplateID the ID of the instance's base template
	 * @param nodeID the node ID
	 * @param nodeIteration the iteration of the node
	 * @param executionManagerURIs the execution managers of the instance
	 * @return the reference
	 */
	EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceID, UUID instanceLogID, UUID baseTemplateID,
		int nodeID, int nodeIteration, URI[] executionManagerURIs);

	/**
	 * @param type the kind of executable business process
	 * @param instanceID the ID of the process instance
	 * @param instanceLogID the ID of the instance's log, may be {@code null}
	 * @param baseTemplateID the ID of the instance's base template
	 * @param nodeID the node ID
	 * @param nodeIteration the iteration of the node
	 * @param executionManagerURIs the execution managers of the instance
	 * @param runtimeManagerURIs the runtime managers executing the node, may be {@code null}
	 * @return the reference
	 */
	EBPInstanceReference createEBPInstanceReference(EBPType type, UUID instanceID, UUID instanceLogID, UUID baseTemplateID,
		int nodeID, int nodeIteration, URI[] executionManagerURIs, URI[] runtimeManagerURIs);

	/**
	 * Creates a template reference. The flags are given for the template used at top level
	 * ({@code tl}) and as subprocess ({@code sp}).
	 *
	 * @param templateID the template ID
	 * @param processType the process type
	 * @param version the version
	 * @param name the name
	 * @param description the description
	 * @param supervisorAgent the supervisor agent
	 * @param inputParameters the process input parameters
	 * @param outputParameters the process output parameters
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @param topLevelUsable whether the template may be used at top level
	 * @param usageAsSubprocess how the template may be used as subprocess
	 * @param buildtimeState the build-time state
	 * @param derivable whether templates may be derived from it
	 * @param spOutdated whether it is outdated as subprocess
	 * @param tlOutdated whether it is outdated at top level
	 * @param spInstantiable whether it can be instantiated as subprocess
	 * @param tlInstantiable whether it can be instantiated at top level
	 * @param spMigratable whether subprocess instances can be migrated to it
	 * @param tlMigratable whether top-level instances can be migrated to it
	 * @param spChangeable whether its subprocess instances can be changed
	 * @param tlChangeable whether its top-level instances can be changed
	 * @return the reference
	 */
	TemplateReference createTemplateReference(UUID templateID, String processType, String version, String name,
		String description, QualifiedAgent supervisorAgent, Set<ProcessModelParameter> inputParameters,
		Set<ProcessModelParameter> outputParameters, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, Map<String, String> userAttributes, boolean topLevelUsable,
		TemplateUsage usageAsSubprocess, TemplateBuildtimeState buildtimeState, boolean derivable, boolean spOutdated,
		boolean tlOutdated, boolean spInstantiable, boolean tlInstantiable, boolean spMigratable, boolean tlMigratable,
		boolean spChangeable, boolean tlChangeable);

	/**
	 * @param instanceID the instance ID
	 * @param instanceLogID the ID of the instance's log
	 * @param name the name
	 * @param isModified whether the instance was changed against its template
	 * @param template the reference to the instance's template
	 * @param supervisorAgent the supervisor agent
	 * @param initiatorAgent the agent who started the instance
	 * @param creationTime when the instance was created, in milliseconds
	 * @param parentInstanceID the instance that runs it as subprocess, or {@code null}
	 * @param executionStatus the execution status
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the reference
	 */
	InstanceReference createInstanceReference(UUID instanceID, UUID instanceLogID, String name, boolean isModified,
		TemplateReference template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, long creationTime,
		UUID parentInstanceID, InstanceExecutionStatus executionStatus, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);
}
