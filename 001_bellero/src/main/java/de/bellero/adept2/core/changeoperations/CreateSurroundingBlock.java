/*
 * Checks and performs a change that wraps a chain of nodes, from one node to another, in a new
 * block: an AND, loop, XOR or deferred XOR split and join pair. Every isPossible overload starts
 * with enoughParameter. The instance variant checks node states and then hands over to the
 * template variant, which checks node types, ordering, branches and, for loops, sync edges. The
 * performOperation overloads all reach the protected ChangePrimitives version. It inserts the two
 * block nodes through InsertNode, pairs them, updates split and branch IDs and fires edge events.
 * The instance variant then adjusts node states. performOperation does no validation beyond two
 * assertions.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.BlockType;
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
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class CreateSurroundingBlock
{
	
	protected static final Logger		logger							= LoggerTools.getLogger(CreateSurroundingBlock.class);

	/**
	 * Name passed to the model factory registry when the loop variant fetches a process model
	 * factory.
	 */
	private static final String			MY_INSTANCE_NAME			= "CreateSurroundingBlock";

	/**
	 * The template check appends the block type to this prefix, while the instance state checks
	 * and enoughParameter report under the bare prefix.
	 */
	private static final String			CHECK_ID						= "Create Surrounding Block. Type: ";

	/**
	 * Resource bundle that resolves the message keys used in every report entry.
	 */
	private static final String			BUNDLE						= "de.bellero.adept2.core.changeoperations.COBundle";

	public CreateSurroundingBlock()
	{}
	
	public static boolean isPossible(Template templ, Node from, Node to, BlockType type)
	{
		return isPossible(templ, from, to, type, null);
	}

	/**
	 * Checks run in a fixed order and the first failure returns false, so at most one entry is
	 * added to errorLog; a null errorLog just skips reporting.
	 */
	public static boolean isPossible(Template templ, Node from, Node to, BlockType type, CheckReport errorLog)
	{
		
		String check_ID = CHECK_ID + type.toString();
		
		// Must come first, because every later check dereferences from and to and looks them up in
		// the template.
		if (!enoughParameter(from, to, templ, errorLog))
		{
			return false;
		}

		// Start or end flow nodes are rejected at either end of the range, whichever end they are
		// at.
		if (templ.getNodeType(from.getID()).equals(NodeType.NT_STARTFLOW)
				|| templ.getNodeType(to.getID()).equals(NodeType.NT_ENDFLOW)
				|| templ.getNodeType(from.getID()).equals(NodeType.NT_ENDFLOW)
				|| templ.getNodeType(to.getID()).equals(NodeType.NT_STARTFLOW))
		{
			if (errorLog != null)
			{
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(errorLog.getBase(), from, "NodeType"),
						ProcessElementIdentifierTools.getNodeIdentifier(errorLog.getBase(), to, "NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(errorLog, check_ID, CheckReport.ResultType.FAILURE, affectedElements, "SelectedNodeFalseType", BUNDLE, CreateSurroundingBlock.class, from, to);
			}
			return false;
		}

		// Node IDs are compared as primitives; when from and to are the same node, a single node
		// is wrapped and the ordering and branch checks are skipped.
		if (from.getID() != to.getID())
		{
			// Failure is reported as "StartElementMustBeAPredecessor", so from must reach to over
			// control edges.
			if (!templ.isTransPredOf(to.getID(), from.getID(), EdgeType.ET_CONTROL))
			{
				if (errorLog != null)
				{
					URI[] affectedElements = {
							ProcessElementIdentifierTools.getNodeIdentifier(errorLog.getBase(), from),
							ProcessElementIdentifierTools.getNodeIdentifier(errorLog.getBase(), to) };
					LocalisedCheckReport.addLocalisedReportEntry(errorLog, check_ID, CheckReport.ResultType.FAILURE, affectedElements, "StartElementMustBeAPredecessor", BUNDLE, CreateSurroundingBlock.class, from, to);
				}
				return false;
			}

			// Both ends must share a branch ID; otherwise the range would cross into another
			// branch of an enclosing split.
			if (templ.getNodeBranchID(from.getID()) != templ.getNodeBranchID(to.getID()))
			{
				if (errorLog != null)
				{
					URI[] affectedElements = {
							ProcessElementIdentifierTools.getNodeIdentifier(errorLog.getBase(), from, "branchID"),
							ProcessElementIdentifierTools.getNodeIdentifier(errorLog.getBase(), to, "branchID") };
					LocalisedCheckReport.addLocalisedReportEntry(errorLog, check_ID, CheckReport.ResultType.FAILURE, affectedElements, "SelectedNodesSameBranch", BUNDLE, CreateSurroundingBlock.class, from, to);
				}
				return false;
			}
		}

		// The range may not begin with a closing node (join, end loop) nor end with an opening
		// node (split, start loop), so it cannot hold only half of an inner block.
		if (NodeType.NT_AND_JOIN == templ.getNodeType(from.getID())
				|| NodeType.NT_XOR_JOIN == templ.getNodeType(from.getID())
				|| NodeType.NT_ENDLOOP == templ.getNodeType(from.getID())
				|| NodeType.NT_AND_SPLIT == templ.getNodeType(to.getID())
				|| NodeType.NT_XOR_SPLIT == templ.getNodeType(to.getID())
				|| NodeType.NT_DFRD_XOR_SPLIT == templ.getNodeType(to.getID())
				|| NodeType.NT_STARTLOOP == templ.getNodeType(to.getID()))
		{
			if (errorLog != null)
			{
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(errorLog.getBase(), from, "NodeType"),
						ProcessElementIdentifierTools.getNodeIdentifier(errorLog.getBase(), to, "NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(errorLog, check_ID, CheckReport.ResultType.FAILURE, affectedElements, "SurroundingBlockFalseType", BUNDLE, CreateSurroundingBlock.class, from, to);
			}
			return false;
		}

		// Only loop blocks are refused for sync edges inside the area; the report lists the block
		// plus every outgoing sync edge of each offending node.
		if (type.equals(BlockType.LOOP_BLOCK))
		{
			int[] resultIDs = ProcessModelTools.nodesWithSyncEdgesInArea(templ, from.getID(), to.getID(), false);
			if (resultIDs.length != 0)
			{
				if (errorLog != null)
				{
					List<URI> affectedElements = new LinkedList<>();
					affectedElements.add(ProcessElementIdentifierTools.getBlockIdentifier(errorLog.getBase(), from, to));
					for (int nodeID : resultIDs)
					{
						for (int succID : templ.getSuccByEdgeType(nodeID, EdgeType.ET_SYNC))
						{
							affectedElements.add(ProcessElementIdentifierTools.getEdgeIdentifier(errorLog.getBase(), templ.getNode(nodeID), templ.getNode(succID), EdgeType.ET_SYNC));
						}
					}
					LocalisedCheckReport.addLocalisedReportEntry(errorLog, check_ID, CheckReport.ResultType.FAILURE, affectedElements.toArray(new URI[affectedElements.size()]), "ViolationOfAdeptMetaModel", BUNDLE, CreateSurroundingBlock.class, from, to);
				}
				return false;
			}
		}
		return true;
	}

	public static boolean isPossible(ChangeableInstance inst, Node from, Node to, BlockType type)
	{
		return isPossible(inst, from, to, type, null);
	}

	/**
	 * State checks on the running instance come first; the structural checks on its template run
	 * only if they pass.
	 */
	public static boolean isPossible(ChangeableInstance inst, Node from, Node to, BlockType type, CheckReport errorLog)
	{

		if (!enoughParameter(from, to, inst.getTemplate(), errorLog))
		{
			return false;
		}

		// For AND and loop blocks the closing node goes before the control successors of to, so
		// each of them must still be activated, activated-suppressed or not activated; other block
		// types check the state of from instead.
		if (type == BlockType.AND_BLOCK || type == BlockType.LOOP_BLOCK)
		{
			Template templ = inst.getTemplate();
			int[] succs = templ.getSuccByEdgeType(to.getID(), EdgeType.ET_CONTROL);
			for (int succID : succs)
			{
				NodeState nodeState = inst.getNodeState(succID);
				if (nodeState != NodeState.NS_ACTIVATED && nodeState != NodeState.NS_ACTIVATED_SUPPR
						&& nodeState != NodeState.NS_NOT_ACTIVATED)
				{
					if (errorLog != null)
					{
						Node succNode = templ.getNode(succID);
						URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(errorLog.getBase(), succNode, "NodeState") };
						// Unlike the template check, the ID here carries no block type.
						LocalisedCheckReport.addLocalisedReportEntry(errorLog, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "SuccNodeFalseState", BUNDLE, CreateSurroundingBlock.class, succNode, NonLocalisedString.nonLoc(inst.getNodeState(succID)));

					}
					return false;
				}
			}
		}
		else
		{
			NodeState fromState = inst.getNodeState(from.getID());

			if (fromState != NodeState.NS_ACTIVATED
					&& fromState != NodeState.NS_ACTIVATED_SUPPR
						&& fromState != NodeState.NS_NOT_ACTIVATED)
			{
				if (errorLog != null)
				{
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(errorLog.getBase(), from, "NodeState") };
					LocalisedCheckReport.addLocalisedReportEntry(errorLog, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "FirstNodeFalseState", BUNDLE, CreateSurroundingBlock.class, from, NonLocalisedString.nonLoc(inst.getNodeState(from.getID())));
				}
				return false;
			}
		}
		
		Template template = inst.getTemplate();

		return isPossible(template, from, to, type, errorLog);
	}

	/**
	 * Reports with an empty affected-element array, since there may be no node to point at.
	 */
	private static boolean enoughParameter(Node from, Node to, Template templ, CheckReport errorLog)
	{
		if (from == null || to == null)
		{
			if (errorLog != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(errorLog, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[] {}, "NotEnoughSelectedNodes", BUNDLE, CreateSurroundingBlock.class);
			}
			return false;
		}

		// Nodes are found by ID, so a node object whose ID is absent from this template fails
		// here.
		if (templ.getNode(from.getID()) == null || templ.getNode(to.getID()) == null)
		{
			if (errorLog != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(errorLog, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[] {}, "TemplateNotContainsFirstAndLastNode", BUNDLE, CreateSurroundingBlock.class, from, to);
			}
			return false;
		}

		return true;
	}

	public static Node[] performOperation(SessionToken sesTok, ChangeableTemplate template, Node from, Node to, BlockType type)
	{
		return performOperation(sesTok, template, from, to, type, null);
	}

	/**
	 * The cast picks the shared protected overload; a null updateManager means no events are
	 * fired.
	 */
	public static Node[] performOperation(SessionToken sesTok, ChangeableTemplate template, Node from, Node to, BlockType type, UpdateManager updateManager)
	{
		return performOperation(sesTok, (ChangePrimitives) template, from, to, type, updateManager);
	}

	public static Node[] performOperation(SessionToken sesTok, ChangeableInstance inst, Node from, Node to, BlockType type)
	{
		return performOperation(sesTok, inst, from, to, type, null);
	}

	/**
	 * Structural change first, then state fixes; those read newNodes[0], so the order matters.
	 */
	public static Node[] performOperation(SessionToken sesTok, ChangeableInstance inst, Node from, Node to, BlockType type, UpdateManager updateManager)
	{
		Node[] newNodes = performOperation(sesTok, (ChangePrimitives) inst, from, to, type, updateManager);

		// Once a split or start loop sits before from, from is reset from activated to not
		// activated, and the change is announced if an update manager is given.
		if (inst.getNodeState(from.getID()) == NodeState.NS_ACTIVATED
				|| inst.getNodeState(from.getID()) == NodeState.NS_ACTIVATED_SUPPR)
		{

			inst.setNodeState(from.getID(), NodeState.NS_NOT_ACTIVATED);
			if (updateManager != null)
			{
				ChangeOperationTools.fireNodeStateChangedEvent(updateManager, inst, from);
			}
		}

		// If from is already completed, the new opening node at index 0 is marked completed as
		// well.
		if (type == BlockType.AND_BLOCK || type == BlockType.LOOP_BLOCK)
		{
			if (inst.getNodeState(from.getID()) == NodeState.NS_COMPLETED)
			{

				inst.setNodeState(newNodes[0].getID(), NodeState.NS_COMPLETED);
				if (updateManager != null)
				{
					ChangeOperationTools.fireNodeStateChangedEvent(updateManager, inst, newNodes[0]);
				}
			}
		}

		return newNodes;

	}

	protected static Node[] performOperation(SessionToken sesTok, ChangePrimitives graph, Node from, Node to, BlockType type, UpdateManager updateManager)
	{
		Template templ;

		// Reads go through the template, writes through graph, so the same code serves both
		// templates and instances.
		if (graph instanceof ChangeableInstance)
		{
			templ = ((ChangeableInstance) graph).getTemplate();
		}
		else
		{
			templ = (ChangeableTemplate) graph;
		}

		// Only preds[0] and succs[0] are used; the assertions demand exactly one each, and with
		// assertions disabled any extra ones are ignored.
		int[] preds = templ.getPredByEdgeType(from.getID(), EdgeType.ET_CONTROL);
		int[] succs = templ.getSuccByEdgeType(to.getID(), EdgeType.ET_CONTROL);
		assert (preds.length == 1);
		assert (succs.length == 1);

		Node newNode1;
		Node newNode2;

		logger.info("calling protected ChangeOperation insertNode 2x");

		// Each case places the opening node between the predecessor of from and from, and the
		// closing node between to and its successor; the deferred XOR block also closes with a
		// plain XOR join.
		switch (type)
		{
			case AND_BLOCK:
				newNode1 = InsertNode.performOperation(sesTok, graph, templ.getNode(preds[0]), from, NodeType.NT_AND_SPLIT, null);
				newNode2 = InsertNode.performOperation(sesTok, graph, to, templ.getNode(succs[0]), NodeType.NT_AND_JOIN, null);
				break;
			case LOOP_BLOCK:
			{
				newNode1 = InsertNode.performOperation(sesTok, graph, templ.getNode(preds[0]), from, NodeType.NT_STARTLOOP, null);
				newNode2 = InsertNode.performOperation(sesTok, graph, to, templ.getNode(succs[0]), NodeType.NT_ENDLOOP, null);

				ProcessModelFactory pmf;

				try
				{
					pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(
							MY_INSTANCE_NAME);
				}
				catch (ServiceNotKnownException snke)
				{
					// Turns the checked lookup failure into an unchecked one, so callers need no
					// throws clause.
					throw new RTServiceNotKnownException(snke);
				}

				// The loop edge runs from the end loop node back to the start loop node.
				Edge loopEdge = pmf.createEdge(EdgeType.ET_LOOP, 1L, null);

				logger.info("Calling add Edge");
				graph.addEdge(newNode2.getID(), newNode1.getID(), loopEdge);
			}
				break;
			case OR_BLOCK:
				newNode1 = InsertNode.performOperation(sesTok, graph, templ.getNode(preds[0]), from, NodeType.NT_XOR_SPLIT, null);
				newNode2 = InsertNode.performOperation(sesTok, graph, to, templ.getNode(succs[0]), NodeType.NT_XOR_JOIN, null);
				break;
			case DFRD_XOR_BLOCK:
				newNode1 = InsertNode.performOperation(sesTok, graph, templ.getNode(preds[0]), from, NodeType.NT_DFRD_XOR_SPLIT, null);
				newNode2 = InsertNode.performOperation(sesTok, graph, to, templ.getNode(succs[0]), NodeType.NT_XOR_JOIN, null);
				break;
			// Only reached by a block type outside the four handled cases.
			default:
				throw new RuntimeException("Programming error (Invalid block type)");
		}

		logger.info("Calling set corresponding block node");
		// Pairs the opening node with its closing node.
		graph.setCorrespondingBlockNode(newNode1.getID(), newNode2.getID());
		// The closing node takes the split ID and branch ID of the new opening node, placing it in
		// the same enclosing branch as the opening node.
		graph.setSplitNodeID(newNode2.getID(), newNode2.getID(), templ.getNodeSplitNodeID(newNode1.getID()));
		graph.setBranchID(newNode2.getID(), newNode2.getID(), false, templ.getNodeBranchID(newNode1.getID()));
		// Every node in the range from from to to gets the new opening node as its split node
		// before its branch IDs are set.
		graph.setSplitNodeID(from.getID(), to.getID(), newNode1.getID());
		graph.setBranchID(from.getID(), to.getID(), true, Integer.MIN_VALUE);

		// One event per node whose edges changed: the outgoing edges of the old predecessor and of
		// to, and the incoming edges of from and of the old successor.
		if (updateManager != null)
		{
			updateManager.firePropertyChange(templ.getNode(preds[0]), UpdateManager.NodeProperties.NODE_OUT_EDGES);
			updateManager.firePropertyChange(from, UpdateManager.NodeProperties.NODE_IN_EDGES);
			updateManager.firePropertyChange(templ.getNode(succs[0]), UpdateManager.NodeProperties.NODE_IN_EDGES);
			updateManager.firePropertyChange(to, UpdateManager.NodeProperties.NODE_OUT_EDGES);
		}

		// Opening node at index 0, closing node at index 1; the instance overload relies on this
		// order.
		return new Node[]
		{
		newNode1,
		newNode2 };

	}



}
