package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * An {@link InsertEmptyBranch InsertEmptyBranch} offers methods to check whether
 * an empty branch can be inserted between a split node and its corresponding join
 * node of a {@link Template} or {@link ChangeableInstance}, and modifies the
 * underlying process graph via {@link ChangePrimitives}.
 */
public class InsertEmptyBranch {

	/**
	 * Name under which the process model factory is requested from the registry.
	 */
	private static final String MY_INSTANCE_NAME = "InsertEmptyBranch";

	/**
	 * Logger for logging.
	 */
	protected static final Logger logger = LoggerTools.getLogger(InsertEmptyBranch.class);

	/**
	 * Identifier of this check in the {@link CheckReport
	 * CheckReport}.
	 */
	private static final String CHECK_ID = "Insert Empty Branch";

	/**
	 * Resource bundle holding the localised texts for the report keys used below.
	 */
	private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

	/**
	 * Checks whether an {@link InsertEmptyBranch InsertEmptyBranch} operation is
	 * possible for the given template.
	 * 
	 * @param t Template to be checked.
	 * @param nodeBeforeSplit The split node the new branch starts at.
	 * @param nodeAfterBlock The corresponding join node the new branch ends at.
	 * @return true if the change is possible, false otherwise.
	 */
	public static boolean isPossible(Template t, Node nodeBeforeSplit, Node nodeAfterBlock) {
		// No report is written on this path; only the boolean result is returned.
		return isPossible(t, nodeBeforeSplit, nodeAfterBlock, null);
	}

	/**
	 * Checks whether an {@link InsertEmptyBranch InsertEmptyBranch} operation is
	 * possible for the given template. When impossible, a
	 * report entry is automatically added to the {@link CheckReport CheckReport} rep.
	 * 
	 * @param t Template to be checked.

	 * @param nodeBeforeSplit The split node the new branch starts at.
	 * @param nodeAfterBlock The corresponding join node the new branch ends at.
	 * @param rep Report for storing information about the check (null if not wanted).
	 * @return true if the change is possible, false otherwise.
	 */
	public static boolean isPossible(Template t, Node nodeBeforeSplit, Node nodeAfterBlock, CheckReport rep) {
		// Runs first so that every later check can dereference both nodes and look them up in the
		// template by ID.
		if (!enoughParameter(nodeBeforeSplit, nodeAfterBlock, t, rep)) {
			return false;
		}

		// Only AND, XOR and deferred XOR splits can take another branch; any other node type, loop
		// and flow starts included, is refused.
		if (!(NodeType.NT_AND_SPLIT == t.getNodeType(nodeBeforeSplit.getID()) || NodeType.NT_XOR_SPLIT == t
				.getNodeType(nodeBeforeSplit.getID()) || NodeType.NT_DFRD_XOR_SPLIT == t
				.getNodeType(nodeBeforeSplit.getID()))) {
			if (rep != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(),
						nodeBeforeSplit, "NodeType") };

				LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, affectedElements,
						"NodeNotOfTypeSplit", BUNDLE, InsertEmptyBranch.class, nodeBeforeSplit);
			}
			return false;
		}

		// The end node must be an AND or an XOR join; every other type is refused.
		if (!t.getNodeType(nodeAfterBlock.getID()).equals(NodeType.NT_AND_JOIN)
				&& !t.getNodeType(nodeAfterBlock.getID()).equals(NodeType.NT_XOR_JOIN)) {
			if (rep != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(),
						nodeAfterBlock, "NodeType") };

				LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, affectedElements,
						"NodeNotOfTypeJoin", BUNDLE, InsertEmptyBranch.class, nodeAfterBlock);
			}
			return false;
		}

		// checks whether the given start and end nodes correspond to each other
		if (t.getNodeCorrespondingBlockNodeID(nodeBeforeSplit.getID()) != nodeAfterBlock.getID()) {
			if (rep != null) {
				// Reports the split, the block node it really belongs to and the given end node,
				// so the report shows which join would have matched.
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(),
						nodeBeforeSplit), ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(),
						t.getNode(t.getNodeCorrespondingBlockNodeID(nodeBeforeSplit.getID()))),
						ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(), nodeAfterBlock) };

				LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, affectedElements,
						"SplitAndJoinNodeAreNotCorresponding", BUNDLE, InsertEmptyBranch.class, nodeBeforeSplit,
						nodeAfterBlock);
			}
			return false;
		}
		// checks whether the given start and end nodes are connected already
		Edge edge = t.getEdge(nodeBeforeSplit.getID(), nodeAfterBlock.getID(), EdgeType.ET_CONTROL);

		// A direct control edge is already an empty branch between this split and join, so a
		// second one is refused.
		if (edge != null) {
			if (rep != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getBranchIdentifier(rep.getBase(),
						nodeBeforeSplit, nodeAfterBlock) };

				LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, affectedElements,
						"EmptyBranchBetwSplitAndJoinNode", BUNDLE, InsertEmptyBranch.class, nodeBeforeSplit,
						nodeAfterBlock);
			}
			return false;
		}

		return true;

	}

	/**
	 * Checks whether an {@link InsertEmptyBranch InsertEmptyBranch} operation is
	 * possible for the given instance.
	 * 
	 * @param inst Instance to be checked.

	 * @param nodeBeforeSplit The split node the new branch starts at.
	 * @param nodeAfterBlock The corresponding join node the new branch ends at.
	 * @return true if the change is possible, false otherwise.
	 */
	public static boolean isPossible(ChangeableInstance inst, Node nodeBeforeSplit, Node nodeAfterBlock) {
		return isPossible(inst, nodeBeforeSplit, nodeAfterBlock, null);
	}

	/**
	 * Checks whether an {@link InsertEmptyBranch InsertEmptyBranch} operation is
	 * possible for the given instance. When impossible, a report
	 * entry is automatically added to the {@link CheckReport CheckReport} rep.
	 * 
	 * @param inst Instance to be checked.

	 * @param nodeBeforeSplit The split node the new branch starts at.
	 * @param nodeAfterBlock The corresponding join node the new branch ends at.
	 * @param rep Report for storing information about the check.
	 * @return true if the change is possible, false otherwise.
	 */
	public static boolean isPossible(ChangeableInstance inst, Node nodeBeforeSplit, Node nodeAfterBlock, CheckReport rep) {
		// Node presence is checked against the instance's template, the same one used for all
		// later type and block checks.
		if (!enoughParameter(nodeBeforeSplit, nodeAfterBlock, inst.getTemplate(), rep)) {
			return false;
		}

		Template t = inst.getTemplate();

		// a split node that is no longer changeable is only accepted if it is a completed non-XOR split
		if (inst.getNodeState(nodeBeforeSplit.getID()) != NodeState.NS_ACTIVATED
				&& inst.getNodeState(nodeBeforeSplit.getID()) != NodeState.NS_ACTIVATED_SUPPR
				&& inst.getNodeState(nodeBeforeSplit.getID()) != NodeState.NS_NOT_ACTIVATED) {
			// Once past the three activatable states, an XOR split is always refused and any other
			// split passes only when completed. For example, a running AND split fails, while a
			// completed AND or deferred XOR split goes on to the join check.
			if ((NodeType.NT_XOR_SPLIT == t.getNodeType(nodeBeforeSplit.getID()))
					|| (NodeType.NT_XOR_SPLIT != t.getNodeType(nodeBeforeSplit.getID()) && NodeState.NS_COMPLETED != inst
							.getNodeState(nodeBeforeSplit.getID()))) {
				if (rep != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(),
							nodeBeforeSplit, "NodeState") };

					LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, affectedElements,
							"SplitNodeFalseState", BUNDLE, InsertEmptyBranch.class, nodeBeforeSplit,
									NonLocalisedString.nonLoc( inst.getNodeState(nodeBeforeSplit.getID())));
				}
				return false;
			}

			// with the split node already completed, the new branch cannot be inserted once the join node has been
			// started, otherwise the marking would become inconsistent
			if (inst.getNodeState(nodeAfterBlock.getID()) != NodeState.NS_ACTIVATED
					&& inst.getNodeState(nodeAfterBlock.getID()) != NodeState.NS_ACTIVATED_SUPPR
					&& inst.getNodeState(nodeAfterBlock.getID()) != NodeState.NS_NOT_ACTIVATED) {
				if (rep != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(rep.getBase(),
							nodeAfterBlock, "NodeState") };

					LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, affectedElements,
							"FalseStateOfJoinNodeAsTargetOfNewBranch", BUNDLE, InsertEmptyBranch.class, nodeAfterBlock,
									NonLocalisedString.nonLoc( inst.getNodeState(nodeAfterBlock.getID())));
				}
				return false;
			}
		}

		// The structural checks run only after the state checks, so a started node that is not a
		// split at all may be reported as being in a wrong state rather than of a wrong type.
		return isPossible(t, nodeBeforeSplit, nodeAfterBlock, rep);
	}

	/**
	 * Inserts a new empty branch between the given split node and its corresponding join node.
	 * 
	 * @param sessionToken Session identifier.
	 * @param template The process template to be modified.
	 * @param nodeBeforeSplit The split node the new branch starts at.
	 * @param nodeAfterBlock The corresponding join node the new branch ends at.
	 */
	public static void performOperation(SessionToken sessionToken, ChangeableTemplate template, Node nodeBeforeSplit,
			Node nodeAfterBlock) {
		// The cast picks the overload taking an UpdateManager; null means no change events are
		// fired.
		performOperation(sessionToken, template, nodeBeforeSplit, nodeAfterBlock, (UpdateManager) null);
	}

	/**
	 * Inserts a new empty branch between the given split node and its corresponding join node.
	 * 
	 * @param sessionToken Session identifier.
	 * @param template The process template to be modified.
	 * @param nodeBeforeSplit The split node the new branch starts at.
	 * @param nodeAfterBlock The corresponding join node the new branch ends at.
	 * @param um May be <code>null</code>.
	 */
	public static void performOperation(SessionToken sessionToken, ChangeableTemplate template, Node nodeBeforeSplit,
			Node nodeAfterBlock, UpdateManager um) {
		// The cast to ChangePrimitives routes to the shared implementation; without it this call
		// would resolve to this very method and recurse endlessly.
		performOperation(sessionToken, (ChangePrimitives) template, nodeBeforeSplit, nodeAfterBlock, um);
	}

	/**
	 * Inserts a new empty branch between the given split node and its corresponding join node.
	 * 
	 * @param sessionToken Session identifier.
	 * @param changeableInstance The process instance to be modified.
	 * @param nodeBeforeSplit The split node the new branch starts at.
	 * @param nodeAfterBlock The corresponding join node the new branch ends at.
	 */
	public static void performOperation(SessionToken sessionToken, ChangeableInstance changeableInstance,
			Node nodeBeforeSplit, Node nodeAfterBlock) {
		performOperation(sessionToken, changeableInstance, nodeBeforeSplit, nodeAfterBlock, (UpdateManager) null);
	}

	/**
	 * Inserts a new empty branch between the given split node and its corresponding join node.
	 * 
	 * @param sessionToken Session identifier.
	 * @param changeableInstance The process instance to be modified.
	 * @param nodeBeforeSplit The split node the new branch starts at.
	 * @param nodeAfterBlock The corresponding join node the new branch ends at.
	 * @param um May be <code>null</code>.
	 */
	public static void performOperation(SessionToken sessionToken, ChangeableInstance changeableInstance,
			Node nodeBeforeSplit, Node nodeAfterBlock, UpdateManager um) {
		// Same cast as for templates, for the same reason: it avoids resolving to this method
		// again.
		performOperation(sessionToken, (ChangePrimitives) changeableInstance, nodeBeforeSplit, nodeAfterBlock, um);
	}

	// service method

	/**
	 * Service method that contains common code to complete the user specified
	 * operation on the template or instance.
	 * 
	 * @param sessionToken
	 * @param processGraph
	 * @param pred the split node on the instance or template
	 * @param succ the corresponding join node on the instance or template
	 * @param um May be <code>null</code>.
	 */
	protected static void
			performOperation(SessionToken sessionToken, ChangePrimitives processGraph, Node pred, Node succ, UpdateManager um) {
		// No possibility check is made here, so callers are expected to run isPossible first. For
		// an instance, node types and edges are read from its template while the edge is added to
		// the instance itself.
		Template t;
		if (processGraph instanceof ChangeableInstance) {
			t = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			t = (ChangeableTemplate) processGraph;
		}

		Edge connectElement;

		logger.info("calling ChangePrimitive addEdge");
		if (NodeType.NT_XOR_SPLIT == t.getNodeType(pred.getID())) {
			// evaluate free edge code

			long freeEdgeCode = 0;
			// The set holds Long values and freeEdgeCode is a long, so contains boxes it to a Long
			// and matches; an int counter would box to Integer and never match.
			Set<Long> usedEdgeCodes = new HashSet<Long>();
			int[] succs = t.getSuccByEdgeType(pred.getID(), EdgeType.ET_CONTROL);

			// ask for the used edge codes
			for (int i : succs) {
				usedEdgeCodes.add(t.getEdge(pred.getID(), i, EdgeType.ET_CONTROL).getEdgeCode());
			}

			// Picks the smallest code not yet used by an outgoing edge of the XOR split. With n
			// successors at most n codes are taken, so one of 0..n is always free and the loop
			// stops there. With 3 successors, codes {0, 1, 3} give 2 and codes {0, 1, 2} give 3.
			while (freeEdgeCode <= succs.length && usedEdgeCodes.contains(freeEdgeCode)) {
				freeEdgeCode++;
			}

			// the new edge connects the corresponding split and join node
			ProcessModelFactory pmf;
			try {
				// The registry lookup throws a checked exception, which is rethrown unchecked so
				// this method declares none.
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
			} catch (ServiceNotKnownException snke) {
				throw new RTServiceNotKnownException(snke);
			}
			// The new edge carries the free code and no user attributes.
			connectElement = pmf.createEdge(EdgeType.ET_CONTROL, freeEdgeCode, null);
		}

		else {
			// Only XOR splits get a computed code; every other split gets a plain control edge
			// from ChangeOperationTools.
			connectElement = ChangeOperationTools.createSimpleEdgeObject(sessionToken, EdgeType.ET_CONTROL);
		}

		processGraph.addEdge(pred.getID(), succ.getID(), connectElement);

		// Listeners are told about the changed outgoing edges of the split and incoming edges of
		// the join; without an UpdateManager nothing is fired.
		if (um != null) {
			um.firePropertyChange(pred, UpdateManager.NodeProperties.NODE_OUT_EDGES);
			um.firePropertyChange(succ, UpdateManager.NodeProperties.NODE_IN_EDGES);
		}
	}

	// checks if there are the split and join node specified by the
	// user
	/**
	 * Checks whether the split and join nodes are specified and
	 * present in the {@link Template Template}.
	 * 
	 * @param nodeBeforeSplit
	 * @param nodeAfterBlock
	 * @param t
	 * @param rep Report for storing information about the check (optional)
	 * @return true if both nodes are given and present in the template
	 */
	private static boolean enoughParameter(Node nodeBeforeSplit, Node nodeAfterBlock, Template t, CheckReport rep) {
		// Both nodes are needed; a missing one is reported without affected elements, since there
		// is nothing to point at.
		if ((nodeBeforeSplit == null) || (nodeAfterBlock == null)) {
			if (rep != null) {
				LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, new URI[0],
						"NotEnoughSelectedNodesSplitAndJoinAreNeeded", BUNDLE, InsertEmptyBranch.class);
			}
			return false;
		}

		// Nodes are matched by ID only, so a node object from another copy of the graph passes as
		// long as its ID exists in the template.
		if (t.getNode(nodeBeforeSplit.getID()) == null) {

			if (rep != null) {
				LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, new URI[0],
						"TemplateNotContainsSplitAndJoinNode", BUNDLE, InsertEmptyBranch.class, nodeBeforeSplit,
						nodeAfterBlock);
			}
			return false;
		}

		// Same report key and arguments as above, whichever of the two nodes is missing.
		if (t.getNode(nodeAfterBlock.getID()) == null) {
			if (rep != null) {
				LocalisedCheckReport.addLocalisedReportEntry(rep, CHECK_ID, ResultType.FAILURE, new URI[0],
						"TemplateNotContainsSplitAndJoinNode", BUNDLE, InsertEmptyBranch.class, nodeBeforeSplit,
						nodeAfterBlock);
			}
			return false;
		}
		return true;
	}
}
