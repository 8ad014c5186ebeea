package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.systemdata.SystemDataConsumer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;

import java.util.Set;
import java.util.UUID;

/**
 * A block-structured process template: nodes joined by control, sync and loop edges, with the block
 * structure of each node (type, branch, split node, corresponding block node, topological ID), the
 * data elements and the data edges between nodes and data elements.
 * <p>
 * Every node lies in a branch of a split node; the nodes of the top level lie in the branch of the
 * start node, whose corresponding block node is the end node. Start and end node have no split node
 * ({@link Integer#MIN_VALUE}). Lookups of absent elements return {@code null}.
 */
public interface Template
extends LocalisedString, UserAttributeContainer, PluginDataContainer {

	/** @return the ID of the template */
	UUID getID();

	/** @return the name of the template */
	String getName();

	/** @return the description of the template */
	String getDescription();

	/** @return the supervisor agent of the template */
	QualifiedAgent getSupervisorAgent();

	/** @return the template of the names of the instances, or {@code null} */
	@SystemDataConsumer
	String getInstanceNameTemplate();

	/** @return the process type, which the versions of one process share */
	String getProcessType();

	/** @return the version of the template within its process type */
	String getVersion();

	/**
	 * @param nodeID a node ID
	 * @return the node, or {@code null} if the template has no node with this ID
	 */
	Node getNode(int nodeID);

	/** @return all nodes */
	Set<Node> getNodes();

	/** @return the start node */
	Node getStartNode();

	/** @return the end node */
	Node getEndNode();

	/**
	 * @param nodeID a node ID
	 * @return the type of the node
	 */
	NodeType getNodeType(int nodeID);

	/**
	 * @param nodeID a node ID
	 * @return the ID of the branch the node lies in; branch IDs are unique in the template
	 */
	int getNodeBranchID(int nodeID);

	/**
	 * @param nodeID a node ID
	 * @return the ID of the split node of the branch the node lies in, {@link Integer#MIN_VALUE} for
	 *         start and end node
	 */
	int getNodeSplitNodeID(int nodeID);

	/**
	 * @param nodeID the ID of a split or join node
	 * @return the ID of its join or split node, {@link Integer#MIN_VALUE} for other nodes
	 */
	int getNodeCorrespondingBlockNodeID(int nodeID);

	/**
	 * @param nodeID a node ID
	 * @return the position of the node in a topological order of the control edges, in which the
	 *         nodes of each block are contiguous; the start node has 0
	 */
	int getNodeTopologicalID(int nodeID);

	/**
	 * @param sourceNodeID the source node ID
	 * @param destinationNodeID the destination node ID
	 * @param type the edge type
	 * @return the edge, or {@code null}
	 */
	Edge getEdge(int sourceNodeID, int destinationNodeID, EdgeType type);

	/**
	 * @param type an edge type
	 * @return all edges of this type with their end nodes
	 */
	Set<StructuredEdge> getEdgeStructure(EdgeType type);

	/** @return all edges with their end nodes */
	Set<StructuredEdge> getEdgeStructure();

	/**
	 * @param nodeID a node ID
	 * @param types edge types; none means every type
	 * @return the IDs of the direct predecessors over edges of these types
	 */
	int[] getPredByEdgeType(int nodeID, EdgeType... types);

	/**
	 * @param nodeID a node ID
	 * @param types edge types; none means every type
	 * @return the IDs of the direct successors over edges of these types
	 */
	int[] getSuccByEdgeType(int nodeID, EdgeType... types);

	/**
	 * Tells whether node {@code predID} comes before node {@code nodeID}: whether a path of edges of
	 * the given types leads from {@code predID} to {@code nodeID}.
	 *
	 * @param nodeID the later node
	 * @param predID the earlier node
	 * @param types the edge types of the path
	 * @return whether {@code predID} is a transitive predecessor of {@code nodeID}
	 */
	boolean isTransPredOf(int nodeID, int predID, EdgeType... types);

	/**
	 * @param nodes nodes of the template
	 * @return the first and the last node ID of the smallest sequence of one branch that holds all
	 *         the nodes (whole blocks included)
	 */
	int[] getMinBlock(Set<Node> nodes);

	/**
	 * @param dataElementID a data element ID
	 * @return the data element, or {@code null}
	 */
	DataElement getDataElement(int dataElementID);

	/**
	 * @param nodeID a node ID
	 * @param connectorID a connector of the node
	 * @return the data element connected there, or {@code null}
	 */
	DataElement getDataElement(int nodeID, int connectorID);

	/** @return all data elements */
	Set<DataElement> getDataElements();

	/**
	 * @param nodeID a node ID
	 * @param type an access type
	 * @return the IDs of the data elements the node accesses with this type
	 */
	int[] getDataElementsForNode(int nodeID, AccessType type);

	/**
	 * @param dataElementID a data element ID
	 * @param type an access type
	 * @return the IDs of the nodes that access the data element with this type
	 */
	int[] getNodesForDataElement(int dataElementID, AccessType type);

	/**
	 * @param nodeID a node ID
	 * @param dataElementID a data element ID
	 * @param type an access type
	 * @return the data edge, or {@code null}
	 */
	DataEdge getDataEdge(int nodeID, int dataElementID, AccessType type);

	/**
	 * @param nodeID a node ID
	 * @param dataElementID a data element ID
	 * @param type an access type
	 * @return the connector of the data edge, {@link Integer#MIN_VALUE} if there is none
	 */
	int getConnector(int nodeID, int dataElementID, AccessType type);

	/**
	 * @param nodeID a node ID
	 * @param type an access type
	 * @return the connectors of the node's parameters of this type that have no data edge
	 */
	int[] getUnconnectedConnectors(int nodeID, AccessType type);

	/**
	 * @param nodeID a node ID
	 * @param type an access type
	 * @return the disabled connectors of the node's parameters of this type
	 */
	int[] getDisabledConnectors(int nodeID, AccessType type);

	/**
	 * @param type {@link AccessType#READ} for the process inputs, {@link AccessType#WRITE} for the
	 *          outputs
	 * @return the process parameters
	 */
	Set<ProcessModelParameter> getParameters(AccessType type);
}
