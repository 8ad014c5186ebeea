package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Predicates of the block structure, worked out from the edges of a template alone (not from the
 * block structure stored with its nodes, which the consistency checks compare with them). The
 * {@code c_} functions follow control edges; {@code succ_trans} and {@code pred_trans} follow control
 * and sync edges. Loop edges are never followed. A node that is not found is
 * {@link Integer#MIN_VALUE}.
 */
public final class ProcessGraphPredicates {

	private static final int NONE = Integer.MIN_VALUE;

	private ProcessGraphPredicates() {
	}

	/**
	 * @param t the template
	 * @param nodeID a node ID
	 * @return whether the node opens a block: start flow, start loop or a split
	 */
	public static boolean isBlockStart(final Template t, final int nodeID) {
		final NodeType type = t.getNodeType(nodeID);
		return type == NodeType.NT_STARTFLOW || type == NodeType.NT_STARTLOOP || isSplit(type);
	}

	/**
	 * @param t the template
	 * @param nodeID a node ID
	 * @return whether the node closes a block: end flow, end loop or a join
	 */
	public static boolean isBlockEnd(final Template t, final int nodeID) {
		final NodeType type = t.getNodeType(nodeID);
		return type == NodeType.NT_ENDFLOW || type == NodeType.NT_ENDLOOP || isJoin(type);
	}

	private static boolean isSplit(final NodeType type) {
		return type == NodeType.NT_AND_SPLIT || type == NodeType.NT_XOR_SPLIT || type == NodeType.NT_DFRD_XOR_SPLIT;
	}

	private static boolean isJoin(final NodeType type) {
		return type == NodeType.NT_AND_JOIN || type == NodeType.NT_XOR_JOIN;
	}

	/**
	 * @param t the template
	 * @return the IDs of the AND, XOR and deferred XOR splits
	 */
	public static Set<Integer> splitNodes(final Template t) {
		final Set<Integer> ret = new LinkedHashSet<>();
		for (final Node node : t.getNodes()) {
			if (isSplit(t.getNodeType(node.getID()))) {
				ret.add(node.getID());
			}
		}
		return ret;
	}

	/**
	 * @param t the template
	 * @return the IDs of the AND and XOR joins
	 */
	public static Set<Integer> joinNodes(final Template t) {
		final Set<Integer> ret = new LinkedHashSet<>();
		for (final Node node : t.getNodes()) {
			if (isJoin(t.getNodeType(node.getID()))) {
				ret.add(node.getID());
			}
		}
		return ret;
	}

	/**
	 * @param t the template
	 * @param nodeID a node ID
	 * @return the direct successors over control edges
	 */
	public static Set<Integer> c_succ(final Template t, final int nodeID) {
		return toSet(t.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL));
	}

	/**
	 * @param t the template
	 * @param nodeID a node ID
	 * @return the transitive successors over control edges; the node itself only on a cycle
	 */
	public static Set<Integer> c_succ_trans(final Template t, final int nodeID) {
		return reach(t, nodeID, true, EdgeType.ET_CONTROL);
	}

	/**
	 * @param t the template
	 * @param nodeID a node ID
	 * @return the transitive predecessors over control edges; the node itself only on a cycle
	 */
	public static Set<Integer> c_pred_trans(final Template t, final int nodeID) {
		return reach(t, nodeID, false, EdgeType.ET_CONTROL);
	}

	/**
	 * @param t the template
	 * @param nodeID a node ID
	 * @return the transitive successors over control and sync edges
	 */
	public static Set<Integer> succ_trans(final Template t, final int nodeID) {
		return reach(t, nodeID, true, EdgeType.ET_CONTROL, EdgeType.ET_SYNC);
	}

	/**
	 * @param t the template
	 * @param nodeID a node ID
	 * @return the transitive predecessors over control and sync edges
	 */
	public static Set<Integer> pred_trans(final Template t, final int nodeID) {
		return reach(t, nodeID, false, EdgeType.ET_CONTROL, EdgeType.ET_SYNC);
	}

	private static Set<Integer> reach(final Template t, final int nodeID, final boolean forward, final EdgeType... types) {
		final Set<Integer> ret = new HashSet<>();
		final Deque<Integer> todo = new ArrayDeque<>();
		todo.push(nodeID);
		while (!todo.isEmpty()) {
			final int current = todo.pop();
			for (final int next : forward ? t.getSuccByEdgeType(current, types) : t.getPredByEdgeType(current, types)) {
				if (ret.add(next)) {
					todo.push(next);
				}
			}
		}
		return ret;
	}

	/**
	 * Follows the first control successor from a block start, counting the blocks opened and closed
	 * on the way, to the block end at the same level.
	 *
	 * @param t the template
	 * @param splitID a block start
	 * @return its block end, {@link Integer#MIN_VALUE} if there is none
	 */
	public static int join(final Template t, final int splitID) {
		return isBlockStart(t, splitID) ? walk(t, splitID, true) : NONE;
	}

	/**
	 * The counterpart of {@link #join(Template, int)}, following the first control predecessor.
	 *
	 * @param t the template
	 * @param joinID a block end
	 * @return its block start, {@link Integer#MIN_VALUE} if there is none
	 */
	public static int split(final Template t, final int joinID) {
		return isBlockEnd(t, joinID) ? walk(t, joinID, false) : NONE;
	}

	private static int walk(final Template t, final int from, final boolean forward) {
		final Set<Integer> seen = new HashSet<>();
		int depth = 0;
		int current = from;
		while (seen.add(current)) {
			final int[] next = forward ? t.getSuccByEdgeType(current, EdgeType.ET_CONTROL)
				: t.getPredByEdgeType(current, EdgeType.ET_CONTROL);
			if (next.length == 0) {
				return NONE;
			}
			current = next[0];
			if (forward ? isBlockEnd(t, current) : isBlockStart(t, current)) {
				if (depth == 0) {
					return current;
				}
				depth--;
			} else if (forward ? isBlockStart(t, current) : isBlockEnd(t, current)) {
				depth++;
			}
		}
		return NONE;
	}

	/**
	 * @param t the template
	 * @param startLoopID a start loop node
	 * @return the end loop node whose loop edge leads to it, {@link Integer#MIN_VALUE} if there is none
	 */
	public static int endloop(final Template t, final int startLoopID) {
		final int[] sources = t.getPredByEdgeType(startLoopID, EdgeType.ET_LOOP);
		return sources.length == 0 ? NONE : sources[0];
	}

	/**
	 * @param t the template
	 * @param startLoopID a start loop node
	 * @return the nodes between the start loop node and its end loop node
	 */
	public static Set<Integer> loopBody(final Template t, final int startLoopID) {
		final int endLoopID = endloop(t, startLoopID);
		final Set<Integer> ret = c_succ_trans(t, startLoopID);
		if (endLoopID == NONE) {
			ret.clear();
		} else {
			ret.retainAll(c_pred_trans(t, endLoopID));
		}
		return ret;
	}

	/**
	 * Walks back over control edges, passing whole blocks, to the block start of the branch the node
	 * lies in. For a block end this is the block start enclosing its block.
	 *
	 * @param t the template
	 * @param nodeID a node ID
	 * @return the split, start loop or start flow node of its branch, {@link Integer#MIN_VALUE} for the
	 *         start node
	 */
	public static int findSplitNode(final Template t, final int nodeID) {
		final Set<Integer> seen = new HashSet<>();
		int current = isBlockEnd(t, nodeID) ? split(t, nodeID) : nodeID;
		while (current != NONE && seen.add(current)) {
			final int[] preds = t.getPredByEdgeType(current, EdgeType.ET_CONTROL);
			if (preds.length == 0) {
				return NONE;
			}
			if (isBlockStart(t, preds[0])) {
				return preds[0];
			}
			current = isBlockEnd(t, preds[0]) ? split(t, preds[0]) : preds[0];
		}
		return NONE;
	}

	/**
	 * Gives the innermost block that holds both nodes, as for a sync edge between them.
	 *
	 * @param t the template
	 * @param sourceID one node
	 * @param destinationID the other node
	 * @return the block start and block end of the innermost block enclosing both nodes, each
	 *         {@link Integer#MIN_VALUE} if there is none
	 */
	public static int[] branchNodes(final Template t, final int sourceID, final int destinationID) {
		final List<Integer> enclosing = enclosingSplitNodes(t, sourceID);
		for (final int s : enclosingSplitNodes(t, destinationID)) {
			if (enclosing.contains(s)) {
				return new int[] { s, join(t, s) };
			}
		}
		return new int[] { NONE, NONE };
	}

	/**
	 * @param t the template
	 * @param nodeID a node ID
	 * @return the block starts enclosing the node, innermost first (see {@link #findSplitNode(Template, int)})
	 */
	public static List<Integer> enclosingSplitNodes(final Template t, final int nodeID) {
		final List<Integer> ret = new ArrayList<>();
		for (int s = findSplitNode(t, nodeID); s != NONE && !ret.contains(s); s = findSplitNode(t, s)) {
			ret.add(s);
		}
		return ret;
	}

	private static Set<Integer> toSet(final int[] ids) {
		final Set<Integer> ret = new LinkedHashSet<>();
		for (final int id : ids) {
			ret.add(id);
		}
		return ret;
	}
}
