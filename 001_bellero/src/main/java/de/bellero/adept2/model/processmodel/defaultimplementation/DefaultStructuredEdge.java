package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.StructuredEdge;

import java.io.Serializable;

/**
 * An edge with its end nodes.
 */
public class DefaultStructuredEdge
implements StructuredEdge, Serializable {

	private static final long serialVersionUID = 1L;

	private final Edge edge;

	private final int sourceNodeID;

	private final int destinationNodeID;

	/**
	 * @param edge the edge
	 * @param sourceNodeID the source node ID
	 * @param destinationNodeID the destination node ID
	 */
	public DefaultStructuredEdge(final Edge edge, final int sourceNodeID, final int destinationNodeID) {
		this.edge = edge;
		this.sourceNodeID = sourceNodeID;
		this.destinationNodeID = destinationNodeID;
	}

	@Override
	public Edge getEdge() {
		return this.edge;
	}

	@Override
	public EdgeType getEdgeType() {
		return this.edge.getType();
	}

	@Override
	public int getSourceNodeID() {
		return this.sourceNodeID;
	}

	@Override
	public int getDestinationNodeID() {
		return this.destinationNodeID;
	}
}
