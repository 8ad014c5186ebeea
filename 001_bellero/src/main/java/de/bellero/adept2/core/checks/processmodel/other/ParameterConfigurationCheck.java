/*
 * Searches every parameter of a template for a configuration containing an empty-string entry. It
 * walks three sources in turn: the template's own parameters for each activity-related access
 * type, each node's system parameters for each system-related access type, and each node's EBP
 * parameters for the activity-related types. Each parameter is handed to checkParameter with a
 * message key naming its source. That method logs the finding and, when a report is given, records
 * a WARNING. performCheck returns true in every case.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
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
 * Checks, if parameters define configuration entries with an empty key.
 *
 */
public class ParameterConfigurationCheck implements ProcessTemplateCheck {

	private static final String		CHECK_ID	= "Parameter Configuration Check";
	private static final String		BUNDLE		= "de.bellero.adept2.core.checks.processmodel.other.PMOBundle";

	protected final Logger			logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

		// check the process template parameters
		for (AccessType type : AccessType.activityRelatedValues()) {
			for (ProcessModelParameter p : template.getParameters(type)) {
				// A null node is passed for template parameters and node system parameters, so
				// their report entries carry no affected element URI.
				checkParameter(p, checkReport, "TemplateParameterEmptyConfigurationKey", null);
			}
		}

		for (Node n : template.getNodes()) {

			// check the node parameters
			for (AccessType type : AccessType.systemRelatedValues()) {
				for (ProcessModelParameter p : n.getSystemParameters(type)) {
					checkParameter(p, checkReport, "NodeParameterEmptyConfigurationKey", null);
				}
			}
			// check the EBP parameters
			for (AccessType type : AccessType.activityRelatedValues()) {
				// The EBP test sits inside the access-type loop, so a node without an EBP is
				// skipped once for each type.
				if (n.getExecutableBusinessProcess() != null) {
					for (ProcessModelParameter p : n.getExecutableBusinessProcess().getParameters(type)) {
						checkParameter(p, checkReport, "EBPParameterEmptyConfigurationKey", n);
					}
				}
			}
		}

		return true;
	}

	/**
	 * Reports a single parameter whose configuration holds an empty entry. The node argument is
	 * used only to build a parameter identifier under that node's EBP, so callers pass it only for
	 * EBP parameters.
	 */
	private void checkParameter(ProcessModelParameter param, CheckReport checkReport, String baseMsg, Node node) {
		Level l = (checkReport == null) ? Level.INFO : Level.FINER;

		// if the configuration of the given parameter contains an empty key
		if (param.getConfiguration() != null && param.getConfiguration().getAllEntries().contains("")) {
			String msg = LocalisedCheckReport.getLocalisedMessage(
					baseMsg,
					BUNDLE,
					Locale.ROOT,
					ParameterConfigurationCheck.class, checkReport, param);

			if (checkReport != null) {
				// This stays null unless a node was passed, which leaves the report entry without
				// an affected element.
				URI[] uri = null;
				if (node != null) {
					uri = new URI[] {
							ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node,
									node.getExecutableBusinessProcess(), param) };
				}
				// create a warning message in the check report that the configuration contains an empty key
				LocalisedCheckReport.addLocalisedReportEntry(checkReport,
						CHECK_ID,
						ResultType.WARNING,
						uri,
						baseMsg,
						BUNDLE,
						ParameterConfigurationCheck.class, param);
			}

			logger.log(l, msg);
		}

	}

}
