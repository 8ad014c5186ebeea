package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Queries over the block structure and the parameters of a process model.
 */
public final class ProcessModelTools {

	private ProcessModelTools() {
	}

	/**
	 * Gives the nodes of an area: those reached over control edges from the start node of the area
	 * without passing its end node.
	 *
	 * @param startNodeID the first node of the area
	 * @param endNodeID the last node of the area
	 * @param includeBorders whether the start and the end node belong to the result
	 * @param template the template
	 * @param sameBranchOnly whether only the nodes in the branch of the start node are given, not
	 *          those inside the blocks of the area
	 * @return the node IDs
	 */
	public static int[] getNodesInArea(final int startNodeID, final int endNodeID, final boolean includeBorders,
		final Template template, final boolean sameBranchOnly) {
		final Set<Integer> area = new LinkedHashSet<>();
		final Deque<Integer> todo = new ArrayDeque<>();
		todo.add(startNodeID);
		while (!todo.isEmpty()) {
			final int nodeID = todo.poll();
			if (!area.add(nodeID) || nodeID == endNodeID) {
				continue;
			}
			for (final int succID : template.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL)) {
				todo.add(succID);
			}
		}
		if (!includeBorders) {
			area.remove(startNodeID);
			area.remove(endNodeID);
		}
		if (sameBranchOnly) {
			final int branchID = template.getNodeBranchID(startNodeID);
			area.removeIf(nodeID -> template.getNodeBranchID(nodeID) != branchID);
		}
		return area.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Gives the nodes of an area (borders included) that have sync edges.
	 *
	 * @param template the template
	 * @param startNodeID the first node of the area
	 * @param endNodeID the last node of the area
	 * @param crossingOnly whether only sync edges to or from nodes outside the area count
	 * @return the node IDs
	 */
	public static int[] nodesWithSyncEdgesInArea(final Template template, final int startNodeID, final int endNodeID,
		final boolean crossingOnly) {
		final int[] area = getNodesInArea(startNodeID, endNodeID, true, template, false);
		final Set<Integer> areaSet = new LinkedHashSet<>();
		for (final int nodeID : area) {
			areaSet.add(nodeID);
		}
		final Set<Integer> ret = new LinkedHashSet<>();
		for (final int nodeID : area) {
			for (final int other : concat(template.getSuccByEdgeType(nodeID, EdgeType.ET_SYNC),
				template.getPredByEdgeType(nodeID, EdgeType.ET_SYNC))) {
				if (!crossingOnly || !areaSet.contains(other)) {
					ret.add(nodeID);
				}
			}
		}
		return ret.stream().mapToInt(Integer::intValue).toArray();
	}

	private static int[] concat(final int[] a, final int[] b) {
		final int[] ret = new int[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * @param template the template
	 * @param dataElementID a data element ID
	 * @return whether the data element carries system data: a node writes it as system data
	 */
	public static boolean isSystemDataElement(final Template template, final int dataElementID) {
		return template.getNodesForDataElement(dataElementID, AccessType.SYSTEM_WRITE).length > 0;
	}

	/**
	 * @param connectorID a connector of the node
	 * @param node the node
	 * @param type the access type of the connector
	 * @return the parameter at the connector (of the node's activity, or a system parameter), or
	 *         {@code null}
	 */
	public static ProcessModelParameter getProcessModelParameter(final int connectorID, final Node node, final AccessType type) {
		for (final Map.Entry<String, Integer> entry : node.getConnectorMapping(type).entrySet()) {
			if (entry.getValue().intValue() == connectorID) {
				if (type == AccessType.READ || type == AccessType.WRITE) {
					return node.getExecutableBusinessProcess() == null ? null
						: node.getExecutableBusinessProcess().getParameter(entry.getKey(), type);
				}
				return node.getSystemParameter(entry.getKey(), type);
			}
		}
		return null;
	}

	/**
	 * @param type a node type
	 * @return whether nodes of this type carry no activity: all but normal nodes, XOR splits and
	 *         end loop nodes, whose activity decides the branch or the loop
	 */
	public static boolean isNullNode(final NodeType type) {
		return type != NodeType.NT_NORMAL && type != NodeType.NT_XOR_SPLIT && type != NodeType.NT_ENDLOOP;
	}

	/**
	 * @param template the template
	 * @param dataElementID a data element ID
	 * @return whether the data element holds a decision: a decision activity writes its decision
	 *         parameter into it
	 */
	public static boolean isDecisionDataElement(final Template template, final int dataElementID) {
		for (final int nodeID : template.getNodesForDataElement(dataElementID, AccessType.WRITE)) {
			final Node node = template.getNode(nodeID);
			if (node.getExecutableBusinessProcess() instanceof DecisionActivity) {
				final ProcessModelParameter decision = ((DecisionActivity) node.getExecutableBusinessProcess()).getDecisionParameter();
				if (decision != null && template.getConnector(nodeID, dataElementID, AccessType.WRITE) == node.getConnector(
					decision.getName(), AccessType.WRITE)) {
					return true;
				}
			}
		}
		return false;
	}
}
