package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The in-memory process instance. It keeps its own copy of the template, which its change primitives
 * change, so that changes of the instance leave the template alone; the process parameters of the
 * instance are those of this copy. Beside it, the instance holds the state of each node (nodes without
 * a state are not activated), its name and supervisor agent, and its own user attributes and plug-in
 * data, which the attribute primitives change when they are given the instance itself.
 */
public class DefaultInstance
extends AbstractModelElement
implements ChangeableInstance {

	private static final long serialVersionUID = 1L;

	private final UUID id;

	private String name;

	private QualifiedAgent supervisorAgent;

	private final DefaultTemplate template;

	private final Map<Integer, NodeState> nodeStates = new HashMap<>();

	/**
	 * Creates an instance of a template.
	 *
	 * @param id the instance ID
	 * @param name the name
	 * @param supervisorAgent the supervisor agent
	 * @param template the template (of this model), of which the instance keeps a copy
	 * @param nodeStates the states of the nodes, may be {@code null}
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultInstance(final UUID id, final String name, final QualifiedAgent supervisorAgent, final Template template,
		final Map<Integer, NodeState> nodeStates, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		super(supportedPlugins, pluginDatas, userAttributes);
		this.id = id;
		this.name = name;
		this.supervisorAgent = supervisorAgent;
		this.template = template == null ? null : new DefaultTemplate((DefaultTemplate) template);
		if (nodeStates != null) {
			this.nodeStates.putAll(nodeStates);
		}
	}

	/**
	 * Creates a copy of an instance that can be changed on its own.
	 *
	 * @param source the instance to copy
	 */
	public DefaultInstance(final DefaultInstance source) {
		this(source.id, source.name, source.supervisorAgent, source.template, source.nodeStates, source.getSupportedPlugins(),
			source.getPluginDatas(), source.getUserAttributes());
	}

	@Override
	public UUID getID() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/** @return {@code null}: the instance as it is kept for changing has no log */
	@Override
	public UUID getLogID() {
		return null;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	/** @return the supervisor agent */
	public QualifiedAgent getSupervisorAgent() {
		return this.supervisorAgent;
	}

	@Override
	public void setSupervisorAgent(final QualifiedAgent supervisorAgent) {
		this.supervisorAgent = supervisorAgent;
	}

	@Override
	public Template getTemplate() {
		return this.template;
	}

	@Override
	public NodeState getNodeState(final int nodeID) {
		return this.nodeStates.getOrDefault(nodeID, NodeState.NS_NOT_ACTIVATED);
	}

	@Override
	public void setNodeState(final int nodeID, final NodeState state) {
		this.nodeStates.put(nodeID, state);
	}

	@Override
	public void setInputParameters(final Set<ProcessModelParameter> inputParameters) {
		this.template.setInputParameters(inputParameters);
	}

	@Override
	public void setOutputParameters(final Set<ProcessModelParameter> outputParameters) {
		this.template.setOutputParameters(outputParameters);
	}

	//// change primitives, on the copy of the template

	@Override
	public Node addNode(final Node node) {
		return this.template.addNode(node);
	}

	@Override
	public void removeNode(final int nodeID) {
		this.template.removeNode(nodeID);
		this.nodeStates.remove(nodeID);
	}

	@Override
	public void setNodeType(final int nodeID, final NodeType type) {
		this.template.setNodeType(nodeID, type);
	}

	@Override
	public void addEdge(final int sourceNodeID, final int destinationNodeID, final Edge edge) {
		this.template.addEdge(sourceNodeID, destinationNodeID, edge);
	}

	@Override
	public void removeEdge(final int sourceNodeID, final int destinationNodeID, final EdgeType type) {
		this.template.removeEdge(sourceNodeID, destinationNodeID, type);
	}

	@Override
	public void setSplitNodeID(final int fromNodeID, final int toNodeID, final int splitNodeID) {
		this.template.setSplitNodeID(fromNodeID, toNodeID, splitNodeID);
	}

	@Override
	public void setBranchID(final int fromNodeID, final int toNodeID, final boolean newID, final int branchID) {
		this.template.setBranchID(fromNodeID, toNodeID, newID, branchID);
	}

	@Override
	public void setCorrespondingBlockNode(final int splitNodeID, final int joinNodeID) {
		this.template.setCorrespondingBlockNode(splitNodeID, joinNodeID);
	}

	@Override
	public void addDataEdge(final int nodeID, final int dataElementID, final DataEdge dataEdge) {
		this.template.addDataEdge(nodeID, dataElementID, dataEdge);
	}

	@Override
	public void addDataEdge(final int nodeID, final int connectorID, final int dataElementID, final DataEdge dataEdge) {
		this.template.addDataEdge(nodeID, connectorID, dataElementID, dataEdge);
	}

	@Override
	public void removeDataEdge(final int nodeID, final int dataElementID, final AccessType type) {
		this.template.removeDataEdge(nodeID, dataElementID, type);
	}

	@Override
	public void updateDataEdge(final int nodeID, final int dataElementID, final AccessType type, final DataEdge values,
		final DataEdgeProperty... properties) {
		this.template.updateDataEdge(nodeID, dataElementID, type, values, properties);
	}

	@Override
	public void reMapDataElement(final int dataElementID, final int nodeID, final AccessType type, final String parameterName) {
		this.template.reMapDataElement(dataElementID, nodeID, type, parameterName);
	}

	@Override
	public void addDisabledConnector(final int nodeID, final int connectorID) {
		this.template.addDisabledConnector(nodeID, connectorID);
	}

	@Override
	public void removeDisabledConnector(final int nodeID, final int connectorID) {
		this.template.removeDisabledConnector(nodeID, connectorID);
	}

	@Override
	public DataElement addDataElement(final DataElement dataElement) {
		return this.template.addDataElement(dataElement);
	}

	@Override
	public void removeDataElement(final int dataElementID) {
		this.template.removeDataElement(dataElementID);
	}

	@Override
	public void updateDataElement(final DataElement values, final DataElementProperty... properties) {
		this.template.updateDataElement(values, properties);
	}

	@Override
	public void updateNode(final Node values, final NodeProperty... properties) {
		this.template.updateNode(values, properties);
	}

	/**
	 * @param container an element of the instance's template, the template, or the instance itself
	 * @param attributeName the attribute name
	 * @param value the new value
	 */
	@Override
	public void updateUserAttribute(final UserAttributeContainer container, final String attributeName, final String value) {
		this.template.updateUserAttribute(container, attributeName, value);
	}

	@Override
	public void removeUserAttribute(final UserAttributeContainer container, final String attributeName) {
		this.template.removeUserAttribute(container, attributeName);
	}

	@Override
	public void updatePluginDataContainer(final PluginDataContainer container, final String extensionPointID,
		final String pluginDataID, final PluginData pluginData) {
		this.template.updatePluginDataContainer(container, extensionPointID, pluginDataID, pluginData);
	}
}
