package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

public class InsertEmptyBlock
{
	/**
	 * Determines the logger.
	 */
	protected final static Logger	logger				= LoggerTools.getLogger( InsertEmptyBlock.class );

	private static final String		MY_INSTANCE_NAME	= "InsertEmptyBlock";
	private static final String		CHECK_ID			= "Insert Empty Block";
	private static final String		BUNDLE				= "de.bellero.adept2.core.changeoperations.COBundle";

	/**
	 * Checks whether the operation InsertEmptyBlock is possible.
	 * 
	 * @param graph
	 *            The source graph.
	 * @param pred
	 *            The predecessor node.
	 * @param succ
	 *            The successor node.
	 * @return true, if the operation is possible.
	 */
	public static boolean isPossible( Template graph, Node pred, Node succ )
	{
		return isPossible( graph, pred, succ, null );
	}

	/**
	 * Checks whether the operation InsertEmptyBlock is possible.
	 * 
	 * @param graph
	 *            The source graph.
	 * @param pred
	 *            The predecessor node.
	 * @param succ
	 *            The successor node.
	 * @param checkReport
	 *            An optional check report.
	 * @return true, if the operation is possible.
	 */
	public static boolean isPossible( Template graph, Node pred, Node succ, CheckReport checkReport )
	{
		// over all the checks
		if ( !enoughParameter( pred, succ, graph, checkReport ) ) return false;

		// test if there is a structure between the pred- and the succ-node.
		// this operation is only defined pred is the direct predecessor of succ
		if ( graph.getEdge( pred.getID(), succ.getID(), ProcessConstants.EdgeType.ET_CONTROL ) == null )
		{
			if ( checkReport != null )
			{
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), pred ),
						ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), succ ) };
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertEmptyBlock.CHECK_ID, CheckReport.ResultType.FAILURE,
						affectedElements, "InsertionBetwSuccAndPredNodeNotAllowed", BUNDLE, //$NON-NLS-N$
						InsertEmptyBlock.class, succ, pred );
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks whether the operation InsertEmptyBlock is possible.
	 * 
	 * @param graph
	 *            The source graph.
	 * @param pred
	 *            The predecessor node.
	 * @param succ
	 *            The successor node.
	 * @return true, if the operation is possible.
	 */
	public static boolean isPossible( ChangeableInstance graph, Node pred, Node succ )
	{
		return isPossible( graph, pred, succ, null );
	}

	/**
	 * Checks whether the operation InsertEmptyBlock is possible.
	 * 
	 * @param graph
	 *            The source graph.
	 * @param pred
	 *            The predecessor node.
	 * @param succ
	 *            The successor node.
	 * @param checkReport
	 *            The check report.
	 * @return true, if the operation is possible.
	 */
	public static boolean isPossible( ChangeableInstance graph, Node pred, Node succ, CheckReport checkReport )
	{
		// over all the checks
		if ( !enoughParameter( pred, succ, graph.getTemplate(), checkReport ) ) return false;

		/*
		 * test if the activity of succ is in false-state. The succ activity has to be activated, activated suppressed or not
		 * activated.
		 */
		if ( graph.getNodeState( succ.getID() ) != ProcessConstants.NodeState.NS_ACTIVATED
				&& graph.getNodeState( succ.getID() ) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
				&& graph.getNodeState( succ.getID() ) != ProcessConstants.NodeState.NS_NOT_ACTIVATED )// false-states
		{
			if ( checkReport != null )
			{
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), succ, "NodeState" ) };
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertEmptyBlock.CHECK_ID, CheckReport.ResultType.FAILURE,
						affectedElements, "SuccNodeOfNewEmptyBlockFalseState", BUNDLE, //$NON-NLS-N$
						InsertEmptyBlock.class, succ, NonLocalisedString.nonLoc( graph.getNodeState( succ.getID() ) ) );
			}
			return false;
		}

		Template template = graph.getTemplate(); // converting PNode -> Template!

		// An instance passes only if its template passes the control-edge check too.
		return isPossible( template, pred, succ, checkReport );
	}

	/**
	 * Perform the operation InsertEmptyBlock.
	 * 
	 * @param session
	 *            The user session token.
	 * @param graph
	 *            The source graph.
	 * @param pred
	 *            The predecessor node.
	 * @param succ
	 *            The successor node.
	 * @param type
	 *            The type of the inserted nodes.
	 * @return The inserted split and join nodes (in this exact order)
	 */
	public static Node[] performOperation( SessionToken session, ChangeableTemplate graph, Node pred, Node succ, ProcessConstants.BlockType type )
	{
		return performOperation( session, graph, pred, succ, type, null );
	}

	/**
	 * Perform the operation InsertEmptyBlock.
	 * 
	 * @param session
	 *            The user session token.
	 * @param graph
	 *            The source graph.
	 * @param pred
	 *            The predecessor node.
	 * @param succ
	 *            The successor node.
	 * @param type
	 *            The type of the inserted nodes.
	 * @param updateManager
	 *            The update manager.
	 * 
	 * @return The inserted split and join nodes (in this exact order)
	 */
	public static Node[] performOperation( SessionToken session, ChangeableTemplate graph, Node pred, Node succ,
			ProcessConstants.BlockType type, UpdateManager updateManager )
	{
		return performOperation( session, (ChangePrimitives) graph, pred, succ, type, updateManager );
	}

	/**
	 * Perform the operation InsertEmptyBlock.
	 * 
	 * @param session
	 *            The user session token.
	 * @param graph
	 *            The source graph.
	 * @param pred
	 *            The predecessor node.
	 * @param succ
	 *            The successor node.
	 * @param type
	 *            The type of the inserted nodes.
	 * @return The inserted split and join nodes (in this exact order)
	 */
	public static Node[] performOperation( SessionToken session, ChangeableInstance graph, Node pred, Node succ, ProcessConstants.BlockType type )
	{
		return performOperation( session, graph, pred, succ, type, null );
	}

	/**
	 * Perform the operation InsertEmptyBlock.
	 * 
	 * @param session
	 *            The user session token.
	 * @param graph
	 *            The source graph.
	 * @param pred
	 *            The predecessor node.
	 * @param succ
	 *            The successor node.
	 * @param type
	 *            The type of the inserted nodes.
	 * @param updateManager
	 *            The update manager.
	 * 
	 * @return The inserted split and join nodes (in this exact order)
	 */
	public static Node[] performOperation( SessionToken session, ChangeableInstance graph, Node pred, Node succ, ProcessConstants.BlockType type,
			UpdateManager updateManager )
	{
		Node[] newNodes;
		// when succ has been activated, it needs
		// to be set to a "not-activated" state.
		newNodes = performOperation( session, (ChangePrimitives) graph, pred, succ, type, updateManager );

		// Read after the insert: succ's direct predecessor is now the new join, which has not run
		// yet. An activated succ is therefore reset to not activated. Other states are left as
		// they are, and the event fires only when a manager is given.
		if ( graph.getNodeState( succ.getID() ) == ProcessConstants.NodeState.NS_ACTIVATED
				|| graph.getNodeState( succ.getID() ) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR )
		{
			graph.setNodeState( succ.getID(), ProcessConstants.NodeState.NS_NOT_ACTIVATED );
			if ( updateManager != null )
				ChangeOperationTools.fireNodeStateChangedEvent( updateManager, graph, succ );
		}

		return newNodes;
	}

	/**
	 * pred -> succ becomes pred -> split -> join -> succ. The first InsertNode places the split
	 * between pred and succ, and the second places the join between the new split and succ.
	 * Reversing the two calls would break this, since the second relies on the split -> succ edge
	 * made by the first.
	 */
	protected static Node[] performOperation( SessionToken session, ChangePrimitives graph, Node pred, Node succ, ProcessConstants.BlockType type,
			UpdateManager updateManager )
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

		Node newNode1, newNode2;

		ProcessConstants.NodeType typeSplitNode, typeJoinNode;

		assert type != null;
		switch ( type ) // getting specific node-types
		{
			case AND_BLOCK:
				typeSplitNode = ProcessConstants.NodeType.NT_AND_SPLIT;
				typeJoinNode = ProcessConstants.NodeType.NT_AND_JOIN;
				break;
			case OR_BLOCK:
				typeSplitNode = ProcessConstants.NodeType.NT_XOR_SPLIT;
				typeJoinNode = ProcessConstants.NodeType.NT_XOR_JOIN;
				break;
			case DFRD_XOR_BLOCK:
				typeSplitNode = ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT;
				typeJoinNode = ProcessConstants.NodeType.NT_XOR_JOIN;
				break;
			case LOOP_BLOCK:
				typeSplitNode = ProcessConstants.NodeType.NT_STARTLOOP;
				typeJoinNode = ProcessConstants.NodeType.NT_ENDLOOP;
				break;
			default:
				// this should never occur as long as all block types are considered
				assert false : "type not supported!";
				// With assertions disabled, an unknown type does not fail. It yields two NT_NORMAL
				// nodes, and they are still registered as corresponding block nodes below.
				logger.severe( "Found an unknown block type '" + type + "'. Inserting a sequence instead." );
				typeSplitNode = ProcessConstants.NodeType.NT_NORMAL;
				typeJoinNode = ProcessConstants.NodeType.NT_NORMAL;
				break;
		}

		// insert the split node
		logger.info( "Calling insert Node" );
		// No update manager is passed to the inner inserts. Events are fired once at the end, for
		// pred's out-edges and succ's in-edges only.
		newNode1 = InsertNode.performOperation( session, graph, pred, succ, typeSplitNode, null );

		// insert the join node
		logger.info( "Calling insert Node" );
		newNode2 = InsertNode.performOperation( session, graph, newNode1, succ, typeJoinNode, null );

		if ( type == ProcessConstants.BlockType.LOOP_BLOCK )
		{ // inserting a loop edge when inserting a new loop block
			ProcessModelFactory pmf;
			try
			{
				// A lookup failure is rethrown unchecked, leaving the split and join already
				// inserted.
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory( "InsertEmptyBlock" );
			}
			catch ( ServiceNotKnownException snke )
			{
				throw new RTServiceNotKnownException( snke );
			}

			Edge loopEdge = pmf.createEdge( ProcessConstants.EdgeType.ET_LOOP, 1L, null );
			logger.info( "Calling add Edge" );
			// The loop edge runs from the join (end loop) back to the split (start loop).
			graph.addEdge( newNode2.getID(), newNode1.getID(), loopEdge ); // adds the loop-edge
		}

		logger.info( "Calling set corresponding block node" );

		// node1 and node2 are corresponding block nodes
		graph.setCorrespondingBlockNode( newNode1.getID(), newNode2.getID() );

		// the join node takes the split node ID and branch ID of the split node
		graph.setSplitNodeID( newNode2.getID(), newNode2.getID(), template.getNodeSplitNodeID( newNode1.getID() ) );
		graph.setBranchID( newNode2.getID(), newNode2.getID(), false, template.getNodeBranchID( newNode1.getID() ) );

		// With no update manager, no events are fired for this change.
		if ( updateManager != null )
		{
			updateManager.firePropertyChange( pred, UpdateManager.NodeProperties.NODE_OUT_EDGES );
			updateManager.firePropertyChange( succ, UpdateManager.NodeProperties.NODE_IN_EDGES );
		}

		return new Node[] { newNode1, newNode2 };
	}

	/**
	 * Checks if the parameter <code>pred</code> and <code>succ</code> are passed from the user.
	 * 
	 * @param pred
	 *            The predecessor node.
	 * @param succ
	 *            The successor node.
	 * @param graph
	 *            The source graph.
	 * @param checkReport
	 *            The check report.
	 * @return true, if the parameters are valid.
	 */
	private static boolean enoughParameter( Node pred, Node succ, Template graph, CheckReport checkReport )
	{
		if ( pred == null || succ == null )
		{
			if ( checkReport != null )
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertEmptyBlock.CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "PredAndSuccNodeOfEmptyBlockAreNeeded", BUNDLE, //$NON-NLS-N$
						InsertEmptyBlock.class );
			}
			return false;
		}

		// Nodes are looked up by ID, so a Node object from another graph passes as long as its ID
		// exists in this one.
		if ( graph.getNode( pred.getID() ) == null || graph.getNode( succ.getID() ) == null ) // test if the template contains both nodes
		{
			if ( checkReport != null )
			{
				LocalisedCheckReport.addLocalisedReportEntry( checkReport, InsertEmptyBlock.CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "TemplateNotContainsPredAndSuccNode", BUNDLE, //$NON-NLS-N$
						InsertEmptyBlock.class, pred, succ );
			}
			return false;
		}

		return true;
	}

}
