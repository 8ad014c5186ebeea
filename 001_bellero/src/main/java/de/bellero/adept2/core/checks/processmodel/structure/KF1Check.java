/*
 * Validates a template's start node. The start node must exist, must have no incoming edge and
 * must have exactly one outgoing edge, which must be a control edge. Each violation adds a FAILURE
 * entry to the report when one is given, and a localised message is always logged. A missing start
 * node ends the check at once with false; any other violation makes the final result false after
 * every edge has been scanned.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KF1Check implements ProcessTemplateCheck
{
      /**
       * Check ID under which every entry of this check is filed in the report.
       */
      private static final String KF1CHECK_ID = "Structural check 1";
      private static final String BUNDLE      = "de.bellero.adept2.core.checks.processmodel.structure.PMSBundle";

      /**
       * Logger is keyed on the ProcessTemplateCheck interface rather than on this class, as in the
       * other structural checks here.
       */
      protected final Logger      logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

      @Override
      public boolean performCheck(Template template, NodeRelations relations, CheckReport chr)
      {
            boolean everythingIsOK = true;

            // Without a report the log is the only output, so messages go out at WARNING. With a
            // report they are logged at FINE.
            Level logLevel = chr == null ? Level.WARNING : Level.FINE;

            // Returns early because every later step needs the start node's ID.
            if (template.getStartNode() == null)
            {
                  String msg = "NoStartNode";
                  if (chr != null)
                  {
                        // The affected element is the report's base URI, not a particular node.
                        URI[] affectedElements = { chr.getBase() };
                        LocalisedCheckReport.addLocalisedReportEntry(chr, KF1CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF1Check.class, template);
                  }

                  // The log message always uses Locale.ROOT, and chr may be null at this point.
                  msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF1Check.class, chr, template);
                  logger.log(logLevel, msg);

                  return false;
            }

            int startNodeID = template.getStartNode().getID();

            // Every edge in the structure, of any type, is scanned once, and incoming and outgoing
            // cases are tested independently.
            Set<StructuredEdge> edges = template.getEdgeStructure();
            // Set on the first outgoing control edge. Any outgoing edge after that, of any type,
            // is reported as MultipleOutgoingEdges.
            boolean startNodeHasExactlyOneOutgoingControlEdge = false;
            for (StructuredEdge edge : edges)
            {
                  // Each incoming edge adds its own entry, so two incoming edges give two
                  // failures.
                  if (edge.getDestinationNodeID() == startNodeID)
                  {
                        String msg = "StartNodeWithIncomingEdge";
                        if (chr != null)
                        {
                              URI[] affectedElements = { chr.getBase() };
                              LocalisedCheckReport.addLocalisedReportEntry(chr, KF1CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF1Check.class, template);
                        }

                        msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF1Check.class, chr, template);
                        logger.log(logLevel, msg);

                        everythingIsOK = false;
                  }

                  if (edge.getSourceNodeID() == startNodeID)
                  {
                        // The message depends on the Set's iteration order. Control then data edge
                        // gives MultipleOutgoingEdges for the data edge. Data then control edge
                        // gives OutgoingNonControlEdge and then sets the flag.
                        if (startNodeHasExactlyOneOutgoingControlEdge)
                        {
                              String msg = "MultipleOutgoingEdges";
                              if (chr != null)
                              {
                                    URI[] affectedElements = { chr.getBase() };
                                    LocalisedCheckReport.addLocalisedReportEntry(chr, KF1CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF1Check.class, template);
                              }

                              msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF1Check.class, chr, template);
                              logger.log(logLevel, msg);

                              everythingIsOK = false;
                        }
                        else
                        {
                              // A non-control edge does not set the flag, so a later control edge
                              // can still satisfy the rule.
                              if (!edge.getEdgeType().equals(ProcessConstants.EdgeType.ET_CONTROL))
                              {
                                    String msg = "OutgoingNonControlEdge";
                                    if (chr != null)
                                    {
                                          URI[] affectedElements = { chr.getBase() };
                                          LocalisedCheckReport.addLocalisedReportEntry(chr, KF1CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF1Check.class, template);
                                    }

                                    msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF1Check.class, chr, template);
                                    logger.log(logLevel, msg);

                                    everythingIsOK = false;
                              }
                              else
                              {
                                    startNodeHasExactlyOneOutgoingControlEdge = true;
                              }
                        }
                  }
            }

            // Also fires when the start node has only non-control outgoing edges. In that case
            // both OutgoingNonControlEdge and NoOutgoingControlEdge are reported.
            if (!startNodeHasExactlyOneOutgoingControlEdge)
            {
                  String msg = "NoOutgoingControlEdge";
                  if (chr != null)
                  {
                        URI[] affectedElements = { chr.getBase() };
                        LocalisedCheckReport.addLocalisedReportEntry(chr, KF1CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF1Check.class, template);
                  }

                  msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF1Check.class, chr, template);
                  logger.log(logLevel, msg);

                  everythingIsOK = false;
            }

            return everythingIsOK;
      }
}
