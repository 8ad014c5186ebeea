/*
 * Checks that every node other than start-flow and end-flow nodes has at least one control-edge
 * predecessor and one control-edge successor. A missing predecessor and a missing successor are
 * reported as separate FAILURE entries that name the node's identifier URI. Each is also logged as
 * a localised message. The method returns false if any node fails either test.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KF2Check implements ProcessTemplateCheck
{
      private static final String CHECK_ID = "Structural check 2";
      private static final String BUNDLE   = "de.bellero.adept2.core.checks.processmodel.structure.PMSBundle";

      protected final Logger      logger   = LoggerTools.getLogger(ProcessTemplateCheck.class);

      @Override
      public boolean performCheck(Template template, NodeRelations relations, CheckReport chr)
      {
            boolean everythingIsOK = true;

            // WARNING when no report is given, since the log is then the only output; FINE
            // otherwise.
            Level logLevel = chr == null ? Level.WARNING : Level.FINE;

            Set<Node> nodes = template.getNodes();

            for (Node node : nodes)
            {
                  // Both node types are skipped outright, so neither side is tested for them.
                  // KF1Check separately forbids edges into the start node.
                  if (template.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_STARTFLOW) || template.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_ENDFLOW))
                  {
                        continue;
                  }

                  int nodeID = node.getID();
                  // Only control edges count. A node linked only by data edges gets both entries.
                  int[] preds = template.getPredByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL);
                  int[] succs = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL);
                  // The two tests are independent, so a node with no control edges at all produces
                  // two failures.
                  if (preds.length == 0)
                  {
                        String msg = "NoPredecessors";
                        if (chr != null)
                        {
                              // The affected element is the node's URI, built from the report's
                              // base URI.
                              URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), node) };
                              LocalisedCheckReport.addLocalisedReportEntry(chr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF2Check.class, node);
                        }

                        // The node is passed as a message argument, both here and in the report
                        // entry above.
                        msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF2Check.class, chr, node);
                        logger.log(logLevel, msg);

                        everythingIsOK = false;
                  }
                  if (succs.length == 0)
                  {
                        String msg = "NoSuccessors";
                        if (chr != null)
                        {
                              URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), node) };
                              LocalisedCheckReport.addLocalisedReportEntry(chr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF2Check.class, node);
                        }

                        msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF2Check.class, chr, node);
                        logger.log(logLevel, msg);

                        everythingIsOK = false;
                  }
            }

            return everythingIsOK;
      }
}
