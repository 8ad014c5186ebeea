package de.bellero.adept2.model.processmodel;

/**
 * A data edge with the node, its connector and the data element it joins.
 */
public interface StructuredDataEdge {

	/** @return the data edge */
	DataEdge getDataEdge();

	/** @return the node ID */
	int getNodeID();

	/** @return the connector of the node */
	int getConnectorID();

	/** @return the data element ID */
	int getDataElementID();
}
