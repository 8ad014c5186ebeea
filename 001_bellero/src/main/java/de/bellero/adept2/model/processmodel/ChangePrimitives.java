package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;

/**
 * The elementary changes of a process graph, shared by changeable templates and instances. They do
 * not check the block structure: the change operations do.
 */
public interface ChangePrimitives {

	/**
	 * Adds a copy of the given node under a new ID, as a normal node outside any branch.
	 *
	 * @param node the node to copy
	 * @return the stored node
	 */
	Node addNode(Node node);

	/**
	 * Removes a node with its edges, data edges and disabled connectors.
	 *
	 * @param nodeID the node ID
	 */
	void removeNode(int nodeID);

	/**
	 * @param nodeID a node ID
	 * @param type the new type of the node
	 */
	void setNodeType(int nodeID, NodeType type);

	/**
	 * Adds an edge; an edge of the same type between the same nodes is replaced.
	 *
	 * @param sourceNodeID the source node ID
	 * @param destinationNodeID the destination node ID
	 * @param edge the edge
	 */
	void addEdge(int sourceNodeID, int destinationNodeID, Edge edge);

	/**
	 * @param sourceNodeID the source node ID
	 * @param destinationNodeID the destination node ID
	 * @param type the edge type
	 */
	void removeEdge(int sourceNodeID, int destinationNodeID, EdgeType type);

	/**
	 * Sets the split node of the sequence from one node to another; the nodes inside the blocks of
	 * the sequence keep theirs.
	 *
	 * @param fromNodeID the first node of the sequence
	 * @param toNodeID the last node of the sequence
	 * @param splitNodeID the split node ID
	 */
	void setSplitNodeID(int fromNodeID, int toNodeID, int splitNodeID);

	/**
	 * Sets the branch ID of the sequence from one node to another; the nodes inside the blocks of
	 * the sequence keep theirs.
	 *
	 * @param fromNodeID the first node of the sequence
	 * @param toNodeID the last node of the sequence
	 * @param newID whether a new, unused branch ID is to be taken instead of {@code branchID}
	 * @param branchID the branch ID
	 */
	void setBranchID(int fromNodeID, int toNodeID, boolean newID, int branchID);

	/**
	 * Makes a split and a join node the corresponding block nodes of each other.
	 *
	 * @param splitNodeID the split node ID
	 * @param joinNodeID the join node ID
	 */
	void setCorrespondingBlockNode(int splitNodeID, int joinNodeID);

	/**
	 * Adds a data edge at a new connector of the node (for nodes without parameters).
	 *
	 * @param nodeID the node ID
	 * @param dataElementID the data element ID
	 * @param dataEdge the data edge, whose type is the access type
	 */
	void addDataEdge(int nodeID, int dataElementID, DataEdge dataEdge);

	/**
	 * Adds a data edge at the given connector of the node.
	 *
	 * @param nodeID the node ID
	 * @param connectorID the connector
	 * @param dataElementID the data element ID
	 * @param dataEdge the data edge, whose type is the access type
	 */
	void addDataEdge(int nodeID, int connectorID, int dataElementID, DataEdge dataEdge);

	/**
	 * @param nodeID the node ID
	 * @param dataElementID the data element ID
	 * @param type the access type
	 */
	void removeDataEdge(int nodeID, int dataElementID, AccessType type);

	/**
	 * Copies the given properties of a data edge.
	 *
	 * @param nodeID the node ID
	 * @param dataElementID the data element ID
	 * @param type the access type
	 * @param values the data edge carrying the new values
	 * @param properties the properties to copy
	 */
	void updateDataEdge(int nodeID, int dataElementID, AccessType type, DataEdge values, DataEdgeProperty... properties);

	/**
	 * Moves the data edge between a node and a data element to the connector of another parameter.
	 *
	 * @param dataElementID the data element ID
	 * @param nodeID the node ID
	 * @param type the access type
	 * @param parameterName the name of the parameter whose connector the edge moves to
	 */
	void reMapDataElement(int dataElementID, int nodeID, AccessType type, String parameterName);

	/**
	 * @param nodeID the node ID
	 * @param connectorID the connector to disable
	 */
	void addDisabledConnector(int nodeID, int connectorID);

	/**
	 * @param nodeID the node ID
	 * @param connectorID the connector to enable again
	 */
	void removeDisabledConnector(int nodeID, int connectorID);

	/**
	 * Adds a copy of the given data element under a new ID.
	 *
	 * @param dataElement the data element to copy
	 * @return the stored data element
	 */
	DataElement addDataElement(DataElement dataElement);

	/**
	 * Removes a data element with its data edges.
	 *
	 * @param dataElementID the data element ID
	 */
	void removeDataElement(int dataElementID);

	/**
	 * Copies the given properties of the data element with the same ID.
	 *
	 * @param values the data element carrying the ID and the new values
	 * @param properties the properties to copy
	 */
	void updateDataElement(DataElement values, DataElementProperty... properties);

	/**
	 * Copies the given properties of the node with the same ID.
	 *
	 * @param values the node carrying the ID and the new values
	 * @param properties the properties to copy
	 */
	void updateNode(Node values, NodeProperty... properties);

	/**
	 * @param container an element of this graph (or the graph itself)
	 * @param name the attribute name
	 * @param value the new value
	 */
	void updateUserAttribute(UserAttributeContainer container, String name, String value);

	/**
	 * @param container an element of this graph (or the graph itself)
	 * @param name the attribute name
	 */
	void removeUserAttribute(UserAttributeContainer container, String name);

	/**
	 * Sets or, for {@code null} data, removes a plug-in data of an element.
	 *
	 * @param container an element of this graph (or the graph itself)
	 * @param extensionPointID the extension point the plug-in data belongs to
	 * @param pluginDataID the plug-in data ID
	 * @param pluginData the plug-in data, or {@code null} to remove it
	 */
	void updatePluginDataContainer(PluginDataContainer container, String extensionPointID, String pluginDataID,
		PluginData pluginData);
}
