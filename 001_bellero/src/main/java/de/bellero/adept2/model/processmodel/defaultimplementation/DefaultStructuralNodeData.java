package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ProcessModelFactory.StructuralNodeData;

import java.io.Serializable;

/**
 * The block structure of one node as a template document stores it.
 *
 * @param nodeID the node ID
 * @param type the node type
 * @param topologicalID the topological ID
 * @param branchID the branch ID
 * @param splitNodeID the split node ID
 * @param correspondingBlockNodeID the ID of the corresponding block node
 */
public record DefaultStructuralNodeData(int nodeID, NodeType type, int topologicalID, int branchID, int splitNodeID,
	int correspondingBlockNodeID)
implements StructuralNodeData, Serializable {

	@Override
	public int getNodeID() {
		return this.nodeID;
	}

	@Override
	public NodeType getType() {
		return this.type;
	}

	@Override
	public int getTopologicalID() {
		return this.topologicalID;
	}

	@Override
	public int getBranchID() {
		return this.branchID;
	}

	@Override
	public int getSplitNodeID() {
		return this.splitNodeID;
	}

	@Override
	public int getCorrespondingBlockNodeID() {
		return this.correspondingBlockNodeID;
	}
}
