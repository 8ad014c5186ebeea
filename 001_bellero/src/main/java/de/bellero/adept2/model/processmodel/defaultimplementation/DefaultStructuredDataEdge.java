package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;

import java.io.Serializable;

/**
 * A data edge with its node, connector and data element.
 *
 * @param dataEdge the data edge
 * @param nodeID the node ID
 * @param connectorID the connector of the node
 * @param dataElementID the data element ID
 */
public record DefaultStructuredDataEdge(DataEdge dataEdge, int nodeID, int connectorID, int dataElementID)
implements StructuredDataEdge, Serializable {

	@Override
	public DataEdge getDataEdge() {
		return this.dataEdge;
	}

	@Override
	public int getNodeID() {
		return this.nodeID;
	}

	@Override
	public int getConnectorID() {
		return this.connectorID;
	}

	@Override
	public int getDataElementID() {
		return this.dataElementID;
	}
}
