/*
 * Cross-checks the template's stored list of structured edges against the control, sync and loop
 * edges found through each node's successor lookups. The structured edges are copied into a set,
 * and each real edge found while walking the nodes consumes its matching entry through
 * findAndRemoveStructuredEdge. That helper also verifies that the template returns the very Edge
 * object the entry holds. Entries still in the set afterwards had no matching successor and are
 * reported as missing. Findings are logged at WARNING without a report and at FINE with one, and
 * any finding makes the result false.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks whether the list of StructuredEdge objects stored by the Template is consistent with the edges in that Template.
 */
public class EdgeStructureCheck implements ProcessTemplateCheck {

  private static final String CHECK_ID = "Edge structure consistency check.";

  private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

  protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

  @Override
  public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
    boolean allOK = true;
    // Without a report the log is the only place findings appear, so the level is raised to
    // WARNING; with a report they are logged only at FINE.
    Level l = null == checkReport ? Level.WARNING : Level.FINE;
    // The set is consumed by removals, so a new collection is built; removing from it leaves the
    // template's own list unchanged.
    Set<StructuredEdge> edgeStructure = new HashSet<>(template.getEdgeStructure());
    for (Node node : template.getNodes()) {
      int nodeID = node.getID();
      // checking control edges
      int[] c_succs = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL);
      // Each successor found must consume one set entry. The loop goes on after a failure so that
      // every mismatch is reported, not just the first.
      for (int succ : c_succs) {
        if (!findAndRemoveStructuredEdge(template, nodeID, succ, ProcessConstants.EdgeType.ET_CONTROL, edgeStructure,
            checkReport)) {
          allOK = false;
        }
      }
      // checking sync edges
      int[] sync_succs = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_SYNC);
      for (int succ : sync_succs) {
        if (!findAndRemoveStructuredEdge(template, nodeID, succ, ProcessConstants.EdgeType.ET_SYNC, edgeStructure,
            checkReport)) {
          allOK = false;
        }
      }
      // checking loop edges
      int[] loop_succs = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_LOOP);
      for (int succ : loop_succs) {
        if (!findAndRemoveStructuredEdge(template, nodeID, succ, ProcessConstants.EdgeType.ET_LOOP, edgeStructure,
            checkReport)) {
          allOK = false;
        }
      }
    }
    // Leftovers are stored edges for which no successor of that type was found. A stored control
    // edge 3->5, when node 3 lists no control successor 5, stays in the set and ends up here.
    if (!edgeStructure.isEmpty()) {
      for (StructuredEdge edge : edgeStructure) {
        String msg = "MissingEdge";
        Node s = template.getNode(edge.getSourceNodeID());
        Node d = template.getNode(edge.getDestinationNodeID());
        if (checkReport != null) {
          URI[] affectedElements = {
            ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), s, d, edge.getEdgeType()) };
          LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
            affectedElements, msg, BUNDLE, EdgeStructureCheck.class, s, d,
            NonLocalisedString.nonLoc(edge.getEdgeType()));
        }
        msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, EdgeStructureCheck.class,
          checkReport, s, d, NonLocalisedString.nonLoc(edge.getEdgeType()));
        // Logged whether or not a report exists; only the level differs.
        logger.log(l, msg);
      }
      allOK = false;
    }
    // The summary is logged at FINER on success and at FINE on failure.
    if (allOK) {
      logger.finer(CHECK_ID + " ok.");
    } else {
      logger.fine(CHECK_ID + " not ok.");
    }
    return allOK;
  }

  /**
   * Does a linear scan of the set for an entry with the same source, destination and edge type. On
   * a match it looks up the template's edge: a null edge gives "NullEdge", and a different object
   * gives "EdgeDifferentReference". The entry is removed in every matched case, so it cannot be
   * reported again as a leftover. Returns false and reports "MissingEdge" when no entry matches.
   */
  private boolean findAndRemoveStructuredEdge(Template template, int source, int dest, ProcessConstants.EdgeType edgeType,
      Set<StructuredEdge> structeredEdges, CheckReport checkReport) {
    Level l = null == checkReport ? Level.WARNING : Level.FINE;
    Iterator<StructuredEdge> i = structeredEdges.iterator();
    while (i.hasNext()) {
      StructuredEdge sEdge = i.next();
      if (sEdge.getSourceNodeID() == source && sEdge.getDestinationNodeID() == dest && sEdge.getEdgeType().equals(
          edgeType)) {
        // Found "candidate" structuredEdge. Checking if it really has a corresponding edge.
        Edge edge = template.getEdge(source, dest, edgeType);
        boolean allOK = true;
        if (edge == null) {
          String msg = "NullEdge";
          Node s = template.getNode(source);
          Node d = template.getNode(dest);
          if (checkReport != null) {
            URI[] affectedElements = { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), s, d,
                edgeType) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                affectedElements, msg, BUNDLE, EdgeStructureCheck.class, s, d, NonLocalisedString.nonLoc(edgeType));
          }
          msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, EdgeStructureCheck.class,
              checkReport, s, d, NonLocalisedString.nonLoc(edgeType));
          logger.log(l, msg);
          allOK = false;
        } else if (edge != sEdge.getEdge()) {
          String msg = "EdgeDifferentReference";
          Node s = template.getNode(source);
          Node d = template.getNode(dest);
          if (checkReport != null) {
            URI[] affectedElements = { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), s, d,
                edgeType) };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                affectedElements, msg, BUNDLE, EdgeStructureCheck.class, s, d, NonLocalisedString.nonLoc(edgeType));
          }
          msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, EdgeStructureCheck.class,
              checkReport, s, d, NonLocalisedString.nonLoc(edgeType));
          logger.log(l, msg);
          allOK = false;
        }
        // Removing through the iterator is the way to change the set while iterating over it
        // without a ConcurrentModificationException. It also happens for the null and
        // different-reference cases.
        i.remove();
        return allOK;
      }
    }
    // if we get to this point, there was no StructuredEdge found for the combination of source, dest and edgeType
    String msg = "MissingEdge";
    Node s = template.getNode(source);
    Node d = template.getNode(dest);
    if (checkReport != null) {
      URI[] affectedElements = { ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), s, d,
          edgeType) };
      LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
          affectedElements, msg, BUNDLE, EdgeStructureCheck.class, s, d, NonLocalisedString.nonLoc(edgeType));
    }
    msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, EdgeStructureCheck.class, checkReport, s,
        d, NonLocalisedString.nonLoc(edgeType));
    // Always returns false here, whatever the report or log level.
    logger.log(l, msg);
    return false;
  }

}
