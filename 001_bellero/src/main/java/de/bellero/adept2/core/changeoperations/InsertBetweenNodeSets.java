package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class InsertBetweenNodeSets
{
	private static final String		MY_INSTANCE_NAME	= "InsertBetweenNodeSets";
	private static final String		CHECK_ID			= "Insert Between Node Sets";
	private static final String		BUNDLE				= "de.bellero.adept2.core.changeoperations.COBundle";

	/**
	 * Determines the logger.
	 */
	protected final static Logger	logger				= LoggerTools.getLogger( InsertBetweenNodeSets.class );

	/**
	 * Checks whether the operation InsertBetweenNodeSets is possible.
	 * 
	 * @param graph
	 *            The source graph.
	 * @param preds
	 *            The IDs of the predecessor nodes.
	 * @param succs
	 *            The IDs of the successor nodes.
	 * @return true, if the operation is possible.
	 */
	public static boolean isPossible( Template graph, List<Integer> preds, List<Integer> succs )
	{
		return isPossible( graph, preds, succs, null );
	}

	/**
	 * Checks whether the operation InsertBetweenNodeSets is possible.
	 * 
	 * @param graph
	 *            The source graph.
	 * @param preds
	 *            The IDs of the predecessor nodes.
	 * @param succs
	 *            The IDs of the successor nodes.
	 * @param checkReport
	 *            The check report.
	 * @return true, if the operation is possible.
	 */
	public static boolean isPossible( Template graph, List<Integer> preds, List<Integer> succs, CheckReport checkReport )
	{
		// Each failing check adds one report entry when a report is given, then returns false at
		// once.
		boolean possible = true;

		// Runs first, so every ID used below is known to resolve to a node and
		// getNode(...).getID() cannot throw on a null node.
		if ( !enoughParameter( preds, succs, graph, checkReport ) ) return false;
		/*
		 * checks all the successor nodes and all the predecessor nodes whether they are start- or end-nodes. A start- or end-node as a
		 * predecessor or as a successor will cause that this operation isn't possible.
		 */
		Set<Node> nodes = new HashSet<Node>();

		for ( Integer succ : succs )
		{
			Node succNode = graph.getNode( succ );
			if ( graph.getNodeType( succNode.getID() ) == ProcessConstants.NodeType.NT_STARTFLOW
					|| graph.getNodeType( succNode.getID() ) == ProcessConstants.NodeType.NT_ENDFLOW )
			{
				if ( checkReport != null )
				{
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), succNode ) };
					LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertBetweenNodeSets.CHECK_ID,
							CheckReport.ResultType.FAILURE, affectedElements, "SuccNodeAsStartOrEndNodeIsNotAllowed", BUNDLE, //$NON-NLS-N$
							InsertBetweenNodeSets.class, succNode );
				}
				return false;
			}

			nodes.add( succNode );

			// Nested inside the succ loop, so every pred is paired with every succ. Each pred is
			// therefore checked once per successor, and the Set keeps each node only once.
			for ( Integer pred : preds )
			{
				Node predNode = graph.getNode( pred );
				if ( graph.getNodeType( predNode.getID() ) == ProcessConstants.NodeType.NT_STARTFLOW
						|| graph.getNodeType( predNode.getID() ) == ProcessConstants.NodeType.NT_ENDFLOW )
				{
					if ( checkReport != null )
					{
						URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), predNode ) };
						LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertBetweenNodeSets.CHECK_ID,
								CheckReport.ResultType.FAILURE, affectedElements, "PredNodeAsStartOrEndNodeIsNotAllowed", BUNDLE, //$NON-NLS-N$
								InsertBetweenNodeSets.class, predNode );
					}
					return false;
				}

				nodes.add( predNode );

				// Every pred/succ pair is tested. The first pair that matches ends the check, so
				// the report gets at most one entry per call.
				if ( graph.isTransPredOf( pred, succ, ProcessConstants.EdgeType.ET_CONTROL, ProcessConstants.EdgeType.ET_SYNC ) )
				{
					// rejected if the transitive predecessor check via control or sync edges holds for pred and succ
					if ( checkReport != null )
					{
						URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), predNode ),
								ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), succNode ) };
						LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertBetweenNodeSets.CHECK_ID,
								CheckReport.ResultType.FAILURE, affectedElements, "PredNodeAsSuccessorNodeIsNotAllowed", BUNDLE, //$NON-NLS-N$
								InsertBetweenNodeSets.class, predNode, succNode );
					}
					return false;
				}
			}
		}

		// preds and succs must not lie within a loop of their minimal block
		int[] minBlock = graph.getMinBlock( nodes );

		// Collected first, and each loop area is then scanned in full. A pred or succ that lies
		// anywhere inside a loop found in the block is rejected.
		List<Integer> loopStarters = new ArrayList<Integer>();

		for ( int nodeID : ProcessModelTools.getNodesInArea( minBlock[0], minBlock[1], true, graph, false ) )
		{
			if ( graph.getNodeType( nodeID ) == ProcessConstants.NodeType.NT_STARTLOOP )
			{
				loopStarters.add( nodeID );
			}
		}

		for ( int loopStart : loopStarters )
		{
			for ( int nodeID : ProcessModelTools.getNodesInArea( loopStart, graph.getNodeCorrespondingBlockNodeID( loopStart ), true,
					graph, false ) )
			{
				Node node = graph.getNode( nodeID );
				if ( nodes.contains( node ) )
				{
					if ( checkReport != null )
					{
						URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
						LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertBetweenNodeSets.CHECK_ID,
								CheckReport.ResultType.FAILURE, affectedElements, "PredOrSuccNodeInALoopIsNotAllowed", BUNDLE, //$NON-NLS-N$
								InsertBetweenNodeSets.class, node );
					}
					return false;
				}
			}
		}

		// Only reached when no check failed.
		return possible;
	}

	/**
	 * Checks whether the operation InsertBetweenNodeSets is possible.
	 * 
	 * @param graph
	 *            The source graph.
	 * @param preds
	 *            The IDs of the predecessor nodes.
	 * @param succs
	 *            The IDs of the successor nodes.
	 * @return true, if the operation is possible.
	 */
	public static boolean isPossible( Instance graph, List<Integer> preds, List<Integer> succs )
	{
		return isPossible( graph, preds, succs, null );
	}

	/**
	 * Checks whether the operation InsertBetweenNodeSets is possible.
	 * 
	 * @param graph
	 *            The source graph.
	 * @param preds
	 *            The IDs of the predecessor nodes.
	 * @param succs
	 *            The IDs of the successor nodes.
	 * @param checkReport
	 *            The check report.
	 * @return true, if the operation is possible.
	 */
	public static boolean isPossible( Instance graph, List<Integer> preds, List<Integer> succs, CheckReport checkReport )
	{
		// Only a ChangeableInstance can be changed, so any other Instance is rejected before its
		// template is looked at.
		if ( !( graph instanceof ChangeableInstance ) )
		{
			if ( checkReport != null )
			{
				URI[] affectedElements = { checkReport.getBase() };
				LocalisedCheckReport
						.addLocalisedReportEntry( checkReport, InsertBetweenNodeSets.CHECK_ID, CheckReport.ResultType.FAILURE,
								affectedElements, "InstanceNotOfTypeChangeableInstance", BUNDLE, //$NON-NLS-N$
								InsertBetweenNodeSets.class, NonLocalisedString.nonLoc( graph.getClass() ) );
			}
			return false;
		}

		Template template = graph.getTemplate();

		// Must run before the state loop so that template.getNode(succID) in the report cannot be
		// null for an unknown ID.
		if ( !enoughParameter( preds, succs, template, checkReport ) ) return false;

		/* checking if succs are in false state */
		for ( Integer succID : succs )
		{
			// A successor may only be activated, activated-suppressed or not activated. Any other
			// state rejects the whole operation at the first such successor.
			if ( graph.getNodeState( succID ) != ProcessConstants.NodeState.NS_ACTIVATED
					&& graph.getNodeState( succID ) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
					&& graph.getNodeState( succID ) != ProcessConstants.NodeState.NS_NOT_ACTIVATED ) // false-state
			{
				if ( checkReport != null )
				{
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(),
							template.getNode( succID ) ) };
					LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertBetweenNodeSets.CHECK_ID,
							CheckReport.ResultType.FAILURE, affectedElements, "SuccessorsNodeFalseState", BUNDLE, //$NON-NLS-N$
							InsertBetweenNodeSets.class, template.getNode( succID ),
							NonLocalisedString.nonLoc( graph.getNodeState( succID ) ) );
				}
				return false;
			}
		}

		// The instance passes only if the template-level checks on its template pass as well.
		return isPossible( template, preds, succs, checkReport );
	}

	/**
	 * Perform the operation InsertBetweenNodeSets.
	 * 
	 * @param session
	 *            The user session token.
	 * @param graph
	 *            The source graph.
	 * @param preds
	 *            The IDs of the predecessor nodes.
	 * @param succs
	 *            The IDs of the successor nodes.
	 * @return The inserted node.
	 */
	public static Node performOperation( SessionToken session, ChangeableTemplate graph, List<Integer> preds, List<Integer> succs )
	{
		return performOperation( session, graph, preds, succs, null );
	}

	/**
	 * Perform the operation InsertBetweenNodeSets.
	 * 
	 * @param session
	 *            The user session token.
	 * @param graph
	 *            The source graph.
	 * @param preds
	 *            The IDs of the predecessor nodes.
	 * @param succs
	 *            The IDs of the successor nodes.
	 * @param updateManager
	 *            The update manager.
	 * @return The inserted node.
	 */
	public static Node performOperation( SessionToken session, ChangeableTemplate graph, List<Integer> preds, List<Integer> succs,
			UpdateManager updateManager )
	{
		// NT_NORMAL is the default type for the inserted node.
		return performOperation( session, graph, preds, succs, ProcessConstants.NodeType.NT_NORMAL, updateManager );
	}

	/**
	 * Perform the operation InsertBetweenNodeSets.
	 * 
	 * @param session
	 *            The user session token.
	 * @param graph
	 *            The source graph.
	 * @param preds
	 *            The IDs of the predecessor nodes.
	 * @param succs
	 *            The IDs of the successor nodes.
	 * @return The inserted node.
	 */
	public static Node performOperation( SessionToken session, ChangeableInstance graph, List<Integer> preds, List<Integer> succs )
	{
		return performOperation( session, graph, preds, succs, null );
	}

	/**
	 * Perform the operation InsertBetweenNodeSets.
	 * 
	 * @param session
	 *            The user session token.
	 * @param graph
	 *            The source graph.
	 * @param preds
	 *            The IDs of the predecessor nodes.
	 * @param succs
	 *            The IDs of the successor nodes.
	 * @param updateManager
	 *            The update manager.
	 * @return The inserted node.
	 */
	public static Node performOperation( SessionToken session, ChangeableInstance graph, List<Integer> preds, List<Integer> succs,
			UpdateManager updateManager )
	{
		// NT_NORMAL is the default type for the inserted node.
		return performOperation( session, graph, preds, succs, ProcessConstants.NodeType.NT_NORMAL, updateManager );
	}

	/**
	 * Does not call isPossible, so callers must check first. The minimal block of preds and succs
	 * is wrapped in a new AND block and given an empty branch, and the new node goes on that
	 * branch. The new node therefore runs in parallel to the block, and its order relative to
	 * preds and succs comes only from the sync edges added last.
	 */
	protected static Node performOperation( SessionToken session, ChangePrimitives graph, List<Integer> preds, List<Integer> succs,
			ProcessConstants.NodeType type, UpdateManager updateManager )
	{
		Template template;

		if ( graph instanceof ChangeableInstance )
		{
			ChangeableInstance instance = (ChangeableInstance) graph;
			template = instance.getTemplate();
		}
		else
		{
			template = (ChangeableTemplate) graph;
		}

		// find the smallest block-nodes of the preds and succs nodes

		// making a node-set with preds and succ nodes
		Set<Node> nodes = new HashSet<Node>();

		// The preds and succs go into one Set, so an ID in both lists counts once for getMinBlock.
		for ( int predID : preds )
			nodes.add( template.getNode( predID ) );

		for ( int succID : succs )
			nodes.add( template.getNode( succID ) );

		// getting the block nodes of the previous step
		int[] minBlockNodeIDs = template.getMinBlock( nodes );

		// the new node which is inserted between the smallest pred and succ block node
		Node newNode;

		// is PNode
		if ( graph instanceof ChangeableInstance )
		{
			ChangeableInstance instance = (ChangeableInstance) graph;

			// getting the Nodes with the given block-node-IDs
			Node first = template.getNode( minBlockNodeIDs[0] );
			Node last = template.getNode( minBlockNodeIDs[1] );

			// creating the surrounding block
			Node[] blockNodes = CreateSurroundingBlock.performOperation( session, instance, first, last, ProcessConstants.BlockType.AND_BLOCK,
					updateManager );

			// test if inserting the empty branch is possible
			if ( !InsertEmptyBranch.isPossible( instance, blockNodes[0], blockNodes[1] ) )
				throw new RuntimeException( "Programming Error in Insert Between Node Sets: Can't insert an empty branch." );

			// The empty branch must exist before InsertNode is called between the same two block
			// nodes, which places the new node on that branch.
			InsertEmptyBranch.performOperation( session, instance, blockNodes[0], blockNodes[1], updateManager );

			// inserting the new node
			newNode = InsertNode.performOperation( session, instance, blockNodes[0], blockNodes[1], type, updateManager );

			// inserting sync-edges between the preds and the newNode
			for ( int predID : preds )
				ToggleSyncEdge.performOperation( session, instance, template.getNode( predID ), newNode, updateManager );

			// inserting sync-edges between the newNode and the succs
			for ( int succID : succs )
				ToggleSyncEdge.performOperation( session, instance, newNode, template.getNode( succID ), updateManager );

		}
		else
		// is not PNode
		{
			// getting the Nodes with the given block-node-IDs
			Node first = template.getNode( minBlockNodeIDs[0] );
			Node last = template.getNode( minBlockNodeIDs[1] );

			// creating the surrounding block
			Node[] blockNodes = CreateSurroundingBlock.performOperation( session, (ChangeableTemplate) graph, first, last,
					ProcessConstants.BlockType.AND_BLOCK, updateManager );

			// test if inserting the empty branch is possible
			if ( !InsertEmptyBranch.isPossible( (ChangeableTemplate) graph, blockNodes[0], blockNodes[1] ) )
				throw new RuntimeException( "Programming Error in Insert Between Node Sets: Can't insert an empty branch." );

			// The empty branch must exist before InsertNode is called between the same two block
			// nodes, which places the new node on that branch.
			InsertEmptyBranch.performOperation( session, (ChangeableTemplate) graph, blockNodes[0], blockNodes[1], updateManager );

			// inserting the new node
			newNode = InsertNode.performOperation( session, (ChangeableTemplate) graph, blockNodes[0], blockNodes[1], type, updateManager );

			// inserting sync-edges between the preds and the newNode
			for ( int predID : preds )
				ToggleSyncEdge.performOperation( session, (ChangeableTemplate) graph, template.getNode( predID ), newNode, updateManager );

			// inserting sync-edges between the newNode and the succs
			for ( int succID : succs )
				ToggleSyncEdge.performOperation( session, (ChangeableTemplate) graph, newNode, template.getNode( succID ), updateManager );
		}

		return newNode;

	}

	/**
	 * Helper method: checks if the needed parameters are <code>null</code> or empty
	 * 
	 * @param preds
	 *            The IDs of the predecessor nodes.
	 * @param succs
	 *            The IDs of the successor nodes.
	 * @param graph
	 *            The source graph.
	 * @param checkReport
	 *            The check report.
	 * @return true, if the parameters are valid.
	 */
	private static boolean enoughParameter( List<Integer> preds, List<Integer> succs, Template graph, CheckReport checkReport )
	{
		// A null or empty list fails with no affected element, since there is no node to point at.
		if ( preds == null || succs == null || preds.size() == 0 || succs.size() == 0 )
		{
			if ( checkReport != null )
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertBetweenNodeSets.CHECK_ID,
						CheckReport.ResultType.FAILURE, new URI[0], "NotEnoughSelectedNodesPredAndSuccNodesAreNeeded", BUNDLE, //$NON-NLS-N$
						InsertBetweenNodeSets.class );
			}
			return false;
		}

		for ( Integer predID : preds )
		{
			// The report carries the raw ID, because no node exists for it.
			if ( graph.getNode( predID ) == null )
			{
				if ( checkReport != null )
				{
					LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertBetweenNodeSets.CHECK_ID,
							CheckReport.ResultType.FAILURE, new URI[0], "TemplateNotContainPredNode", BUNDLE, //$NON-NLS-N$
							InsertBetweenNodeSets.class, NonLocalisedString.nonLoc( predID ) );
				}
				return false;
			}
		}

		for ( Integer succID : succs )
		{
			// The report carries the raw ID, because no node exists for it.
			if ( graph.getNode( succID ) == null )
			{
				if ( checkReport != null )
				{
					LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertBetweenNodeSets.CHECK_ID,
							CheckReport.ResultType.FAILURE, new URI[0], "TemplateNotContainSuccNode", BUNDLE, //$NON-NLS-N$
							InsertBetweenNodeSets.class, NonLocalisedString.nonLoc( succID ) );
				}
				return false;
			}
		}

		return true;
	}

}
