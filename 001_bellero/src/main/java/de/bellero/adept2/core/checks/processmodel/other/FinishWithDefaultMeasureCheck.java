/*
 * Verifies that nodes using a "FinishWithDefaultMeasure" escalation level supply a default value
 * for each required write parameter of their executable business process. For each node carrying
 * "MultiLevelEscalationHandling" plugin data, it views that data as escalation levels. For each
 * level whose plugin ID matches, it reads the configured default values and compares them with the
 * EBP's non-optional WRITE parameters. Each parameter without a non-empty default yields a WARNING
 * report entry and a log message, and the method returns true whatever it finds.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.plugindata.FinishWithDefaultData;
import de.bellero.adept2.model.common.plugindata.MultiLevelEscalationData;
import de.bellero.adept2.model.common.plugindata.MultiLevelEscalationData.LevelData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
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
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks, if nodes have complete escalation configuration for the finish with default measure escalation procedure
 * which requires additional configuration filling the parameters with default values.
 *
 */
public class FinishWithDefaultMeasureCheck implements ProcessTemplateCheck {

	private static final String		CHECK_ID	= "Finish With Default Measure Check";
	private static final String		BUNDLE		= "de.bellero.adept2.core.checks.processmodel.other.PMOBundle";

	protected final Logger			logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {

		for (Node node : template.getNodes()) {
			// A node whose plugin data map is null is skipped outright.
			Map<String, PluginData> npd = node.getPluginDatas();

			// check if the node has escalation configuration
			if (npd != null && npd.containsKey("MultiLevelEscalationHandling")) {

				// get the levels of escalation
				MultiLevelEscalationData mled = ModelViewer.createView(npd.get("MultiLevelEscalationHandling").getPluginData(),
						MultiLevelEscalationData.class);

				for (LevelData ld : mled.getLevelData()) {

					// check if the level is of finishWithDefaultMeasure type
					PluginData epd = ld.getEscalationPluginData();
					if ("FinishWithDefaultMeasure".equals(epd.getPluginID())) {

						// get the values configured for this escalation
						FinishWithDefaultData fwdd = ModelViewer.createView(epd.getPluginData(),
								FinishWithDefaultData.class);
						// A level without a values block is treated as an empty map, so every
						// required parameter is then reported.
						Map<String, String> values;
						if (fwdd.getValues() != null)
							values = fwdd.getValues().getPluginData();
						else
							values = Collections.emptyMap();

						// check the parameters of the assigned executable business process
						if (node.getExecutableBusinessProcess() != null) {
							for (ProcessModelParameter p : node.getExecutableBusinessProcess()
									.getParameters(AccessType.WRITE)) {
								// A parameter counts as missing when its name is absent from the
								// values or is mapped to an empty string, and optional parameters
								// are never reported. For example, with values {a="x", b=""} and
								// required parameters a, b and c, both b and c are flagged.
								if (!p.isOptional() &&
										(!values.containsKey(p.getName()) || values.get(p.getName()).length() == 0)) {

									// if there is no default value and the parameter is not optional, create a warning
									String msg = "FinishWithDefaultMeasureEscalation";
									Level l;
									if (checkReport != null) {
										l = Level.FINER;

										// The identifier points at the node's
										// "finishWithDefaultMeasure" setting rather than at the
										// parameter.
										URI[] affectedElements = new URI[] {
												ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
														node, "finishWithDefaultMeasure") };

										LocalisedCheckReport.addLocalisedReportEntry(checkReport,
												CHECK_ID,
												ResultType.WARNING,
												affectedElements,
												msg,
												BUNDLE,
												FinishWithDefaultMeasureCheck.class, p);

									} else {
										l = Level.INFO;
									}
									msg = LocalisedCheckReport.getLocalisedMessage(
											msg,
											BUNDLE,
											Locale.ROOT,
											FinishWithDefaultMeasureCheck.class, checkReport, p);
									logger.log(l, msg);
								}
							}
						}
					}
				}
			}
		}

		// Findings never fail the check; they appear only as report warnings and log lines.
		return true;
	}

}
