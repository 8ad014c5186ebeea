package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Toggles a sync edge from pred to succ on a template or an instance: an existing edge is removed,
 * otherwise one is added. isPossible only checks and performOperation only changes;
 * performOperation never calls isPossible itself.
 */
public class ToggleSyncEdge {

    protected static final Logger                   logger   = LoggerTools.getLogger(ToggleSyncEdge.class);

    /**
     * Entry ID for every report entry written here. BUNDLE names the resource bundle that resolves
     * the message keys.
     */
    private static final String CHECK_ID = "Toggle Sync Edge";
    private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

    /**********************************************************************
     * ANALYZE TOGGLE SYNC EDGE OPERATION ON TEMPLATE LEVEL
     **********************************************************************/

    /**
     * Analyzes behavior of toggle sync edge-operation for the given process
     * template.
     *
     * @see {@link ToggleSyncEdge#isPossible(Template, Node, Node, CheckReport)}
     */
    public static boolean isPossible(Template template, Node pred, Node succ) {
        // Without a report the result is the same; only no entries are recorded.
        return isPossible(template, pred, succ, null);
    }


    /**
     * Analyzes behavior of toggle sync edge-operation for the given process
     * template. For details, see documentation in {@link ToggleSyncEdge}.
     *
     * @param template The process template which is used as basis for the check.
     * @param pred The start node of the sync edge which has to be inserted or which has to be removed.
     * @param succ The end node of the sync edge which has to be inserted or which has to be removed.
     *
     * @return {@code true}, if the toggle sync edge operation is able to be performed on the
     *         given process template; {@code false} otherwise
     */
    public static boolean isPossible(Template template, Node pred, Node succ, CheckReport checkReport) {

        // Check validity of given parameters
        if (!enoughParameter(pred, succ, template, checkReport))
            return false;

        // Firstly, check if input node pair is already connected by sync edge between source and destination
        if (template.getEdge(pred.getID(), succ.getID(), ProcessConstants.EdgeType.ET_SYNC) != null)
            return true;

        // 1. Check if targets are same node
        if (pred.getID() == succ.getID()) {
            // Every failure branch writes its entry only when a report is given, so the returned
            // value never depends on the report.
            if(checkReport != null) {
                URI[] affectedElements = {};
                affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };

                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        ResultType.FAILURE,
                        affectedElements,
                        "GivenNodesAreEqual",
                        BUNDLE,
                        ToggleSyncEdge.class,
                        pred, succ);
            }
            return false;
        }

        // 2. Check if predecessor and successor node are in same branch
        if (template.getNodeBranchID(pred.getID()) == template.getNodeBranchID(succ.getID())) {
            // Nodes with the same branch ID are rejected outright; a sync edge may only join nodes
            // whose branch IDs differ.
            if(checkReport != null) {
                URI[] affectedElements = {};
                affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred, "branchID"),
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ, "branchID") };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        ResultType.FAILURE,
                        affectedElements,
                        "GivenNodesSameBranch",
                        BUNDLE,
                        ToggleSyncEdge.class,
                        pred, succ);
            }
            return false;
        }

        // Check all following requirements only when the selected nodes have legal node types
        if (       template.getNodeType(pred.getID())  != ProcessConstants.NodeType.NT_STARTFLOW
                && template.getNodeType(pred.getID())  != ProcessConstants.NodeType.NT_ENDFLOW
                && template.getNodeType(succ.getID())  != ProcessConstants.NodeType.NT_STARTFLOW
                && template.getNodeType(succ.getID())  != ProcessConstants.NodeType.NT_ENDFLOW
                // Special case: pred is startLoop
                && template.getNodeType(pred.getID())  != ProcessConstants.NodeType.NT_STARTLOOP
                // Special case: pred is endLoop
                && template.getNodeType(pred.getID())  != ProcessConstants.NodeType.NT_ENDLOOP
                ) {
            // Node types are legal.

        }
        else {
            // Neither endpoint may be a start or end flow node. Only pred is also barred from
            // being a loop start or loop end; succ may be either.
            if(checkReport != null) {
                URI[] affectedElements = {};
                affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred, "NodeType"),
                        ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ, "NodeType") };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        ResultType.FAILURE,
                        affectedElements,
                        "GivenNodesIllegalType",
                        BUNDLE,
                        ToggleSyncEdge.class,
                        pred, succ);
            }
            return false;
        }

        // Check if target nodes are part of a block structure
        // -> If the nodes belong to a block structure, check following other requirements

        // 9. sync edge does not lead to cycle
        if (template.getEdge(succ.getID(), pred.getID(), ProcessConstants.EdgeType.ET_SYNC) != null) {
            // Only a direct sync edge from succ back to pred is caught here.
            if(checkReport != null) {
                URI[] affectedElements = {};
                affectedElements = new URI[] { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), succ, pred, ProcessConstants.EdgeType.ET_SYNC) };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        ResultType.FAILURE,
                        affectedElements,
                        "SyncEdgeBetwGivenNodesLeadsToACycle",
                        BUNDLE,
                        ToggleSyncEdge.class,
                        pred, succ);
            }
            return false;
        }

        // 8. not crossing loop edge block boundaries
        {
            // Maps a branch ID to the node on pred's ancestor chain lying in that branch: pred
            // itself for its own branch, otherwise the enclosing split node. Example: pred in
            // branch 3 under split S, which lies in branch 1, gives {3 -> pred, 1 -> S}. The start
            // flow node is never added.
            Map<Integer, Integer> predSplitIDs = new HashMap<Integer, Integer>();
            // Store the split node ID of every block that contains the pred node, keyed by branch ID
            int splitNode = pred.getID();
            do {
                predSplitIDs.put(template.getNodeBranchID(splitNode), splitNode);
                // Steps outward to the split of the enclosing block. The walk stops once that
                // split is the start flow node.
                splitNode = template.getNodeSplitNodeID(splitNode);
            } while (template.getNodeType(splitNode) != ProcessConstants.NodeType.NT_STARTFLOW);

            // Check against different loop blocks
            Set<StructuredEdge> loopEdges = template.getEdgeStructure(ProcessConstants.EdgeType.ET_LOOP);
            // A loop edge runs from loop end (source) to loop start (destination), so the source
            // gives the upper and the destination the lower topological bound.
            for (StructuredEdge lEdge : loopEdges) {
                int loopEndTopID = template.getNodeTopologicalID(lEdge.getSourceNodeID());
                int loopStartTopID = template.getNodeTopologicalID(lEdge.getDestinationNodeID());
                int srcTopID = template.getNodeTopologicalID(pred.getID());
                int destTopID = template.getNodeTopologicalID(succ.getID());
                // If only one of source and destination lies inside the loop block, the sync edge crosses its boundaries
                if (srcTopID > loopStartTopID && srcTopID < loopEndTopID)
                    if (destTopID >= loopStartTopID && destTopID <= loopEndTopID)
                        continue;
                    else {
                        if(checkReport != null) {
                            Node lStart = template.getNode(lEdge.getDestinationNodeID());
                            Node lEnd = template.getNode(lEdge.getSourceNodeID());

                            URI[] affectedElements = {};
                            affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                                    ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ),
                                    ProcessElementIdentifierTools.getBlockIdentifier(checkReport.getBase(), lStart, lEnd) };
                            LocalisedCheckReport.addLocalisedReportEntry(
                                    checkReport,
                                    CHECK_ID,
                                    ResultType.FAILURE,
                                    affectedElements,
                                    "SyncEdgeBetwGivenNodesCrossesBoundariesOfLoopBlock",
                                    BUNDLE,
                                    ToggleSyncEdge.class,
                                    pred,succ,lStart,lEnd);
                        }
                        return false;
                    }
                // Reached when pred is not strictly inside this loop. succ strictly inside it then
                // crosses the boundary. Example: pred 5, succ 15 with the loop above fails.
                if (destTopID > loopStartTopID && destTopID < loopEndTopID) {
                    if(checkReport != null) {
                        Node lStart = template.getNode(lEdge.getDestinationNodeID());
                        Node lEnd = template.getNode(lEdge.getSourceNodeID());

                        URI[] affectedElements = {};
                        affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                                ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ),
                                ProcessElementIdentifierTools.getBlockIdentifier(checkReport.getBase(), lStart, lEnd) };
                        LocalisedCheckReport.addLocalisedReportEntry(
                                checkReport,
                                CHECK_ID,
                                ResultType.FAILURE,
                                affectedElements,
                                "SyncEdgeBetwGivenNodesCrossesBoundariesOfLoopBlock",
                                BUNDLE,
                                ToggleSyncEdge.class,
                                pred,succ,lStart,lEnd);
                    }
                    return false;
                }
            }

            // 3. test if target nodes belong to the same split block -> Are connected by an AND split gateway in the template?
            // 1st Step: search target nodes belong to a common split block
            splitNode = succ.getID();
            boolean splitNodeFound = false;
            do {
                // There is a target node in the same branch (split block) like the source node
                if (predSplitIDs.containsKey(template.getNodeBranchID(splitNode))) {
                    // -> Now, check if it is the same node - if so, both nodes are on the same level in the flow of execution
                    if (splitNode == predSplitIDs.get(template.getNodeBranchID(splitNode))) {
                        // The common split must be an AND split, so that pred and succ run in
                        // parallel. It must also not be pred. If pred is an AND split and succ
                        // lies in one of its branches, the walk reaches pred and is rejected here.
                        if (template.getNodeType(splitNode).equals(ProcessConstants.NodeType.NT_AND_SPLIT) && !(splitNode == pred.getID())) {
                            // -> This is an AndSplit so they are both executed in parallel. Thus, we take that together with succ
                            // along with the fact that they are not the same then they must be in different branches of AndSplit.
                            splitNodeFound = true;
                            // Leaving early keeps splitNodeFound true; the loop condition alone
                            // would end the walk at the start flow node.
                            break;
                        } else {
                            // -> No AND split or split node is pred itself. Not applicable
                            if(checkReport != null) {
                                URI[] affectedElements = {};
                                affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(splitNode), "NodeType") };
                                LocalisedCheckReport.addLocalisedReportEntry(
                                        checkReport,
                                        CHECK_ID,
                                        ResultType.FAILURE,
                                        affectedElements,
                                        "SplitNodeMustBeOfTypeAndSplit",
                                        BUNDLE,
                                        ToggleSyncEdge.class,
                                        pred , template.getNode(splitNode), NonLocalisedString.nonLoc(template.getNodeType(splitNode)));
                            }
                            return false;
                        }
                    } else {
                        // -> Target nodes are at different levels - this is not allowed.
                        if(checkReport != null) {
                            String message;

                            // Chooses the message by whether pred precedes succ over control edges
                            // alone.
                            if (template.isTransPredOf(pred.getID(), succ.getID(), EdgeType.ET_CONTROL)) {
                                message = "NodeIsPredOfSuccNode";
                            } else {
                                message = "NodeIsSuccOfSuccNode";
                            }

                            URI[] affectedElements = {};
                            affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                                    ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };
                            LocalisedCheckReport.addLocalisedReportEntry(
                                    checkReport,
                                    CHECK_ID,
                                    ResultType.FAILURE,
                                    affectedElements,
                                    message,
                                    BUNDLE,
                                    ToggleSyncEdge.class,
                                    pred, succ);
                        }
                        return false;
                    }
                }
                // Continues with the split of the block that encloses the current node.
                splitNode = template.getNodeSplitNodeID(splitNode);
            } while (template.getNodeType(splitNode) != ProcessConstants.NodeType.NT_STARTFLOW);

            // There was no AND-split found to link pred and succ
            if (!splitNodeFound) {
                if(checkReport != null) {
                    URI[] affectedElements = {};
                    affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };
                    LocalisedCheckReport.addLocalisedReportEntry(
                            checkReport,
                            CHECK_ID,
                            ResultType.FAILURE,
                            affectedElements,
                            "NodesNotHaveAndSplitNode",
                            BUNDLE,
                            ToggleSyncEdge.class,
                            pred, succ);
                }
                return false;
            }

            // Rejected when isTransPredOf holds for pred and succ over control and sync edges
            // together. This runs after the AND split has been found, so it only concerns nodes in
            // parallel branches.
            if (template.isTransPredOf(pred.getID(), succ.getID(), ProcessConstants.EdgeType.ET_CONTROL, ProcessConstants.EdgeType.ET_SYNC)) {
                // That is a kind of cycle, leading to a deadlock
                if(checkReport != null) {
                    URI[] affectedElements = {};
                    affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), pred),
                            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ) };
                    LocalisedCheckReport.addLocalisedReportEntry(
                            checkReport,
                            CHECK_ID,
                            ResultType.FAILURE,
                            affectedElements,
                            "SyncEdgeBetwGivenNodesLeadsToADeadlock",
                            BUNDLE,
                            ToggleSyncEdge.class,
                            pred, succ);
                }
                return false;
            }
        }

        // All checks passed, or none were reached because the edge already existed and would be
        // removed.
        return true;
    }

    /******************************************************************************
     * ANALYZE TOGGLE SYNC EDGE OPERATION ON INSTANCE LEVEL
     ******************************************************************************/

    /**
     * Analyzes behavior of toggle sync edge-operation for the given process
     * instance.
     *
     * @see {@link ToggleSyncEdge#isPossible(Template, Node, Node, CheckReport)}
     */
    public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ) {
        return isPossible(instance, pred, succ, null);
    }

    /**
     * Adds a state check on succ in the running instance to the template checks. The parameters
     * are validated first, so a null node is reported before any state lookup.
     */
    public static boolean isPossible(ChangeableInstance instance, Node pred, Node succ, CheckReport checkReport) {
        // Check if state of target node(s) allows toggle edge operation:
        // 1. The target node is in activated state.
        // 2. The target node is in activated-suppressed state.
        // 3. The target node is in not-activated state.

        // Check validity of given parameters
        if (!enoughParameter(pred, succ, instance.getTemplate(), checkReport))
            return false;

        Template template = instance.getTemplate();
        // Activated and activated-suppressed are allowed, and so is not activated. Any other state
        // of succ fails.
        if ( instance.getNodeState(succ.getID()) == NodeState.NS_ACTIVATED
            || instance.getNodeState(succ.getID()) == NodeState.NS_ACTIVATED_SUPPR ) {
        } else if (instance.getNodeState(succ.getID()) == NodeState.NS_NOT_ACTIVATED ){
            // that's ok, since we have no edge yet
        } else {
            if(checkReport != null) {
                URI[] affectedElements = {};
                affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succ, "NodeState") };
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        ResultType.FAILURE,
                        affectedElements,
                        "FalseStateOfNodeTargetForSyncEdge",
                        BUNDLE,
                        ToggleSyncEdge.class,
                        succ, NonLocalisedString.nonLoc(instance.getNodeState(succ.getID())));
            }
            return false;
        }

        // The template check returns true at once for an existing edge. Removing an edge on an
        // instance is then limited only by the state check above.
        return isPossible(template, pred, succ, checkReport);
    }

    /******************************************************************************
     * PERFORM TOGGLE SYNC EDGE OPERATION ON TEMPLATE LEVEL
     ******************************************************************************/

    /**
     * Performs the toggle sync edge-operation on the given process
     * template.
     *
     * @see {@link ToggleSyncEdge#performOperation(SessionToken, ChangeableTemplate, Node, Node, UpdateManager)}
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, Node pred, Node succ) {
        performOperation(session, template, pred, succ, null);
    }

    /**
     * Performs the toggle sync edge-operation on the given process
     * template. For details, see documentation in {@link ToggleSyncEdge}.
     * 
     * @param session The {@link SessionToken} of the current session.
     * @param template The {@link ChangeableTemplate} which has to be changed by performing the operation.
     * @param pred The start node of the sync edge which has to be inserted or which has to be removed.
     * @param succ The end node of the sync edge which has to be inserted or which has to be removed.
     * @param updateManager The {@link UpdateManager} which is notified about the changes; may be {@code null}.
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, Node pred, Node succ, UpdateManager updateManager) {
        // The cast selects the protected overload. Without it the call would resolve to this same
        // method and recurse without end.
        performOperation(session, (ChangePrimitives) template, pred, succ, updateManager);
    }

    /******************************************************************************
     * PERFORM TOGGLE SYNC EDGE OPERATION ON INSTANCE LEVEL
     ******************************************************************************/

    /**
     * Performs the toggle sync edge-operation on the given process
     * instance.
     *
     * @see {@link ToggleSyncEdge#performOperation(SessionToken, ChangeableInstance, Node, Node, UpdateManager)}
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, Node pred, Node succ) {
        performOperation(session, instance, pred, succ, null);
    }

    /**
     * Performs the toggle sync edge-operation on the given process
     * instance. For details, see documentation in {@link ToggleSyncEdge}.
     * 
     * @param session The {@link SessionToken} of the current session.
     * @param instance The {@link ChangeableInstance} which has to be changed by performing the operation.
     * @param pred The start node of the sync edge which has to be inserted or which has to be removed.
     * @param succ The end node of the sync edge which has to be inserted or which has to be removed.
     * @param updateManager The {@link UpdateManager} which is notified about the changes; may be {@code null}.
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, Node pred, Node succ, UpdateManager updateManager) {
        // The cast selects the protected overload and avoids self-recursion. Afterwards succ is
        // set to not activated whatever its former allowed state, so its activation no longer
        // rests on the incoming edges it had before the toggle.
        performOperation(session, (ChangePrimitives) instance, pred, succ, updateManager);
        // reset the state of the target node
        instance.setNodeState(succ.getID(), NodeState.NS_NOT_ACTIVATED);
        // The state change is applied even without a manager; only the event is skipped.
        if (updateManager != null)
            ChangeOperationTools.fireNodeStateChangedEvent(updateManager, instance, succ);
    }

    /******************************************************************************
     * INTERNAL METHODS
     ******************************************************************************/

    /**
     * Removes the sync edge between the given nodes if it exists, otherwise adds one.
     *
     * @param session The {@link SessionToken} of the current session.
     * @param processGraph The process graph which has to be changed by performing the operation.
     * @param pred The start node of the sync edge which has to be inserted or which has to be removed.
     * @param succ The end node of the sync edge which has to be inserted or which has to be removed.
     * @param updateManager The {@link UpdateManager} which is notified about the changes; may be {@code null}.
     */
    protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node pred, Node succ, UpdateManager updateManager) {
        // Edge lookup uses the template, while the change itself goes through processGraph. For an
        // instance this is the instance, not its template.
        Template template;

        // An instance is tested first so that its template is used for the lookup.
        if (processGraph instanceof ChangeableInstance) {
            template = ((ChangeableInstance) processGraph).getTemplate();
        } else {
            // Any other graph must be a ChangeableTemplate, otherwise the cast throws
            // ClassCastException. The public overloads only pass instances and templates.
            template = (ChangeableTemplate) processGraph;
        }

        // Check if there is already a valid sync Edge that needs to be removed
        if (template.getEdge( pred.getID(), succ.getID(), ProcessConstants.EdgeType.ET_SYNC) != null) {
            // remove the sync edge
            processGraph.removeEdge(pred.getID(), succ.getID(), ProcessConstants.EdgeType.ET_SYNC);
        }
        // Else a sync Edge has to be generated
        else {
            // A fresh edge object is created for each addition, using the session.
            Edge newSyncEdge = ChangeOperationTools.createSimpleEdgeObject(session, ProcessConstants.EdgeType.ET_SYNC);
            logger.info("calling ChangePrimitive addEdge");
            // add the sync edge
            processGraph.addEdge(pred.getID(), succ.getID(), newSyncEdge);
        }

        // The updateManager might be null!
        if (updateManager != null) {
            // Both endpoints change, pred in its outgoing and succ in its incoming edges. The
            // events are fired after a removal as well as after an addition.
            updateManager.firePropertyChange(pred, UpdateManager.NodeProperties.NODE_OUT_EDGES);
            updateManager.firePropertyChange(succ, UpdateManager.NodeProperties.NODE_IN_EDGES);
        }
    }

    private static boolean enoughParameter(Node pred, Node succ, Template template, CheckReport checkReport) {
        if (pred == null || succ == null) {
            if(checkReport != null) {
                // No node is available to identify, so the entry lists no affected elements.
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        ResultType.FAILURE,
                        new URI[] {},
                        "NotEnoughSelectedNodesSyncEdgeStartAndEndAreNeeded",
                        BUNDLE,
                        ToggleSyncEdge.class);
            }

            return false;
        }

        // Membership is checked by node ID in the template, not by object identity of the passed
        // nodes.
        if (template.getNode(pred.getID()) == null || template.getNode(succ.getID()) == null) {
            if(checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(
                        checkReport,
                        CHECK_ID,
                        ResultType.FAILURE,
                        new URI[] {},
                        "TemplateNotContainSourceNodes",
                        BUNDLE,
                        ToggleSyncEdge.class);
            }

            return false;
        }

        return true;
    }
}
