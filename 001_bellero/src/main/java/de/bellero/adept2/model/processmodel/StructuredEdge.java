package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;

/**
 * An edge together with its source and destination node.
 */
public interface StructuredEdge {

	/** @return the edge */
	Edge getEdge();

	/** @return the type of the edge */
	EdgeType getEdgeType();

	/** @return the source node ID */
	int getSourceNodeID();

	/** @return the destination node ID */
	int getDestinationNodeID();
}
