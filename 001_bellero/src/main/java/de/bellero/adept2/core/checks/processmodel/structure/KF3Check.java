/*
 * Checks that the splits and joins of the control graph form properly nested blocks. For each
 * split node it takes join(template, s) as the block's closing join and tests four conditions.
 * Each branch must reach that join. No inner join may be reached from every branch. Another split
 * lies inside the block exactly when its join does. An XOR or deferred XOR split must close with
 * an XOR join. The graph sets all come from ProcessGraphPredicates. Every violation adds a FAILURE
 * entry and is logged, and the method returns whether all conditions held.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KF3Check implements ProcessTemplateCheck
{
      private static final String CHECK_ID = "Structural check 3";
      private static final String BUNDLE   = "de.bellero.adept2.core.checks.processmodel.structure.PMSBundle";

      protected final Logger      logger   = LoggerTools.getLogger(ProcessTemplateCheck.class);

      @Override
      public boolean performCheck(Template template, NodeRelations relations, CheckReport chr)
      {
            boolean everythingIsOK = true;

            // WARNING when no report is given, since the log is then the only output; FINE
            // otherwise.
            Level logLevel = chr == null ? Level.WARNING : Level.FINE;

            // S drives both the outer loop and the nested pairwise loop below. The work therefore
            // grows with the square of the split count, times the cost of the transitive sets.
            Set<Integer> S = ProcessGraphPredicates.splitNodes(template);

            for (int s : S)
            {
                  // every direct successor of a split must lead to its join
                  Set<Integer> Z = ProcessGraphPredicates.c_succ(template, s);
                  // All four conditions use this join as the end of the block opened by s.
                  int join_s = ProcessGraphPredicates.join(template, s);
                  for (int z : Z)
                  {
                        Set<Integer> c_succ_trans_z = ProcessGraphPredicates.c_succ_trans(template, z);
                        // A branch going straight to the join passes through the join_s != z test.
                        // A longer branch passes only if the join is among z's transitive
                        // successors.
                        if ((join_s != z) && !c_succ_trans_z.contains(join_s))
                        {
                              String msg = "ConditionOneNotMet";
                              if (chr != null)
                              {
                                    URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), template.getNode(s)) };
                                    // Only the split is named as affected, and the message gets no
                                    // node argument.
                                    LocalisedCheckReport.addLocalisedReportEntry(chr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF3Check.class);
                              }

                              msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF3Check.class, chr);
                              logger.log(logLevel, msg);

                              everythingIsOK = false;
                        }
                  }

                  // joins inside the block must not be reachable from all branches of the split
                  Set<Integer> Z_prime = ProcessGraphPredicates.c_succ(template, s);
                  // Same set as Z, computed again. With a single successor there are no branches
                  // to compare, so condition two is skipped.
                  if (Z_prime.size() > 1)
                  {
                        // Only join nodes among the transitive control predecessors of join_s are
                        // examined.
                        Set<Integer> c_pred_trans_join_s = ProcessGraphPredicates.c_pred_trans(template, join_s);
                        Set<Integer> join_nodes = ProcessGraphPredicates.joinNodes(template);
                        for (int j : join_nodes)
                        {
                              if (!c_pred_trans_join_s.contains(j))
                                    continue;

                              // zExists turns true when some branch z neither is j nor reaches j.
                              // For example, if branches a and b both lead to join j before
                              // join_s, no such z exists and ConditionTwoNotMet names s and j.
                              boolean zExists = false;
                              for (int z : ProcessGraphPredicates.c_succ(template, s))
                              {
                                    if ((j != z) && !ProcessGraphPredicates.c_succ_trans(template, z).contains(j))
                                    {
                                          zExists = true;
                                          break;
                                    }
                              }
                              if (!zExists)
                              {
                                    String msg = "ConditionTwoNotMet";
                                    if (chr != null)
                                    {
                                          URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), template.getNode(s)), ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), template.getNode(j)) };
                                          LocalisedCheckReport.addLocalisedReportEntry(chr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF3Check.class);
                                    }

                                    msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF3Check.class, chr);
                                    logger.log(logLevel, msg);

                                    everythingIsOK = false;
                              }
                        }
                  }

                  // blocks must be properly nested: another split lies inside this block iff its join does
                  for (int s_prime : S)
                  {
                        if (s == s_prime)
                        {
                              continue;
                        }

                        // A copy is filtered so that removing elements leaves the set returned by
                        // c_succ_trans untouched.
                        Set<Integer> Z2 = new HashSet<>(ProcessGraphPredicates.c_succ_trans(template, s));
                        // Depends only on s but is recomputed for every s_prime.
                        Set<Integer> c_pred_trans_join_s = ProcessGraphPredicates.c_pred_trans(template, join_s);
                        // After this loop Z2 holds only nodes that are transitive successors of s
                        // and also transitive predecessors of join_s.
                        for (Iterator<Integer> zI = Z2.iterator(); zI.hasNext();)
                        {
                              int z = zI.next();
                              if (!c_pred_trans_join_s.contains(z))
                              {
                                    zI.remove();
                              }
                        }

                        // sz tells whether s_prime itself is in the filtered set; sjz tells
                        // whether its join is.
                        boolean sz = Z2.contains(s_prime);
                        boolean sjz = Z2.contains(ProcessGraphPredicates.join(template, s_prime));

                        // Fails when exactly one of the two is inside. For example, s_prime inside
                        // the block with its join after join_s gives sz true and sjz false, so s
                        // and s_prime are reported.
                        if (sz ^ sjz)
                        {
                              String msg = "ConditionThreeNotMet";
                              if (chr != null)
                              {
                                    URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), template.getNode(s)), ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), template.getNode(s_prime)) };
                                    LocalisedCheckReport.addLocalisedReportEntry(chr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF3Check.class);
                              }

                              msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF3Check.class, chr);
                              logger.log(logLevel, msg);

                              everythingIsOK = false;
                        }
                  }

                  // an XOR split must be closed by an XOR join
                  if (((ProcessConstants.NodeType.NT_XOR_SPLIT == template.getNodeType(s)) || (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(s))) && (ProcessConstants.NodeType.NT_XOR_JOIN != template.getNodeType(join_s)))
                  {
                        String msg = "ConditionFourNotMet";
                        if (chr != null)
                        {
                              URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), template.getNode(s)), ProcessElementIdentifierTools.getNodeIdentifier(chr.getBase(), template.getNode(join_s)) };
                              LocalisedCheckReport.addLocalisedReportEntry(chr, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, KF3Check.class);
                        }

                        msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF3Check.class, chr);
                        logger.log(logLevel, msg);

                        everythingIsOK = false;
                  }

            }

            return everythingIsOK;
      }
}
