/*
 * Scans every node of a template and reports design problems for each deferred XOR split. An
 * attached executable business process gives a warning; read or write data access, a branch going
 * straight to the block end, and a control successor that is not a normal node each give a
 * failure. Each finding goes into the report when one is given, and is always localised with the
 * root locale and logged at info level, so the log still shows it without a report. Every finding,
 * including the warning, makes the result false, and all nodes are still examined after the first
 * one.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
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
import java.util.logging.Logger;

/**
 * Test checking for proper deferred XOR block design.
 */
public class DfrdXorCheck implements ProcessTemplateCheck {

  private static final String CHECK_ID = "Deferred XOR block check";

  private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

  /**
   * The logger is obtained for the ProcessTemplateCheck interface, not this class, so output lands
   * under that interface's logger.
   */
  protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

  @Override
  public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

    boolean ret = true;

    for (Node node : template.getNodes()) {
      int n = node.getID();
      if (ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == template.getNodeType(n)) {
        ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
        if (null != ebp) {
          // Message strings are keys looked up in BUNDLE, both for the report entry and for the
          // log text.
          String msg = "RemoveSplitNode";
          if (checkReport != null) {
            URI[] affectedElem = {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.WARNING,
                affectedElem, msg, BUNDLE, DfrdXorCheck.class, node, NonLocalisedString.nonLoc(ebp.getType()));
          }
          msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, DfrdXorCheck.class, checkReport,
              node, NonLocalisedString.nonLoc(ebp.getType()));
          logger.info(msg);
          ret = false;
        }
        int[] read = template.getDataElementsForNode(n, ActivityConstants.AccessType.READ);
        int[] write = template.getDataElementsForNode(n, ActivityConstants.AccessType.WRITE);
        // Only one entry is made per node for data access. When both reads and writes exist, the
        // read key and read count win: 2 reads and 1 write give "RemoveReadDataAccess" with 2.
        if (read.length > 0 || write.length > 0) {
          String msg = (read.length > 0 ? "RemoveReadDataAccess" : "RemoveWriteDataAccess");
          if (checkReport != null) {
            URI[] affectedElem = {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                affectedElem, msg, BUNDLE, DfrdXorCheck.class, node,
                read.length > 0 ? NonLocalisedString.nonLoc(read.length) : NonLocalisedString.nonLoc(write.length));
          }
          msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, DfrdXorCheck.class, checkReport,
              node, read.length > 0 ? NonLocalisedString.nonLoc(read.length) : NonLocalisedString.nonLoc(write.length));
          logger.info(msg);
          ret = false;
        }
        int blockEndNodeID = template.getNodeCorrespondingBlockNodeID(n);
        // c-succ for deferred xor-split are the events initially activating the branches
        Set<Integer> c_succ = ProcessGraphPredicates.c_succ(template, n);
        // The block end being a direct control successor means one branch goes from split to join
        // with no node, and so no event, in between.
        if (c_succ.contains(blockEndNodeID)) {
          // empty branch: branch without event
          String msg = "EmptyBranch";
          if (checkReport != null) {
            URI[] affectedElem = {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
            LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                affectedElem, msg, BUNDLE, DfrdXorCheck.class, node);
          }
          msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, DfrdXorCheck.class, checkReport,
              node);
          logger.info(msg);
          ret = false;
        }
        // The block end is skipped because it was handled as the empty-branch case above; every
        // other successor must be of type NT_NORMAL.
        for (int succ : c_succ) {
          if (blockEndNodeID == succ) {
            continue;
          }
          ProcessConstants.NodeType succType = template.getNodeType(succ);
          if (succType != ProcessConstants.NodeType.NT_NORMAL) {
            Node succNode = template.getNode(succ);
            String msg = "NodeWithActivity";
            if (checkReport != null) {
              // Here the affected element is the offending successor node, not the split itself.
              URI[] affectedElem = {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), succNode)};
              LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
                  affectedElem, msg, BUNDLE, DfrdXorCheck.class, succNode);
            }
            msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, DfrdXorCheck.class, checkReport,
                succNode);
            logger.info(msg);
            ret = false;
          }
        }
      }
    }

    // True only if no deferred XOR split produced any finding; a template without such splits
    // passes.
    return ret;
  }

}
