/*
 * Verifies the template's topological numbering. The start node must have topological ID 0 and the
 * end node must have the node count minus one. Every successor over a control edge must have a
 * strictly higher ID than its predecessor. All three rules are checked even after a failure, each
 * violation is reported and logged, and the result is true only if none was found.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the topological sorting of the templates nodes.
 *
 */
public class TopologicalSortingCheck implements ProcessTemplateCheck {

  private static final String CHECK_ID = "Topological sorting";

  private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

  protected final Logger logger;

  public TopologicalSortingCheck() {
    logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
  }

  @Override
  public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
    boolean allOK = true;
    Level level = checkReport == null ? Level.WARNING : Level.FINE;
    int startNodeTopoID = template.getNodeTopologicalID(template.getStartNode().getID());
    if (startNodeTopoID != 0) {
      String msg = "TopologicalNodeIDIsNotNull";
      if (checkReport != null) {
        // The identifier points at the start node's topologicalID attribute, so the report marks
        // that property rather than the whole node.
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getStartNode(), "topologicalID") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
            TopologicalSortingCheck.class, NonLocalisedString.nonLoc(startNodeTopoID));
      }

      msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT,
          TopologicalSortingCheck.class, checkReport, NonLocalisedString.nonLoc(startNodeTopoID));
      logger.log(level, msg);
      allOK = false;
    }
    int endNodeTopoID = template.getNodeTopologicalID(template.getEndNode().getID());
    // Despite its name this is the count minus one, the highest ID of a numbering from 0. Example:
    // 5 nodes means the end node must have ID 4.
    int numberOfNodes = template.getNodes().size() - 1;
    // Only the end value is compared, so this together with the start check does not by itself
    // show that IDs in between are unique or without gaps.
    if (endNodeTopoID != numberOfNodes) {
      String msg = "DifferentAmounts";
      if (checkReport != null) {
        URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getEndNode(), "topologicalID") };
        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, TopologicalSortingCheck.class, NonLocalisedString.nonLoc(endNodeTopoID), NonLocalisedString.nonLoc(numberOfNodes));
      }

      msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT,
          TopologicalSortingCheck.class, checkReport, NonLocalisedString.nonLoc(endNodeTopoID), NonLocalisedString.nonLoc(numberOfNodes));
      logger.log(level, msg);
      allOK = false;
    }
    // Checks whether the successor of a node via control edges has a higher topological ID.
    for (Node node : template.getNodes()) {
      int nodeID = node.getID();
      int topoID = template.getNodeTopologicalID(nodeID);
      // Only control edges count; successors over other edge types are not checked here.
      int[] succs = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL);
      for (int succ : succs) {
        int succTopoID = template.getNodeTopologicalID(succ);
        // Equal IDs also fail. Example: node with ID 3 and control successor with ID 3 is
        // reported, as is a successor with ID 2.
        if (succTopoID <= topoID) {
          String msg = "WrongTopologicalID";
          // The successor's topologicalID is the affected element, while the message names both
          // nodes and both IDs.
          Node s = template.getNode(succ);
          if (checkReport != null) {
            URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), s, "topologicalID") };
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
                TopologicalSortingCheck.class, node, s, NonLocalisedString.nonLoc(topoID), NonLocalisedString.nonLoc(succTopoID));
          }

          msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT,
              TopologicalSortingCheck.class, checkReport, node, s, NonLocalisedString.nonLoc(topoID), NonLocalisedString.nonLoc(succTopoID));
          logger.log(level, msg);
          allOK = false;
        }
      }
    }
    // This summary is logged at FINER on success and FINE on failure, apart from the level used
    // for each violation above.
    if (allOK) {
      logger.finer("Topological sorting ok.");
    } else {
      logger.fine("Topological sorting not ok.");
    }
    return allOK;
  }
}
