package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks the assignment of decision IDs to control flow edges: whether every control flow edge gets a decision ID assigned and whether every
 * decision ID is assigned only once.
 */
public class EdgeAssignmentCheck implements ProcessTemplateCheck {

  protected static final String CHECK_ID = "Edge assigment consistency check.";

  private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

  public EdgeAssignmentCheck() {
    super();
  }

  /**
   * Without a report, the entries go to a report of their own, which is dropped; only the result
   * tells whether the check passed.
   */
  @Override
  public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
    if (checkReport == null) {
      checkReport = new CheckReport(null);
    }
    // These collections are reused for each XOR node and cleared before use, so no IDs carry over
    // between nodes.
    Set<Long> unassignedIDs = new HashSet<>();
    List<Long> assignedIDs = new ArrayList<>();
    List<Long> allIDs = new ArrayList<>();
    boolean result = true;
    // iterate over every XOR node
    for (Node node : template.getNodes()) {
      int nodeID = node.getID();
      ProcessConstants.NodeType type = template.getNodeType(nodeID);
      // XOR splits without an executable business process, or whose process is not a decision
      // activity, are skipped entirely.
      if (ProcessConstants.NodeType.NT_XOR_SPLIT == type && node.getExecutableBusinessProcess() != null) {
        if (!(node.getExecutableBusinessProcess() instanceof DecisionActivity)) {
          continue;
        }
        DecisionActivity activity = (DecisionActivity) node.getExecutableBusinessProcess();
        // only decision activity XOR nodes carry decision objects
        if (activity.getType() != EBPType.DECISION_ACTIVITY) {
          continue;
        }

        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node,
            "branchID") };

        unassignedIDs.clear();
        try {
          allIDs.clear();
          addLongArrayToCollection(activity.getDecisionIDs(), allIDs);
          // every decision ID should be assigned exactly once
          unassignedIDs.addAll(allIDs);

          List<Long> edgeCodes = new ArrayList<>();
          for (int succ : template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL)) {
            Edge edge = template.getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_CONTROL);
            edgeCodes.add(edge.getEdgeCode());
          }
          // Also consider the default branch.
          // An XOR block does not need to have a default branch,
          // so the default branch does not necessarily need a decision ID.
          // However, it may have one assigned.
          edgeCodes.add(Long.MIN_VALUE);

          for (long edgeCode : edgeCodes) {
            assignedIDs.clear();
            addLongArrayToCollection(activity.getDecisionID(edgeCode), assignedIDs);
            // A missing decision ID is only a warning and does not set the result to false.
            if (assignedIDs.size() == 0 && edgeCode != Long.MIN_VALUE) {
              // only a problem if no decision ID is assigned at all
              LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.WARNING,
                  affectedElements, "NoDecisionID", BUNDLE, EdgeAssignmentCheck.class,
                  NonLocalisedString.nonLoc(edgeCode));
              continue;
            }
            // An assigned ID that is no longer unassigned was either claimed by an earlier edge
            // (it is in allIDs) or never declared. With allIDs {1,2}, edge A gets {1} and edge B
            // gets {1,3}: 1 is "MultipleEdges" and 3 is "UnknownDecisionID", whose entry names the
            // edge code.
            if (!unassignedIDs.containsAll(assignedIDs)) {
              Set<Long> doublyAssigned = new HashSet<>(assignedIDs);
              doublyAssigned.removeAll(unassignedIDs);
              for (Long id : doublyAssigned) {
                if (allIDs.contains(id)) {
                  // doubly assigned ID
                  LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                      affectedElements, "MultipleEdges", BUNDLE, EdgeAssignmentCheck.class,
                      NonLocalisedString.nonLoc(id));
                } else {
                  // unknown decision ID
                  LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                      affectedElements, "UnknownDecisionID", BUNDLE, EdgeAssignmentCheck.class,
                      NonLocalisedString.nonLoc(edgeCode));
                }
              }
              result = false;
            }
            // removing assigned IDs
            unassignedIDs.removeAll(assignedIDs);
          }

          // IDs that no edge claimed are each reported as "NoEdge".
          if (unassignedIDs.size() > 0) {
            for (Long id : unassignedIDs) {
              LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                  affectedElements, "NoEdge", BUNDLE, EdgeAssignmentCheck.class, NonLocalisedString.nonLoc(id));
            }
            // there are still unassigned IDs
            result = false;
          }
        } catch (Exception e) {
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
              affectedElements, "GeneralError", BUNDLE, EdgeAssignmentCheck.class, NonLocalisedString.nonLoc(e));
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * A null array adds nothing.
   */
  private void addLongArrayToCollection(long[] array, Collection<Long> coll) {
    if (array != null) {
      for (long l : array) {
        coll.add(l);
      }
    }
  }

}
