package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.changeoperations.UpdateNode;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Notifies that nodes are auto started and checks the current configuration of auto start nodes for feasibility.
 *
 */
public class NodeAutoStartCheck implements ProcessTemplateCheck {

	private static final String		CHECK_ID	= "Node Auto Start Check";
	private static final String		BUNDLE		= "de.bellero.adept2.core.checks.processmodel.other.PMOBundle";

	protected final Logger			logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

		boolean allOK = true;
		for (Node node : template.getNodes()) {

			// just do the check for nodes with auto start enabled
			if (node.isAutoStartEnabled()) {
				// Every auto start node gets an info entry, even when its setting is valid.
				String msg = "EnabledNode";
				Level l;
				// Whether the node is suspensible is only reported to the check report. Without a
				// report it is not examined at all.
				if (checkReport != null) {
					l = Level.FINEST;

					URI[] affectedElements = new URI[] {
							ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "autoStart") };

					// create an info message for the check report stating that this node is an auto start node
					LocalisedCheckReport.addLocalisedReportEntry(checkReport,
							CHECK_ID,
							ResultType.INFO,
							affectedElements,
							msg,
							BUNDLE,
							NodeAutoStartCheck.class, node);

					// if the EBP of the node is not suspensible
					// -> notify that the EBP is not suspensible
					if (node.getExecutableBusinessProcess() != null) {
						if (!node.getExecutableBusinessProcess().getExecutionControlProperties().isSuspensible()) {
							msg = "NodeNotSuspensible";
							LocalisedCheckReport.addLocalisedReportEntry(checkReport,
									CHECK_ID,
									ResultType.INFO,
									affectedElements,
									msg,
									BUNDLE,
									NodeAutoStartCheck.class, node);
						}
					}

				} else {
					l = Level.FINE;
				}
				// At this point msg may hold "NodeNotSuspensible" instead of "EnabledNode". In
				// that case the suspensibility message is the one that gets logged.
				msg = LocalisedCheckReport.getLocalisedMessage(
						msg,
						BUNDLE,
						Locale.ROOT,
						NodeAutoStartCheck.class, checkReport, node);
				logger.log(l, msg);

				// if the node is not allowed to be an auto start node
				if (!UpdateNode.autoStartEnabled(template, node)) {
					// UpdateNode.autoStartEnabled decides whether the template allows auto start
					// for this node. If not, the entry is a FAILURE.
					msg = "InvalidSetting";
					if (checkReport != null) {
						l = Level.FINE;

						URI[] affectedElements = new URI[] {
								ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "autoStart") };

						// create an error message in the report, because the process template would be invalid
						LocalisedCheckReport.addLocalisedReportEntry(checkReport,
								CHECK_ID,
								ResultType.FAILURE,
								affectedElements,
								msg,
								BUNDLE,
								NodeAutoStartCheck.class, node);
					} else {
						// Without a report an invalid setting is logged at WARNING, so it is not
						// lost.
						l = Level.WARNING;
					}
					msg = LocalisedCheckReport.getLocalisedMessage(
							msg,
							BUNDLE,
							Locale.ROOT,
							NodeAutoStartCheck.class, checkReport, node);
					logger.log(l, msg);
					// Only an invalid auto start setting fails the check. The info entries do not.
					allOK = false;
				}
			}
		}

		return allOK;
	}

}
