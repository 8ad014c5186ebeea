/*
 * Reports connectors that the template marks as disabled for a node while the parameter behind
 * them is not optional. Every node and access type is scanned, and connectors whose parameter
 * cannot be resolved are ignored. Disabled non-optional output parameters are informational and do
 * not change the result. Input parameters, and access types that match no case, are failures and
 * make the check return false. Report entries point at the parameter's identifier, and every case
 * is also logged.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This {@link ProcessTemplateCheck} checks, if an activity has disabled connectors and one of their data element parameters isn't optional.
 * 
 */
public class DisabledNonOptionalParameterCheck implements ProcessTemplateCheck {

	private static final String ID = "Disabled non optional parameter check";

	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.dataflow.PMDBundle";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		boolean allOK = true;
		for (Node node : template.getNodes()) {
			for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
				int[] disabledDCs = template.getDisabledConnectors(node.getID(), accessType);
				for (int disabledDC : disabledDCs) {
					ProcessModelParameter parameter = ProcessModelTools.getProcessModelParameter(disabledDC, node, accessType);
					// Parameters that cannot be resolved are skipped
					if (null != parameter && !parameter.isOptional()) {
						String msg = null;
						Level l = null;
						CheckReport.ResultType r = null;
						// The cases fall through on purpose. The first case that sets msg wins,
						// because later cases set a key only while msg is null. Only the two write
						// cases set l and r. For WRITE with a report, msg is the output key, l is
						// FINEST and r is INFO, and READ and SYSTEM_READ leave msg untouched. For
						// READ, l stays null.
						switch (accessType) {
						case WRITE:
							msg = "DisabledNonOptionalOutputParameter";
							//$FALL-THROUGH$
						case SYSTEM_WRITE:
							if (null == msg) {
								msg = "DisabledNonOptionalSystemOutputParameter";
							}
							if (null != checkReport) {
								l = Level.FINEST;
								r = CheckReport.ResultType.INFO;
							} else {
								// Without a report r stays null; it is only used when a report
								// exists.
								l = Level.FINE;
							}
							//$FALL-THROUGH$
						case READ:
							if (null == msg) {
								msg = "DisabledNonOptionalInputParameter";
							}
							//$FALL-THROUGH$
						case SYSTEM_READ:
							if (null == msg) {
								msg = "DisabledNonOptionalSystemInputParameter";
							}
							break;
						default:
							break;
						}
						// Access types that reach the default branch still get a generic key
						// rather than a null message.
						if (null == msg) {
							msg = "DisabledParameterUnknownAccessType";
						}
						// A null l means no write case ran, so this disabled parameter counts as a
						// failure.
						if (null == l) {
							if (null != checkReport) {
								l = Level.FINE;
								r = CheckReport.ResultType.FAILURE;
							} else {
								l = Level.WARNING;
							}
							allOK = false;
						}
						if (null != checkReport) {
							// The affected element is the parameter's identifier, built from the
							// node, its executable business process and the parameter.
							URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node,
									node.getExecutableBusinessProcess(), parameter)};
							LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, r, affectedElements, msg, BUNDLE,
									DisabledNonOptionalParameterCheck.class, node, parameter);
						}
						// The log text is localised at Locale.ROOT after the report entry, which
						// was given the raw key.
						msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, DisabledNonOptionalParameterCheck.class, checkReport, node,
								parameter);
						logger.log(l, msg);
					}
				}
			}
		}
		return allOK;
	}
}
