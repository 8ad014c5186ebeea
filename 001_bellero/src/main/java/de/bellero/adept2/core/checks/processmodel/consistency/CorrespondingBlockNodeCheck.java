/*
 * For every node that opens or closes a block, computes its counterpart from the graph structure,
 * a join for a split and a split for a join. It then compares that counterpart with the
 * corresponding-block-node ID stored on the node. A single pass over all nodes reports a missing
 * counterpart or a mismatch, to the report if one is given and always to the log. The result is
 * false if any node fails.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import static de.bellero.adept2.model.common.LocalisedCheckReport.addLocalisedReportEntry;
import static de.bellero.adept2.model.common.LocalisedCheckReport.getLocalisedMessage;

/**
 * Check for correspondence between start node and end node
 * 
 */
public class CorrespondingBlockNodeCheck implements ProcessTemplateCheck {
	
	private static final String CHECK_ID = "Corresponding block node consistency check.";
	
	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";
	
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	
	/**
	 * 
	 * @see de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck#performCheck(de.bellero.adept2.model.processmodel.Template,
	 *      de.bellero.adept2.model.processmodel.tools.NodeRelations, de.bellero.adept2.util.CheckReport)
	 */
	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		boolean allOK = true;
		// Without a report, failures are logged at WARNING so they are not lost; with a report
		// they go in at FINE.
		Level level = (checkReport == null) ? Level.WARNING : Level.FINE;
		
		for (Node node : template.getNodes()) {
			int nodeID = node.getID();
			
			// The result is kept to choose between join and split; a node that counts as both
			// start and end is treated as a start.
			boolean isBlockStart = ProcessGraphPredicates.isBlockStart(template, nodeID);
			if (!isBlockStart && !ProcessGraphPredicates.isBlockEnd(template, nodeID))
				continue;
			
			int expectedID;
			if (isBlockStart)
				expectedID = ProcessGraphPredicates.join(template, nodeID);
			else
				expectedID = ProcessGraphPredicates.split(template, nodeID);
			
			// Integer.MIN_VALUE means the structure yields no counterpart; the stored ID is then
			// not compared at all.
			if (expectedID == Integer.MIN_VALUE) {
				String msg = "BlockNodeNotFound";
				if (checkReport != null) {
					URI[] affectedElements = new URI[] {
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "correspondingBlockNode") };
					addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
							CorrespondingBlockNodeCheck.class, node);
				}
				msg = getLocalisedMessage(msg, BUNDLE, Locale.ROOT, CorrespondingBlockNodeCheck.class, checkReport, node);
				logger.log(level, msg);
				allOK = false;
			} else {
				// For example, if split 4 closes structurally at join 9 but stores 7, the entry
				// names node 4 together with nodes 9 (expected) and 7 (stored).
				int correspondingBlockNodeID = template.getNodeCorrespondingBlockNodeID(nodeID);
				if (correspondingBlockNodeID != expectedID) {
					String msg = "BlockNodeNotCorrect";
					Node exp = template.getNode(expectedID);
					// Both the expected node and the stored node are resolved so that the message
					// can name them.
					Node corr = template.getNode(correspondingBlockNodeID);
					if (checkReport != null) {
						URI[] affectedElements = new URI[] {
								ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "correspondingBlockNode") };
						addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE,
								CorrespondingBlockNodeCheck.class, node, exp, corr);
					}
					msg = getLocalisedMessage(msg, BUNDLE, Locale.ROOT, CorrespondingBlockNodeCheck.class, checkReport, node, exp, corr);
					logger.log(level, msg);
					allOK = false;
				}
			}
		}
		
		// The summary goes to the log only; the boolean below is what callers receive.
		if (allOK)
			logger.finer(CHECK_ID + " ok.");
		else
			logger.fine(CHECK_ID + " not ok.");
		
		return allOK;
	}
}
