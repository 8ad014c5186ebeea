/*
 * Checks that every node of a template stores the split node ID its graph position calls for.
 * Start and end nodes must hold Integer.MIN_VALUE, and every other node must hold the ID returned
 * by ProcessGraphPredicates.findSplitNode. A mismatch adds a FAILURE entry when a report is given
 * and is always logged. The result is true only if no node mismatched.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks, if the split nodes are correctly set on the nodes.
 */
public class SplitNodeCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Split node ID consistency check.";
	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nr, CheckReport checkReport) {

		boolean allOK = true;
		// Without a report the log is the only output, so failures are raised to WARNING; with a
		// report they drop to FINE.
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;

		for (Node node : template.getNodes()) {

			final int nodeID = node.getID();
			final int expectedID;
			// Start and end are matched by reference against the template's own node objects, not
			// by ID.
			if (node == template.getStartNode() || node == template.getEndNode()) {
				expectedID = Integer.MIN_VALUE;
			} else {
				expectedID = ProcessGraphPredicates.findSplitNode(template, nodeID);
			}
			int nodeSplitNode = template.getNodeSplitNodeID(nodeID);
			if (nodeSplitNode != expectedID) {
				String msg = "SplitNodeNotCorrect";
				// Both IDs are resolved to nodes so the message can name the expected and the
				// stored split node after the checked node.
				Node exp = template.getNode(expectedID);
				Node sp = template.getNode(nodeSplitNode);
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, BUNDLE, SplitNodeCheck.class, node, exp, sp);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, SplitNodeCheck.class, checkReport, node, exp, sp);
				logger.log(l, msg);
				allOK = false;
			}
		}
		if (allOK) {
			logger.finer(CHECK_ID + " ok.");
		} else {
			logger.fine(CHECK_ID + " not ok.");
		}

		return allOK;
	}

}
