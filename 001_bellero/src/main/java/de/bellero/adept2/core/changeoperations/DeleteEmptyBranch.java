package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Abstract for deleting empty branch.
 */
public class DeleteEmptyBranch
{

  private static final String        CHECK_ID = "Delete Empty Branch"; //$NON-NLS-1$

  private static final String        BUNDLE   = "de.bellero.adept2.core.changeoperations.COBundle"; //$NON-NLS-1$

  /**
   * The logger
   */
  protected static final Logger      logger   = LoggerTools.getLogger(DeleteEmptyBranch.class);

  /**
   * Returns true if it's possible to remove an empty branch, else false.
   * 
   * @param template the process graph to check
   * @param split first arguments of rule
   * @param join second arguments of rule
   * @return true if it's possible to remove an empty branch, else false
   */
  public static boolean isPossible(Template template, Node split, Node join)
  {
    return isPossible(template, split, join, null);
  }

  /**
   * Returns true if it's possible to remove an empty branch, else false.
   * 
   * @param template the process graph to check
   * @param split first arguments of rule
   * @param join second arguments of rule
   * @param checkReport can be null; if not null all events of the check should be send into this checkreport-object
   * @return true if it's possible to remove an empty branch, else false
   */
  public static boolean isPossible(Template template, Node split, Node join, CheckReport checkReport)
  {
    // Null and membership checks come first; the type checks below call getID() and getNodeType()
    // on both nodes.
    if (!enoughParameter(split, join, template, checkReport))
    {
      return false;
    }
    // The split must be an AND, XOR, deferred XOR or loop-start node; any other type fails with a
    // node-type entry.
    if ((ProcessConstants.NodeType.NT_AND_SPLIT == template.getNodeType(split.getID()))
        || (ProcessConstants.NodeType.NT_XOR_SPLIT == template.getNodeType(split.getID()))
        || (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(split.getID()))
        || (ProcessConstants.NodeType.NT_STARTLOOP == template.getNodeType(split.getID())))
    {

    }
    else
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split, "NodeType") }; //$NON-NLS-1$
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "NodeNotOfTypeSplit", BUNDLE, DeleteEmptyBranch.class, split); //$NON-NLS-1$
      }
      return false;
    }
    // The join must be an AND join, XOR join or loop end; any other type fails.
    if (template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_AND_JOIN) || template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_XOR_JOIN) || template.getNodeType(join.getID()).equals(ProcessConstants.NodeType.NT_ENDLOOP))
    {

    }
    else
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join, "NodeType") }; //$NON-NLS-1$
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "NodeNotOfTypeLoop", BUNDLE, DeleteEmptyBranch.class, join); //$NON-NLS-1$
      }
      return false;
    }

    // The split and join must delimit the same block. On failure the report names the split, the
    // join the split really pairs with, and the given join, so the mismatch is visible.
    if (template.getNodeCorrespondingBlockNodeID(split.getID()) != join.getID())
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split), ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(template.getNodeCorrespondingBlockNodeID(split.getID()))), ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join) }; //$NON-NLS-1$
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "SplitAndJoinNodeAreNotCorresponding", BUNDLE, DeleteEmptyBranch.class, split, join); //$NON-NLS-1$
      }
      return false;
    }
    // Only control edges count as branches; other edge types leaving the split are ignored here.
    int[] succ = template.getSuccByEdgeType(split.getID(), ProcessConstants.EdgeType.ET_CONTROL);
    // With fewer than two control successors, the split-to-join edge is the only branch. Removing
    // it would leave the split with no outgoing control edge, so it is refused. A loop start gets
    // its own message because its single edge to the loop end is never deletable.
    if (succ.length < 2)
    {
      if (checkReport != null)
      {
        if (template.getNodeType(split.getID()) == ProcessConstants.NodeType.NT_STARTLOOP)
        {
          URI[] affectedElements = { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), split, join, ProcessConstants.EdgeType.ET_CONTROL) }; //$NON-NLS-1$
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "EdgeBetweenLoopStartAndEndNodeCanNotDeleted", BUNDLE, DeleteEmptyBranch.class); //$NON-NLS-1$
        }
        else
        {
          URI[] affectedElements = { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), split, join, ProcessConstants.EdgeType.ET_CONTROL) }; //$NON-NLS-1$
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "EdgeBetweenSplitAndJoinNodeCanNotDeleted", BUNDLE, DeleteEmptyBranch.class, split, join); //$NON-NLS-1$
        }
      }
      return false;
    }
    else
    {
      boolean directPred = false;
      // The branch is empty only if the join is a direct control successor of the split. A branch
      // holding any node reaches the join through that node instead.
      for (int succID : succ)
      {
        if (succID == join.getID())
        {
          directPred = true;
          break;
        }
      }
      if (!directPred)
      {
        if (checkReport != null)
        {
          URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), split), ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join) }; //$NON-NLS-1$
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "SplitAndJoinNodeAreNotConnected", BUNDLE, DeleteEmptyBranch.class, split, join); //$NON-NLS-1$
        }
        return false;
      }
    }

    return true;
  }

  /**
   * Returns true if it's possible to remove an empty branch, else false.
   * 
   * @param instance the process graph to check
   * @param split first arguments of rule
   * @param join second arguments of rule
   * @return true if it's possible to remove an empty branch, else false
   */
  public static boolean isPossible(ChangeableInstance instance, Node split, Node join)
  {
    return isPossible(instance, split, join, null);
  }

  /**
   * Returns true if it's possible to remove an empty branch, else false.
   * 
   * @param instance the process graph to check
   * @param split first arguments of rule
   * @param join second arguments of rule
   * @param checkReport can be null; if not null all events of the check should be send into this checkreport-object
   * @return true if it's possible to remove an empty branch, else false
   */
  public static boolean isPossible(ChangeableInstance instance, Node split, Node join, CheckReport checkReport)
  {
    // Runs before the state check so that a null split or join is reported instead of failing on
    // getID().
    if (!enoughParameter(split, join, instance.getTemplate(), checkReport))
    {
      return false;
    }
    // Instance rule: the join must not have started yet. Only activated, activated-suppressed and
    // not-activated states allow the change; any other state fails with the state in the message.
    if ((instance.getNodeState(join.getID()) != ProcessConstants.NodeState.NS_ACTIVATED) && (instance.getNodeState(join.getID()) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR) && (instance.getNodeState(join.getID()) != ProcessConstants.NodeState.NS_NOT_ACTIVATED))
    {
      if (checkReport != null)
      {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), join, "NodeState") }; //$NON-NLS-1$
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "NodeAsTargetOfBranchFalseState", BUNDLE, DeleteEmptyBranch.class, join, NonLocalisedString.nonLoc(instance.getNodeState(join.getID()))); //$NON-NLS-1$
      }
      return false;
    }
    Template template = instance.getTemplate();
    // The structural rules are the same as for a template and are checked against the instance's
    // template.
    return isPossible(template, split, join, checkReport);
  }

  /**
   * Executes the operation on the specified template
   * 
   * @param template the process graph to perform operation
   * @param split first arguments of rule
   * @param join second arguments of rule
   */
  public static void performOperation(ChangeableTemplate template, Node split, Node join)
  {
    performOperation(template, split, join, null);
  }

  /**
   * Executes the operation on the specified template
   * 
   * @param template the process graph to perform operation
   * @param split first arguments of rule
   * @param join second arguments of rule
   * @param updateManager the updatemanager which sends the update events
   */
  public static void performOperation(ChangeableTemplate template, Node split, Node join, UpdateManager updateManager)
  {
    // The cast selects the ChangePrimitives overload. Without it, the call resolves to this same
    // method and recurses without end.
    performOperation((ChangePrimitives) template, split, join, updateManager);
  }

  /**
   * Executes the operation on the specified instance
   * 
   * @param instance the process graph to perform operation
   * @param split first arguments of rule
   * @param join second arguments of rule
   */
  public static void performOperation(ChangeableInstance instance, Node split, Node join)
  {
    performOperation(instance, split, join, null);
  }

  /**
   * Executes the operation on the specified instance
   * 
   * @param instance the process graph to perform operation
   * @param split first arguments of rule
   * @param join second arguments of rule
   * @param updateManager the updatemanager which sends the update events
   */
  public static void performOperation(ChangeableInstance instance, Node split, Node join, UpdateManager updateManager)
  {
    // Same cast as for templates; without it this method would call itself.
    performOperation((ChangePrimitives) instance, split, join, updateManager);

  }

  /**
   * Executes the operation on the specified graph
   * 
   * @param processGraph the process graph to perform operation
   * @param split the split node of the empty branch
   * @param join the join node of the empty branch
   * @param updateManager the updatemanager which sends the update events, can be NULL
   */
  protected static void performOperation(ChangePrimitives processGraph, Node split, Node join, UpdateManager updateManager)
  {
    logger.info("calling ChangePrimitive \"removeEdge\""); //$NON-NLS-1$
    // No checks are repeated here. Callers are expected to have got true from isPossible first,
    // since this only removes the split-to-join control edge.
    processGraph.removeEdge(split.getID(), join.getID(), ProcessConstants.EdgeType.ET_CONTROL);
    // Both ends changed, so listeners hear the split's outgoing edges and the join's incoming
    // edges changed; with no update manager nothing is fired.
    if (updateManager != null)
    {
      updateManager.firePropertyChange(split, UpdateManager.NodeProperties.NODE_OUT_EDGES);
      updateManager.firePropertyChange(join, UpdateManager.NodeProperties.NODE_IN_EDGES);
    }
  }

  /**
   * Checks if split and join is existing in this process graph.
   * 
   * @param split - the split node
   * @param join - the join node
   * @param template - the process graph to proof if it contains split and join
   * @param checkReport can be null; if not null all events of the check should be send into this checkreport-object
   * @return true if split and join is existing in this process graph else false
   */
  private static boolean enoughParameter(Node split, Node join, Template template, CheckReport checkReport)
  {
    // Null is tested first because every later check dereferences split and join.
    if ((split == null) || (join == null))
    {
      if (checkReport != null)
      {
        // No node exists to point at, so the entry carries no affected elements.
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[] {}, "NotEnoughSelectedNodesSplitAndJoinAreNeeded", BUNDLE, DeleteEmptyBranch.class); //$NON-NLS-1$
      }
      return false;
    }
    // Nodes are looked up by ID, so a Node from another graph with an ID unknown here fails. One
    // whose ID exists here is accepted.
    if ((template.getNode(split.getID()) == null) || (template.getNode(join.getID()) == null))
    {
      if (checkReport != null)
      {
        // The report entry points at the whole process graph, because one of the nodes is not part
        // of it.
        URI[] affectedElements = { checkReport.getBase() };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "TemplateNotContainsSplitAndJoinNode", BUNDLE, DeleteEmptyBranch.class, split, join); //$NON-NLS-1$
      }
      return false;
    }
    return true;
  }
}
