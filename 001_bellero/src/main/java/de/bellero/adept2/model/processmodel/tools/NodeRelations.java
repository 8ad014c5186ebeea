package de.bellero.adept2.model.processmodel.tools;

import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The execution order of the nodes of a template, taken from its control and sync edges: whether one
 * node runs before another, and whether a node runs only on some paths (it lies in a branch of an XOR
 * block that does not hold the other node).
 */
public class NodeRelations {

	private static final int NONE = Integer.MIN_VALUE;

	/** The relation of node one to node two. */
	public enum NodeRelation {
		/** Both nodes may run at the same time: they lie in different branches of an AND block. */
		PARALLEL,
		/** At most one of the nodes runs: they lie in different branches of an XOR block. */
		EXCLUSIVE,
		/** The nodes are the same. */
		SAME,
		/** One runs before two. */
		ONE_BEFORE_TWO,
		/** One runs before two, and two does not always run when one does. */
		ONE_BEFORE_TWO_OPTIONAL,
		/** One comes before two but does not always run when two does. */
		ONE_OPTIONAL_BEFORE_TWO,
		/** One comes before two; neither always runs when the other does. */
		ONE_OPTIONAL_BEFORE_TWO_OPTIONAL,
		/** Two runs before one. */
		TWO_BEFORE_ONE,
		/** Two runs before one, and one does not always run when two does. */
		TWO_BEFORE_ONE_OPTIONAL,
		/** Two comes before one but does not always run when one does. */
		TWO_OPTIONAL_BEFORE_ONE,
		/** Two comes before one; neither always runs when the other does. */
		TWO_OPTIONAL_BEFORE_ONE_OPTIONAL
	}

	private final Template template;

	/** The transitive successors over control and sync edges, by node ID. */
	private final Map<Integer, Set<Integer>> successors = new HashMap<>();

	/** The block starts enclosing each node, innermost first, by node ID. */
	private final Map<Integer, List<Integer>> enclosing = new HashMap<>();

	/**
	 * @param template the template
	 */
	public NodeRelations(final Template template) {
		this.template = template;
		for (final Node node : template.getNodes()) {
			final int nodeID = node.getID();
			this.successors.put(nodeID, ProcessGraphPredicates.succ_trans(template, nodeID));
			this.enclosing.put(nodeID, ProcessGraphPredicates.enclosingSplitNodes(template, nodeID));
		}
	}

	/**
	 * @param one a node ID
	 * @param two a node ID
	 * @return the relation of node one to node two
	 */
	public NodeRelation getNodeRelation(final int one, final int two) {
		if (one == two) {
			return NodeRelation.SAME;
		}
		if (this.successors.getOrDefault(one, Set.of()).contains(two)) {
			return ordered(optional(one, two), optional(two, one), true);
		}
		if (this.successors.getOrDefault(two, Set.of()).contains(one)) {
			return ordered(optional(two, one), optional(one, two), false);
		}
		final List<Integer> twoSplits = this.enclosing.getOrDefault(two, List.of());
		for (final int s : this.enclosing.getOrDefault(one, List.of())) {
			if (twoSplits.contains(s)) {
				return isXor(s) ? NodeRelation.EXCLUSIVE : NodeRelation.PARALLEL;
			}
		}
		return NodeRelation.PARALLEL;
	}

	private static NodeRelation ordered(final boolean firstOptional, final boolean secondOptional, final boolean oneFirst) {
		if (firstOptional) {
			if (secondOptional) {
				return oneFirst ? NodeRelation.ONE_OPTIONAL_BEFORE_TWO_OPTIONAL : NodeRelation.TWO_OPTIONAL_BEFORE_ONE_OPTIONAL;
			}
			return oneFirst ? NodeRelation.ONE_OPTIONAL_BEFORE_TWO : NodeRelation.TWO_OPTIONAL_BEFORE_ONE;
		}
		if (secondOptional) {
			return oneFirst ? NodeRelation.ONE_BEFORE_TWO_OPTIONAL : NodeRelation.TWO_BEFORE_ONE_OPTIONAL;
		}
		return oneFirst ? NodeRelation.ONE_BEFORE_TWO : NodeRelation.TWO_BEFORE_ONE;
	}

	/** @return whether an XOR block holds the node but not the other node */
	private boolean optional(final int nodeID, final int otherID) {
		final List<Integer> otherSplits = this.enclosing.getOrDefault(otherID, List.of());
		for (final int s : this.enclosing.getOrDefault(nodeID, List.of())) {
			if (isXor(s) && !otherSplits.contains(s)) {
				return true;
			}
		}
		return false;
	}

	private boolean isXor(final int nodeID) {
		final NodeType type = this.template.getNodeType(nodeID);
		return type == NodeType.NT_XOR_SPLIT || type == NodeType.NT_DFRD_XOR_SPLIT;
	}

	/**
	 * Tells whether, on every way through the template to a node, one of the given nodes runs
	 * before it: walking back from the node, a node passed or a block passed in which one of them
	 * always runs (in some branch of an AND block or a loop, in every branch of an XOR block).
	 *
	 * @param nodes node IDs
	 * @param nodeID the later node
	 * @return whether one of the nodes always runs before the node
	 */
	public boolean atLeastOneIsExecutedBefore(final Set<Integer> nodes, final int nodeID) {
		if (nodes.isEmpty()) {
			return false;
		}
		final Set<Integer> seen = new HashSet<>();
		int current = nodeID;
		while (seen.add(current)) {
			final int[] preds = this.template.getPredByEdgeType(current, EdgeType.ET_CONTROL);
			if (preds.length == 0) {
				return false;
			}
			final int pred = preds[0];
			if (ProcessGraphPredicates.isBlockEnd(this.template, pred)) {
				final int split = ProcessGraphPredicates.split(this.template, pred);
				if (split == NONE) {
					return false;
				}
				if (blockRuns(nodes, split, pred, new HashSet<>())) {
					return true;
				}
				current = split;
			} else {
				if (nodes.contains(pred)) {
					return true;
				}
				current = pred;
			}
		}
		return false;
	}

	/** @return whether one of the nodes always runs when the block from split to join runs */
	private boolean blockRuns(final Set<Integer> nodes, final int split, final int join, final Set<Integer> seen) {
		if (nodes.contains(split) || nodes.contains(join)) {
			return true;
		}
		final boolean xor = isXor(split);
		final int[] branches = this.template.getSuccByEdgeType(split, EdgeType.ET_CONTROL);
		for (final int first : branches) {
			final boolean runs = branchRuns(nodes, first, join, seen);
			if (xor && !runs) {
				return false;
			}
			if (!xor && runs) {
				return true;
			}
		}
		return xor && branches.length > 0;
	}

	/** @return whether one of the nodes runs in the branch from its first node up to the join */
	private boolean branchRuns(final Set<Integer> nodes, final int first, final int join, final Set<Integer> seen) {
		int current = first;
		while (current != join && current != NONE && seen.add(current)) {
			int next = current;
			if (ProcessGraphPredicates.isBlockStart(this.template, current)) {
				next = ProcessGraphPredicates.join(this.template, current);
				if (next == NONE) {
					return false;
				}
				if (blockRuns(nodes, current, next, seen)) {
					return true;
				}
			} else if (nodes.contains(current)) {
				return true;
			}
			final int[] succs = this.template.getSuccByEdgeType(next, EdgeType.ET_CONTROL);
			current = succs.length == 0 ? NONE : succs[0];
		}
		return false;
	}
}
