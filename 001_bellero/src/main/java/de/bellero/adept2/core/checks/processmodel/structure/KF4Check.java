/*
 * Detects cycles in the control graph. For each node it computes the transitive control successors
 * and predecessors and tests whether the node appears in its own set. Each test that finds the
 * node adds a separate FAILURE entry naming the node's URI, and a localised message is logged. The
 * method returns false if any node fails.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KF4Check implements ProcessTemplateCheck
{
      private static final String CHECK_ID = "Structural check 4";
      private static final String BUNDLE   = "de.bellero.adept2.core.checks.processmodel.structure.PMSBundle";

      protected final Logger      logger   = LoggerTools.getLogger(ProcessTemplateCheck.class);

      @Override
      public boolean performCheck(Template template, NodeRelations relations, CheckReport chr)
      {
            boolean everythingOK = true;

            // WARNING when no report is given, since the log is then the only output; FINE
            // otherwise.
            Level logLevel = chr == null ? Level.WARNING : Level.FINE;

            Set<Node> nodes = template.getNodes();
            for (Node n : nodes)
            {
                  // The node's numeric ID, used for both transitive lookups.
                  int n_prime = n.getID();

                  // A full transitive successor set is built for each node, so the cost grows with
                  // node count times graph size.
                  Set<Integer> c_succ_trans_n = ProcessGraphPredicates.c_succ_trans(template, n_prime);
                  // For edges a->b->a, a is among a's own transitive successors and is reported; b
                  // is reported the same way.
                  if (c_succ_trans_n.contains(n_prime))
                  {
                        String msg = "NodeOwnTransitiveSuccessors";
                        if (chr != null)
                        {
                              URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), n) };
                              // The node is passed as the message argument, both in the report
                              // entry and in the logged message.
                              LocalisedCheckReport.addLocalisedReportEntry(chr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF4Check.class, n);
                        }

                        msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF4Check.class, chr, n);
                        logger.log(logLevel, msg);

                        everythingOK = false;
                  }

                  Set<Integer> c_pred_trans_n = ProcessGraphPredicates.c_pred_trans(template, n_prime);
                  // Tested independently of the successor test, so one node can produce two
                  // entries.
                  if (c_pred_trans_n.contains(n_prime))
                  {
                        String msg = "NodeOwnTransitivePredecessors";
                        if (chr != null)
                        {
                              URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), n) };
                              LocalisedCheckReport.addLocalisedReportEntry(chr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF4Check.class, n);
                        }

                        msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF4Check.class, chr, n);
                        logger.log(logLevel, msg);


                        everythingOK = false;
                  }
            }

            return everythingOK;
      }
}
