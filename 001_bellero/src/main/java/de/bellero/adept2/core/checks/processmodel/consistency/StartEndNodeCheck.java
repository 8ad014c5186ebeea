package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks, if the start and end node of a given template are set correctly.
 * Checks the following:
 * <ul>
 * <li>Getting the start (end) node of the template with
 * {@link Template#getStartNode()} (
 * {@link Template#getEndNode()}) does not return null.</li>
 * <li>The template contains the start (end) node of the template. In more
 * detail: The node with the id returned by {@link Template#getStartNode()}'s
 * getID() method is the returned field.</li>
 * </ul>
 */
public class StartEndNodeCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Start / end node consistency check";
	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nr, CheckReport report) {

		boolean allOK = true;
		Level l = (report == null) ? Level.WARNING : Level.FINE;
		String msg;

		// The null check comes first so that the ID lookup in the else branch never calls getID()
		// on null.
		if (template.getStartNode() == null) {
			msg = "StartNodeIsNull";
			if (report != null) {
				// Entries from this check carry no affected element URI, so an empty array is
				// passed.
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, new URI[0], msg, BUNDLE, StartEndNodeCheck.class);
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, StartEndNodeCheck.class, report);
			logger.log(l, msg);
			allOK = false;
		} else {
			// This compares references, not equals. The node stored under the start node's ID must
			// be the very same object as the start node, and a missing node (null) fails as well.
			if (template.getNode(template.getStartNode().getID()) != template.getStartNode()) {
				msg = "DifferentStartNodeIDs";
				if (report != null) {
					LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, new URI[0], msg, BUNDLE, StartEndNodeCheck.class);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, StartEndNodeCheck.class, report);
				logger.log(l, msg);
				allOK = false;
			}
		}

		// The end node is checked independently of the start node, so one run can report problems
		// with both.
		if (template.getEndNode() == null) {
			msg = "EndNodeIsNull";
			if (report != null) {
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, new URI[0], msg, BUNDLE, StartEndNodeCheck.class);
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, StartEndNodeCheck.class, report);
			logger.log(l, msg);
			allOK = false;
		} else {
			if (template.getNode(template.getEndNode().getID()) != template.getEndNode()) {
				msg = "DifferentEndNodeIDs";
				if (report != null) {
					LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, new URI[0], msg, BUNDLE, StartEndNodeCheck.class);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, StartEndNodeCheck.class, report);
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
