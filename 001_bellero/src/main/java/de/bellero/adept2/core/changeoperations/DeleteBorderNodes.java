package de.bellero.adept2.core.changeoperations;

import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_CONTROL;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_SYNC;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Removes the split and join node of a block while keeping the nodes between them, which then
 * belong to the enclosing branch.
 */
public class DeleteBorderNodes {
	/**
	 * Pairs a data element with the property to announce; these are collected before the border
	 * nodes are deleted, because their data accesses are gone afterwards.
	 */
	private static class DataElementUpdate {
		final DataElement									dataElement;
		final UpdateManager.DataElementProperties	property;

		public DataElementUpdate(DataElement dataElement, UpdateManager.DataElementProperties property) {
			this.dataElement = dataElement;
			this.property = property;
		}
	}

	/** The logging instance. */
	protected static final Logger										logger			= LoggerTools.getLogger(DeleteBorderNodes.class);

	/** The id of this check used in the check report entries. */
	private static final String										CHECK_ID		= "Delete Border Nodes";

	/** The dynamic change bundle. */
	private final static String										BUNDLE			= "de.bellero.adept2.core.changeoperations.COBundle";

	/**
	 * Checks if this {@link ChangeOperation} can be applied to the given
	 * <code>Template</code> with the given <code>split and join node</code>.
	 * 
	 * @param template
	 *           The template to be checked against.
	 * @param split
	 *           The split node of the block whose border nodes are deleted.
	 * @param join
	 *           The join node of the block whose border nodes are deleted.
	 * 
	 * @return True if this <code>ChangeOperation</code> can be applied.
	 */
	public static boolean isPossible(Template template, Node split, Node join) {
		return isPossible(template, split, join, null);
	}

	/**
	 * Checks if this {@link ChangeOperation} can be applied to the given
	 * <code>Template</code> with the given <code>split node and join node</code>.
	 * 
	 * @param template
	 *           The template to be checked against.
	 * @param split
	 *           The split node of the block whose border nodes are deleted.
	 * @param join
	 *           The join node of the block whose border nodes are deleted.
	 * @param checkReport
	 *           The {@link CheckReport} to which information about this check
	 *           should be added or <code>null</code> if the check reports should
	 *           be not written.
	 * 
	 * @return True if this <code>ChangeOperation</code> can be applied.
	 */
	public static boolean isPossible(Template template, Node split, Node join, CheckReport checkReport) {
		boolean isPossible = true;

		// Runs first so that the later getID() calls never see a null node or a node outside this
		// template.
		isPossible = enoughParameter(split, join, template, checkReport);

		// Check the node type of the split node
		if (isPossible && ProcessConstants.NodeType.NT_AND_SPLIT != template.getNodeType(split.getID())
				&& ProcessConstants.NodeType.NT_XOR_SPLIT != template.getNodeType(split.getID())
				&& ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT != template.getNodeType(split.getID())
				&& ProcessConstants.NodeType.NT_STARTLOOP != template.getNodeType(split.getID()))

		{

			if (checkReport != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split, "NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "NodeNotTypeLoopStart", BUNDLE,
						DeleteBorderNodes.class, split);
			}

			isPossible = false;
		}

		// Check the node type of the join node
		if (isPossible) {
			if (!(template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_AND_JOIN)) && !(template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_XOR_JOIN))
				&& !(template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_ENDLOOP))) {

				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join, "NodeType") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "NodeNotTypeLoopEnd", BUNDLE,
							DeleteBorderNodes.class, join);
				}

				isPossible = false;
			}
		}

		// Check if the two border nodes are corresponding
		if (isPossible) {
			// The join must be the block partner of this split, otherwise two unrelated nodes
			// would be removed.
			if (template.getNodeCorrespondingBlockNodeID(split.getID()) != join.getID()) {
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split),
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "SplitAndJoinNodeAreNotCorresponding", BUNDLE,
							DeleteBorderNodes.class, split, join);
				}

				isPossible = false;
			}
		}

		// The split node must have exactly one control flow successor
		if (isPossible) {
			// With more than one branch, removing the borders would leave parallel branches
			// without a split and join.
			if (template.getSuccByEdgeType(split.getID(), ET_CONTROL).length != 1) {
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getBranchIdentifier(checkReport.getBase(), split, join) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "DelegationNotPossible", BUNDLE,
							DeleteBorderNodes.class, split, join);
				}

				isPossible = false;
			}
		}

		return isPossible;
	}

	/**
	 * Checks if this {@link ChangeOperation} can be applied to the given process
	 * <code>Instance</code>.
	 * 
	 * @param instance
	 *           The instance to be checked against.
	 * @param split
	 *           The split node of the block whose border nodes are deleted.
	 * @param join
	 *           The join node of the block whose border nodes are deleted.
	 * 
	 * @return True if this <code>ChangeOperation</code> can be applied to the
	 *         given instance.
	 */
	public static boolean isPossible(ChangeableInstance instance, Node split, Node join) {
		return isPossible(instance, split, join, null);
	}

	/**
	 * Checks if this {@link ChangeOperation} can be applied to the given process
	 * <code>Instance</code>.
	 * 
	 * @param instance
	 *           The instance to be checked against.
	 * @param split
	 *           The split node of the block whose border nodes are deleted.
	 * @param join
	 *           The join node of the block whose border nodes are deleted.
	 * @param checkReport
	 *           The {@link CheckReport} to which information about this check
	 *           should be added or <code>null</code> if the check reports should
	 *           be not written.
	 * 
	 * @return True if this <code>ChangeOperation</code> can be applied to the
	 *         given instance.
	 */
	public static boolean isPossible(ChangeableInstance instance, Node split, Node join, CheckReport checkReport) {
		boolean isPossible = true;
		// The parameter check runs against the template the instance is based on.
		isPossible = enoughParameter(split, join, instance.getTemplate(), checkReport);

		// Only a join that is activated, activated and suppressed, or not yet activated allows the
		// change; any other state fails without checking the template.
		if (isPossible) {
			// Check the node state of the join node
			if (instance.getNodeState(join.getID()) == ProcessConstants.NodeState.NS_ACTIVATED || instance.getNodeState(join.getID()) == ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
					|| instance.getNodeState(join.getID()) == ProcessConstants.NodeState.NS_NOT_ACTIVATED)

			{
				// Check the properties of the template of the instance
				final Template template = instance.getTemplate();
				isPossible = isPossible(template, split, join, checkReport);
			} else {
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join, "NodeState") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "JoinNodeFalseState", BUNDLE,
							DeleteBorderNodes.class, join, NonLocalisedString.nonLoc(instance.getNodeState(join.getID())));
				}

				isPossible = false;
			}
		}
		return isPossible;
	}

	/**
	 * Applies this {@link ChangeOperation} to the {@link ChangeableTemplate} with
	 * the given parameters.
	 * 
	 * @param session
	 *           An existing session token.
	 * @param template
	 *           The template on which the border nodes are deleted.
	 * @param split
	 *           The split node to be deleted.
	 * @param join
	 *           The join node to be deleted.
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node split, Node join) {
		performOperation(session, template, split, join, null);
	}

	/**
	 * Applies this {@link ChangeOperation} to the {@link ChangeableTemplate} with
	 * the given parameters.
	 * 
	 * @param session
	 *           An existing session token.
	 * @param template
	 *           The template on which the border nodes are deleted.
	 * @param split
	 *           The split node to be deleted.
	 * @param join
	 *           The join node to be deleted.
	 * @param updateManager
	 *           The {@link UpdateManager} which shall be notified about the
	 *           updates or <code>null</code>.
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node split, Node join, UpdateManager updateManager) {
		// The cast routes templates and instances to the same implementation.
		performOperation(session, (ChangePrimitives) template, split, join, updateManager);
	}

	/**
	 * Applies this {@link ChangeOperation} to the {@link ChangeableInstance} with
	 * the given parameters.
	 * 
	 * @param session
	 *           An existing session token.
	 * @param instance
	 *           The instance on which the border nodes are deleted.
	 * @param split
	 *           The split node to be deleted.
	 * @param join
	 *           The join node to be deleted.
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node split, Node join) {
		performOperation(session, instance, split, join, null);
	}

	/**
	 * Applies this {@link ChangeOperation} to the {@link ChangeableInstance} with
	 * the given parameters.
	 * 
	 * @param session
	 *           An existing session token.
	 * @param instance
	 *           The instance on which the border nodes are deleted.
	 * @param split
	 *           The split node to be deleted.
	 * @param join
	 *           The join node to be deleted.
	 * @param updateManager
	 *           The {@link UpdateManager} which shall be notified about the
	 *           updates or <code>null</code>.
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node split, Node join, UpdateManager updateManager) {
		performOperation(session, (ChangePrimitives) instance, split, join, updateManager);
	}

	/**
	 * Applies this {@link ChangeOperation} to the given parameters.
	 * 
	 * @param session
	 *           An existing session token.
	 * @param processGraph
	 *           The process graph on which the border nodes are deleted.
	 * @param split
	 *           The split node to be deleted.
	 * @param join
	 *           The join node to be deleted.
	 * @param updateManager
	 *           The {@link UpdateManager} which shall be notified about the
	 *           updates or <code>null</code>.
	 */

	@SuppressWarnings("deprecation")
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node split, Node join, UpdateManager updateManager) {
		// Get the template, branch ID, split node ID and the inner successor
		// and predecessor for changing the branch ID and split node ID of the
		// nodes between the border nodes
		Template template;
		// For an instance the structure is read from its template; otherwise the graph is the
		// template itself.
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			template = (ChangeableTemplate) processGraph;
		}

		// Read before deletion, because the split node is removed below; the inner nodes take over
		// the split's branch ID and split node ID.
		final int branchID = template.getNodeBranchID(split.getID());
		final int splitNodeID = template.getNodeSplitNodeID(split.getID());
		// isPossible requires exactly one control successor, so splitSucc[0] is the first inner
		// node, or the join if the block is empty.
		final int[] splitSucc = template.getSuccByEdgeType(split.getID(), ET_CONTROL);
		final int[] joinPred = template.getPredByEdgeType(join.getID(), ET_CONTROL);

		boolean nodesExist = false;

		// There are nodes between split and join if they are not directly connected
		if (template.getEdge(split.getID(), join.getID(), ET_CONTROL) == null) {
			nodesExist = true;
		}

		// only relevant when updateManager is provided
		int[] allPred1 = new int[0];
		int[] allSucc1 = new int[0];

		List<DataElementUpdate> dataElementChanges = new ArrayList<>();

		int[] allPred2 = new int[0];
		int[] allSucc2 = new int[0];

		// Only necessary when notifying the UpdateManager
		if (updateManager != null) {
			// Store all changes
			allPred1 = template.getPredByEdgeType(split.getID(), ET_CONTROL, ET_SYNC);
			allSucc1 = template.getSuccByEdgeType(join.getID(), ET_CONTROL, ET_SYNC);
			// One property per access type; every data element read or written by either border
			// node gets its matching reader or writer property fired.
			for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
				final UpdateManager.DataElementProperties prop;
				switch (accessType) {
					case READ:
						prop = UpdateManager.DataElementProperties.DE_READERS;
						break;
					case WRITE:
						prop = UpdateManager.DataElementProperties.DE_WRITERS;
						break;
					case SYSTEM_READ:
						prop = UpdateManager.DataElementProperties.DE_SYSTEM_READERS;
						break;
					case SYSTEM_WRITE:
						prop = UpdateManager.DataElementProperties.DE_SYSTEM_WRITERS;
						break;
					default:
						// Reached only if an access type has no mapping above.
						throw new AssertionError("An unknown access type was found!");
				}
				// A data element accessed by both border nodes, or with several access types, gets
				// one entry per access, so it is announced more than once.
				for (int accessedDataElement : template.getDataElementsForNode(split.getID(), accessType)) {
					dataElementChanges.add(new DataElementUpdate(template.getDataElement(accessedDataElement), prop));
				}
				for (int accessedDataElement : template.getDataElementsForNode(join.getID(), accessType)) {
					dataElementChanges.add(new DataElementUpdate(template.getDataElement(accessedDataElement), prop));
				}
			}

			if (nodesExist) {
				// The first and last inner nodes, whose incoming and outgoing edges change when
				// the borders are removed.
				allPred2 = template.getPredByEdgeType(join.getID(), ET_CONTROL, ET_SYNC);
				allSucc2 = template.getSuccByEdgeType(split.getID(), ET_CONTROL, ET_SYNC);
			}
		}

		// delete border node 1 (split)
		logger.info("calling ChangeOperation DeleteNode");

		// The node type is read before each deletion, while the node is still in the template.
		DeleteNode.performOperation(session, processGraph, split, template.getNodeType(split.getID()), null);

		// delete border node 2 (join)
		logger.info("calling ChangeOperation DeleteNode");

		// The join is deleted only after the split; its type is read before its own deletion.
		DeleteNode.performOperation(session, processGraph, join,
		template.getNodeType(join.getID()), null);

		if (nodesExist) {
			// fire "set branch ID" at processGraph
			logger.info("calling set branch id");
			// Relabels the range from the first to the last inner node with the removed split's
			// branch ID; this must follow both deletions.
			processGraph.setBranchID(splitSucc[0], joinPred[0], false, branchID);

			// fire "set split node ID" at processGraph
			logger.info("calling set split node id");
			// The inner nodes now point to the split node of the enclosing block instead of the
			// removed one.
			processGraph.setSplitNodeID(splitSucc[0], joinPred[0], splitNodeID);
		}

		// Events are fired only after all changes, using the node IDs captured before the
		// deletion.
		if (updateManager != null) {
			for (int pred : allPred1) {
				updateManager.firePropertyChange(template.getNode(pred), UpdateManager.NodeProperties.NODE_OUT_EDGES);
			}
			for (int succ : allSucc1) {
				updateManager.firePropertyChange(template.getNode(succ), UpdateManager.NodeProperties.NODE_IN_EDGES);
			}
			// One event per collected access, so duplicates from the loop above are fired again.
			for (DataElementUpdate update : dataElementChanges) {
				updateManager.firePropertyChange(update.dataElement, update.property);
			}
			if (nodesExist) {
				for (int succ : allSucc2) {
					updateManager.firePropertyChange(template.getNode(succ), UpdateManager.NodeProperties.NODE_IN_EDGES);
				}
				for (int pred : allPred2) {
					updateManager.firePropertyChange(template.getNode(pred), UpdateManager.NodeProperties.NODE_OUT_EDGES);
				}
			}
		}
	}

	/**
	 * Checks whether the given nodes are not <code>null</code> and are
	 * contained in the given template.
	 * <p>
	 * If this is not the case, the given {@link CheckReport} is used to further
	 * describe the occurred problem.
	 * 
	 * @param split
	 *           The split node of the block whose border nodes are deleted.
	 * @param join
	 *           The join node of the block whose border nodes are deleted.
	 * @param template
	 *           The template to be checked against.
	 * @param checkReport
	 *           The report in which information about this check will be added
	 *           or <code>null</code> to not add information about this check.
	 * 
	 * @return <code>true</code> if both nodes are not <code>null</code> and
	 *         contained in the template, <code>false</code> otherwise.
	 */
	private static boolean enoughParameter(Node split, Node join, Template template, CheckReport checkReport) {
		// Reported without affected elements, because a missing node has no identifier.
		if (split == null || join == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "StartAndEndLoopIsNeeded", BUNDLE, DeleteBorderNodes.class);
			}

			return false;
		}

		// Both nodes must belong to this template; an ID from another template fails here.
		if (template.getNode(split.getID()) == null || template.getNode(join.getID()) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "TemplateNotContainsBorderNodes", BUNDLE,
						DeleteBorderNodes.class);
			}

			return false;
		}

		return true;
	}
}
