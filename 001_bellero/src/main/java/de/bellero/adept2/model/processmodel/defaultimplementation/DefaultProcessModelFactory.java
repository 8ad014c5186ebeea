/*
 * Builds the in-memory process model: each create method passes its arguments to a matching
 * default class and returns that object. The createChangeable flag decides, in createNullTemplate
 * and createTemplate alone, whether a template is built as DefaultChangeableTemplate or
 * DefaultTemplate, so callers set it before creating templates. createTemplate fills the
 * template's node, structure and data element maps directly, copying any node or data element of
 * another implementation, and only then adds edges, data edges, disabled connectors and
 * parameters. createNullTemplate builds the smallest template: a start node joined to an end node
 * by one control edge. Instances are built as DefaultProcessInstance.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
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
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateDeltaLayer;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The factory of the in-memory process model.
 */
public class DefaultProcessModelFactory
extends DefaultCommonModelFactory
implements ProcessModelFactory {

	/**
	 * Starts as false, so plain DefaultTemplate objects are built until the setter is called;
	 * volatile makes a value set on one thread visible to a template creation that a later call on
	 * another thread performs.
	 */
	private volatile boolean createChangeable;

	@Override
	public void setCreateChangeable(final boolean createChangeable) {
		// Only templates created after this call follow the new value; templates already built
		// keep their class.
		this.createChangeable = createChangeable;
	}

	@Override
	public Template createNullTemplate(final QualifiedAgent supervisorAgent) {
		// The template gets a random ID, empty name and description, and null plug-in and
		// attribute maps.
		final DefaultTemplate template = this.createChangeable
			? new DefaultChangeableTemplate(UUID.randomUUID(), "", "", supervisorAgent, null, null, null)
			: new DefaultTemplate(UUID.randomUUID(), "", "", supervisorAgent, null, null, null);
		// The node is created with Integer.MIN_VALUE as ID, and the code uses the ID of the node
		// that addNode returns for every later step, never the value passed here.
		final Node start = template.addNode(createNode(Integer.MIN_VALUE, "Start", "", "", null, false, null, "", null, null,
			null, null, null, null));
		final Node end = template.addNode(createNode(Integer.MIN_VALUE, "End", "", "", null, false, null, "", null, null, null,
			null, null, null));
		// Start and end IDs are written to the template's fields directly, before the node types,
		// edge and block pairing that refer to them are set.
		template.startNodeID = start.getID();
		template.endNodeID = end.getID();
		template.setNodeType(start.getID(), NodeType.NT_STARTFLOW);
		template.setNodeType(end.getID(), NodeType.NT_ENDFLOW);
		// The single control edge from start to end gets Integer.MIN_VALUE as edge code and no
		// user attributes.
		template.addEdge(start.getID(), end.getID(), createEdge(EdgeType.ET_CONTROL, Integer.MIN_VALUE, null));
		// The start node is given the end node as its corresponding block node, so the two form
		// one block.
		template.setCorrespondingBlockNode(start.getID(), end.getID());
		// Each node is passed its own ID as the second argument, with false and 0 for the rest.
		template.setBranchID(start.getID(), start.getID(), false, 0);
		template.setBranchID(end.getID(), end.getID(), false, 0);
		return template;
	}

	@Override
	public Node createNode(final int id, final String name, final String description, final String staffAssignmentRule,
		final ExecutableBusinessProcess executableBusinessProcess, final boolean autoStart, final UUID iconID,
		final String groupName, final String groupExecutionContext, final Map<AccessType, Map<String, Integer>> connectorMapping,
		final Map<AccessType, Set<ProcessModelParameter>> nodeParameters, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		// A null connectorMapping or nodeParameters leaves the node with an empty entry for each
		// access type; parameters under an access type outside AccessType.systemRelatedValues()
		// are dropped by the DefaultNode constructor.
		return new DefaultNode(id, name, description, staffAssignmentRule, executableBusinessProcess, autoStart, iconID, groupName,
			groupExecutionContext, connectorMapping, nodeParameters, supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public Edge createEdge(final EdgeType type, final long edgeCode, final Map<String, String> userAttributes) {
		// The edge code and user attributes are handed to DefaultEdge as given.
		return new DefaultEdge(type, edgeCode, userAttributes);
	}

	@Override
	public DataEdge createDataEdge(final AccessType type, final boolean optional, final Map<String, String> userAttributes) {
		// The access type decides the data edge's direction; optional marks it as not required.
		return new DefaultDataEdge(type, optional, userAttributes);
	}

	@Override
	public DataElement createDataElement(final int id, final String name, final AdeptDataType dataType, final String description,
		final String udtName, final UUID iconID, final UUID identifierID, final boolean isPublic, final boolean isVirtual,
		final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginDatas,
		final Map<String, String> userAttributes) {
		// All arguments go to DefaultDataElement unchanged.
		return new DefaultDataElement(id, name, dataType, description, udtName, iconID, identifierID, isPublic, isVirtual,
			supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public ProcessModelParameter createProcessModelParameter(final String name, final String description,
		final AdeptDataType dataType, final String udtName, final UUID identifierID, final boolean isOptional,
		final boolean isVirtual, final boolean isFailure, final String defaultValue, final ActivityConfiguration configuration,
		final PluginDataContainer pluginDataContainer, final Map<String, String> userAttributes) {
		// All arguments go to DefaultProcessModelParameter unchanged, the default value as text.
		return new DefaultProcessModelParameter(name, description, dataType, udtName, identifierID, isOptional, isVirtual,
			isFailure, defaultValue, configuration, pluginDataContainer, userAttributes);
	}

	@Override
	public EmbeddedProcess createEmbeddedProcess(final Template embeddedTemplate, final UUID parentTemplateID,
		final UUID ownInternalID, final Configuration configuration, final Configuration testConfiguration,
		final ExecutionControlProperties executionControlProperties, final PluginDataContainer pluginDataContainer,
		final Map<String, String> userAttributes) {
		// The embedded template and both configurations are handed over as they are.
		return new DefaultEmbeddedProcess(embeddedTemplate, parentTemplateID, ownInternalID, configuration, testConfiguration,
			executionControlProperties, pluginDataContainer, userAttributes);
	}

	@Override
	public ChangeableActivityConfiguration createChangeableActivityConfiguration(final Map<String, String> values,
		final Map<String, String> fromInputParameter, final Map<String, String> fromProcessConfiguration,
		final Set<String> fixedForChildren) {
		// The configuration is built with null as its first argument and the four maps and set as
		// given.
		return new DefaultActivityConfiguration(null, values, fromInputParameter, fromProcessConfiguration, fixedForChildren);
	}

	@Override
	public Template createTemplate(final UUID id, final String name, final String description,
		final ConfigurationDescription configurationDescription, final Configuration configuration,
		final Configuration testConfiguration, final String processType, final QualifiedAgent supervisorAgent,
		final String version, final Set<ProcessModelParameter> inputParameters, final Set<ProcessModelParameter> outputParameters,
		final TemplateDeltaLayer deltaLayer, final Collection<Node> nodes, final Collection<DataElement> dataElements,
		final Set<StructuredEdge> edges, final Set<StructuredDataEdge> dataEdges,
		final Map<Integer, StructuralNodeData> structuralNodeData, final Map<Integer, List<Integer>> disabledNodeConnectors,
		final int startNodeID, final int endNodeID, final String instanceNameTemplate,
		final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginDatas,
		final Map<String, String> userAttributes) {
		// The same flag test as in createNullTemplate; here the plug-in data and attributes come
		// from the caller.
		final DefaultTemplate template = this.createChangeable
			? new DefaultChangeableTemplate(id, name, description, supervisorAgent, supportedPlugins, pluginDatas, userAttributes)
			: new DefaultTemplate(id, name, description, supervisorAgent, supportedPlugins, pluginDatas, userAttributes);
		// These fields are set directly rather than through setters, before any node or edge is
		// added.
		template.processType = processType;
		template.version = version;
		template.configurationDescription = configurationDescription;
		template.configuration = configuration;
		template.testConfiguration = testConfiguration;
		template.instanceNameTemplate = instanceNameTemplate;
		// nodes, dataElements, edges, dataEdges, structuralNodeData and disabledNodeConnectors
		// must not be null, since each is iterated or read without a check.
		for (final Node node : nodes) {
			final int nodeID = node.getID();
			// A DefaultNode is stored as the same object; any other Node is copied into a new
			// DefaultNode under the same ID, which also copies its connector mappings and system
			// parameters.
			template.nodes.put(nodeID, node instanceof DefaultNode ? (DefaultNode) node : new DefaultNode(nodeID, node));
			// A node without an entry in structuralNodeData gets type NT_NORMAL and
			// Integer.MIN_VALUE for its topological ID, branch ID, split node ID and corresponding
			// block node ID.
			final StructuralNodeData s = structuralNodeData.get(nodeID);
			template.structure.put(nodeID, s == null
				? new DefaultTemplate.NodeStructure(NodeType.NT_NORMAL, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
					Integer.MIN_VALUE)
				: new DefaultTemplate.NodeStructure(s.getType(), s.getTopologicalID(), s.getBranchID(), s.getSplitNodeID(),
					s.getCorrespondingBlockNodeID()));
		}
		for (final DataElement dataElement : dataElements) {
			// As with nodes, a DefaultDataElement is kept as it is and any other DataElement is
			// copied under its own ID.
			template.dataElements.put(dataElement.getID(), dataElement instanceof DefaultDataElement
				? (DefaultDataElement) dataElement : new DefaultDataElement(dataElement.getID(), dataElement));
		}
		// Edges are added only after every node and data element is in the template, so each
		// source, destination, node and data element ID named by an edge already has an entry.
		for (final StructuredEdge edge : edges) {
			template.addEdge(edge.getSourceNodeID(), edge.getDestinationNodeID(), edge.getEdge());
		}
		for (final StructuredDataEdge dataEdge : dataEdges) {
			// Each data edge links a node's connector to a data element by their IDs.
			template.addDataEdge(dataEdge.getNodeID(), dataEdge.getConnectorID(), dataEdge.getDataElementID(),
				dataEdge.getDataEdge());
		}
		// The map is keyed by node ID; each connector ID in its list is added as a separate
		// disabled connector of that node.
		for (final Map.Entry<Integer, List<Integer>> entry : disabledNodeConnectors.entrySet()) {
			for (final Integer connector : entry.getValue()) {
				template.addDisabledConnector(entry.getKey(), connector);
			}
		}
		// Input and output parameters are set after the graph is complete.
		template.setInputParameters(inputParameters);
		template.setOutputParameters(outputParameters);
		// The start and end IDs are taken from the arguments as given; nothing here checks that
		// nodes with these IDs were passed.
		template.startNodeID = startNodeID;
		template.endNodeID = endNodeID;
		// the stored topological IDs stand until the control flow is changed
		template.topologyChanged = false;
		// The template has topologyChanged set to false after all edges were added, so nothing the
		// edge additions did to that flag survives into the returned template.
		return template;
	}

	@Override
	public StructuredEdge createStructuredEdge(final Edge edge, final int sourceNodeID, final int destinationNodeID) {
		// The edge is paired with the IDs of the nodes it leaves and enters.
		return new DefaultStructuredEdge(edge, sourceNodeID, destinationNodeID);
	}

	@Override
	public StructuredDataEdge createStructuredDataEdge(final DataEdge dataEdge, final int nodeID, final int connectorID,
		final int dataElementID) {
		// The data edge is paired with the node, its connector and the data element it links.
		return new DefaultStructuredDataEdge(dataEdge, nodeID, connectorID, dataElementID);
	}

	@Override
	public StructuralNodeData createStructuralNodeData(final int nodeID, final NodeType type, final int topologicalID,
		final int branchID, final int splitNodeID, final int correspondingBlockNodeID) {
		// The structural values are stored per node as given; createTemplate later reads them back
		// by node ID.
		return new DefaultStructuralNodeData(nodeID, type, topologicalID, branchID, splitNodeID, correspondingBlockNodeID);
	}

	@Override
	public Activity createActivity(final UUID id, final String ecName, final String operationName,
		final String configurationName, final String name, final String description, final String implementationClass,
		final Map<ActivityModelEntityType, List<String>> classPath, final ClassLoaderUsage classLoaderUsage,
		final byte[] systemComponentSignature, final String guiContextID,
		final ExecutionControlProperties executionControlProperties, final boolean supportsViewOnly,
		final boolean supportsTestExecution, final UUID iconID,
		final Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins,
		final ActivityConfiguration configuration, final ActivityConfiguration testConfiguration,
		final ParameterChangePolicy parameterChangePolicy, final Set<ProcessModelParameter> inputParameters,
		final Set<ProcessModelParameter> outputParameters, final PluginDataContainer pluginDataContainer,
		final Map<String, String> userAttributes) {
		// Parameters, configurations, execution control properties and plug-in data go through the
		// constructor; all other values are assigned to the activity's fields directly below.
		final DefaultActivity activity = new DefaultActivity(inputParameters, outputParameters, configuration, testConfiguration,
			executionControlProperties, pluginDataContainer, userAttributes);
		activity.id = id;
		activity.ecName = ecName;
		activity.operationName = operationName;
		activity.configurationName = configurationName;
		activity.name = name;
		activity.description = description;
		activity.implementationClass = implementationClass;
		// A null class path leaves the activity's class path map as the constructor created it;
		// otherwise the given entries are added to it.
		if (classPath != null) {
			activity.classPath.putAll(classPath);
		}
		activity.classLoaderUsage = classLoaderUsage;
		activity.systemComponent = systemComponentSignature;
		activity.guiContextID = guiContextID;
		activity.supportsViewOnly = supportsViewOnly;
		activity.supportsTestExecution = supportsTestExecution;
		activity.iconID = iconID;
		// A null origins map adds nothing, and an entry whose value is null is skipped, so the
		// activity's origins never hold a null type.
		if (origins != null) {
			for (final Map.Entry<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origin : origins.entrySet()) {
				if (origin.getValue() != null) {
					activity.origins.put(origin.getKey(), origin.getValue());
				}
			}
		}
		activity.parameterChangePolicy = parameterChangePolicy;
		return activity;
	}

	@Override
	public DecisionActivity createDecisionActivity(final Activity activity, final ProcessModelParameter decisionParameter,
		final Map<Long, Collection<DecisionStatement>> decisionStatements) {
		// The activity is cast to DefaultActivity, so passing any other Activity implementation
		// ends in a ClassCastException.
		return new DefaultDecisionActivity((DefaultActivity) activity, decisionParameter, decisionStatements);
	}

	@Override
	public DecisionStatement createDecisionStatement(final String label, final String statement, final long decisionID,
		final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginDatas,
		final Map<String, String> userAttributes) {
		// The decision ID and statement text are stored together with the label and plug-in data.
		return new DefaultDecisionStatement(label, statement, decisionID, supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public ReferencedProcess createReferencedProcess(final UUID templateID, final boolean fork, final Configuration configuration,
		final Configuration testConfiguration, final ExecutionControlProperties executionControlProperties,
		final Set<ProcessModelParameter> inputParameters, final Set<ProcessModelParameter> outputParameters,
		final PluginDataContainer pluginDataContainer, final Map<String, String> userAttributes) {
		// fork and templateID are stored with the parameters and configurations as given.
		return new DefaultReferencedProcess(templateID, fork, configuration, testConfiguration, executionControlProperties,
			inputParameters, outputParameters, pluginDataContainer, userAttributes);
	}

	@Override
	public VariableParallelismEBP createVariableParallelismEBP(final LightWeightProcess lightWeightProcess,
		final Set<ProcessModelParameter> indexedInputParameters, final Configuration configuration,
		final Configuration testConfiguration, final ExecutionControlProperties executionControlProperties,
		final Set<ProcessModelParameter> inputParameters, final Set<ProcessModelParameter> outputParameters,
		final PluginDataContainer pluginDataContainer, final Map<String, String> userAttributes) {
		// The lightweight process and its indexed input parameters are stored alongside the usual
		// EBP values.
		return new DefaultVariableParallelismEBP(lightWeightProcess, indexedInputParameters, configuration, testConfiguration,
			executionControlProperties, inputParameters, outputParameters, pluginDataContainer, userAttributes);
	}

	@Override
	public Instance createInstanceLwpIts(final UUID id, final UUID logID, final String name, final boolean isModified,
		final UUID baseTemplateID, final Template template, final QualifiedAgent supervisorAgent,
		final QualifiedAgent initiatorAgent, final EBPInstanceReference ebpInstanceReference, final long creationTime,
		final Map<Integer, NodeState> nodeStates, final Map<Integer, Integer> nodeIterations,
		final Map<Integer, ExecutionMode> nodeExecutionModes, final Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs,
		final Map<Integer, QualifiedAgent> activityAgents, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		// Null maps for node states, iterations, execution modes, subprocess instance IDs or
		// agents leave the matching maps empty; getNodeIteration then gives 0 and the other
		// lookups null or an empty map.
		return new DefaultProcessInstance(id, logID, name, isModified, baseTemplateID, template, supervisorAgent,
			initiatorAgent, ebpInstanceReference, creationTime, nodeStates, nodeIterations, nodeExecutionModes,
			nodeLwpInstanceIDs, activityAgents, supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public TemplateStatus createTemplateStatus(final UUID templateID, final TemplateBuildtimeState buildtimeState,
		final TemplateUsage subprocessUsage, final boolean topLevelUsage, final boolean derivable,
		final String derivableComment, final boolean tlOutdated, final String tlOutdatedComment, final boolean spOutdated,
		final String spOutdatedComment, final boolean tlInstantiable, final String tlInstantiableComment,
		final boolean spInstantiable, final String spInstantiableComment, final boolean tlInstancesMigratableTo,
		final String tlInstancesMigratableComment, final boolean spInstancesMigratableTo,
		final String spInstancesMigratableComment, final boolean tlInstancesChangeable,
		final String tlInstancesChangeableComment, final boolean spInstancesChangeable,
		final String spInstancesChangeableComment, final String starterRule) {
		// Every flag is stored next to its comment, in the order of the parameters.
		return new DefaultTemplateStatus(templateID, buildtimeState, subprocessUsage, topLevelUsage, derivable, derivableComment,
			tlOutdated, tlOutdatedComment, spOutdated, spOutdatedComment, tlInstantiable, tlInstantiableComment, spInstantiable,
			spInstantiableComment, tlInstancesMigratableTo, tlInstancesMigratableComment, spInstancesMigratableTo,
			spInstancesMigratableComment, tlInstancesChangeable, tlInstancesChangeableComment, spInstancesChangeable,
			spInstancesChangeableComment, starterRule);
	}

	@Override
	public InstanceStatus createInstanceStatus(final UUID instanceID, final InstanceMigrationStatus migrationStatus,
		final long migrationStatusDate, final String migrationStatusComment, final InstanceExecutionStatus executionStatus,
		final long executionStatusDate, final String executionStatusComment) {
		// DefaultInstanceStatus is a record, so two statuses with equal components are equal.
		return new DefaultInstanceStatus(instanceID, migrationStatus, migrationStatusDate, migrationStatusComment,
			executionStatus, executionStatusDate, executionStatusComment);
	}

	@Override
	public EBPInstanceReference createEBPInstanceReference(final EBPType type, final UUID instanceID, final UUID instanceLogID,
		final UUID baseTemplateID, final int nodeID, final int nodeIteration, final URI[] executionManagerURIs) {
		// This overload forwards to the full one with null as the runtime manager URIs.
		return createEBPInstanceReference(type, instanceID, instanceLogID, baseTemplateID, nodeID, nodeIteration,
			executionManagerURIs, null);
	}

	@Override
	public EBPInstanceReference createEBPInstanceReference(final EBPType type, final UUID instanceID, final UUID instanceLogID,
		final UUID baseTemplateID, final int nodeID, final int nodeIteration, final URI[] executionManagerURIs,
		final URI[] runtimeManagerURIs) {
		// Both URI arrays are passed to DefaultEBPInstanceReference as they are;
		// runtimeManagerURIs may be null when the shorter overload was used.
		return new DefaultEBPInstanceReference(type, instanceID, instanceLogID, baseTemplateID, nodeID, nodeIteration,
			executionManagerURIs, runtimeManagerURIs);
	}

	@Override
	public TemplateReference createTemplateReference(final UUID templateID, final String processType, final String version,
		final String name, final String description, final QualifiedAgent supervisorAgent,
		final Set<ProcessModelParameter> inputParameters, final Set<ProcessModelParameter> outputParameters,
		final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginDatas,
		final Map<String, String> userAttributes, final boolean topLevelUsable, final TemplateUsage usageAsSubprocess,
		final TemplateBuildtimeState buildtimeState, final boolean derivable, final boolean spOutdated,
		final boolean tlOutdated, final boolean spInstantiable, final boolean tlInstantiable, final boolean spMigratable,
		final boolean tlMigratable, final boolean spChangeable, final boolean tlChangeable) {
		// All reference values, including the usability and outdated flags for top-level and
		// subprocess use, are passed in parameter order.
		return new DefaultTemplateReference(templateID, processType, version, name, description, supervisorAgent,
			inputParameters, outputParameters, supportedPlugins, pluginDatas, userAttributes, topLevelUsable, usageAsSubprocess,
			buildtimeState, derivable, spOutdated, tlOutdated, spInstantiable, tlInstantiable, spMigratable, tlMigratable,
			spChangeable, tlChangeable);
	}

	@Override
	public InstanceReference createInstanceReference(final UUID instanceID, final UUID instanceLogID, final String name,
		final boolean isModified, final TemplateReference template, final QualifiedAgent supervisorAgent,
		final QualifiedAgent initiatorAgent, final long creationTime, final UUID parentInstanceID,
		final InstanceExecutionStatus executionStatus, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		// DefaultInstanceReference is a record, so equality and hash code come from all thirteen
		// components, the plug-in and attribute maps included.
		return new DefaultInstanceReference(instanceID, instanceLogID, name, isModified, template, supervisorAgent,
			initiatorAgent, creationTime, parentInstanceID, executionStatus, supportedPlugins, pluginDatas, userAttributes);
	}
}
