/*
 * Warns about data connectors of a node that the template reports as unconnected, for every node
 * and every access type. All unconnected connectors of one node and one access type are gathered
 * into a single warning that lists their resolved parameters. The check keeps scanning after the
 * first hit, so every node is reported, and it returns false if any hit was found. With a
 * CheckReport the entries go into the report and the log line drops to FINER; without one the
 * message is logged at INFO.
 */
package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.LocalisedStringCollection;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectorCheck implements ProcessTemplateCheck {

	private static final String ID = "Connector check";

	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.dataflow.PMDBundle";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		boolean allOK = true;
		// The log level depends only on whether a report is present, so it is chosen once for the
		// whole scan.
		Level l = (null == checkReport) ? Level.INFO : Level.FINER;
		for (Node node : template.getNodes()) {
			final int nodeID = node.getID();
			for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
				// An empty array means every connector of this node and access type is wired, and
				// nothing is reported.
				int[] unconnectedConnectors = template.getUnconnectedConnectors(nodeID, accessType);
				if (unconnectedConnectors.length > 0) {
					List<Parameter> unconnectedParameters = new ArrayList<>();
					for (int connectorID : unconnectedConnectors) {
						// Each connector ID is resolved against the node and access type, and the
						// result is added without a null check.
						Parameter param = ProcessModelTools.getProcessModelParameter(connectorID, node, accessType);
						unconnectedParameters.add(param);
					}
					allOK = false;
					String msg;
					switch (accessType) {
					case READ:
						msg = "UnconnectedInputParameters";
						break;
					case WRITE:
						msg = "UnconnectedOutputParameters";
						break;
					case SYSTEM_READ:
						msg = "UnconnectedSystemInputParameters";
						break;
					case SYSTEM_WRITE:
						msg = "UnconnectedSystemOutputParameters";
						break;
					default:
						// Any access type outside the four handled cases aborts the whole check
						// here instead of producing a report entry.
						throw new AssertionError(String.format("Unsupported access type: %s", accessType));
					}
					// The node goes in as a LocalisedString itself, and the whole parameter list
					// becomes one localised argument. Both entries fill the message placeholders.
					LocalisedString[] args = new LocalisedString[]{node, LocalisedStringCollection.loc(unconnectedParameters)};
					if (null != checkReport) {
						final URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, CheckReport.ResultType.WARNING, affectedElements, msg, BUNDLE,
								ConnectorCheck.class, args);
					}
					// The report entry above is given the message key; only after that is msg
					// replaced by the text localised at Locale.ROOT, which is used just for the
					// log line.
					msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, ConnectorCheck.class, checkReport, args);
					logger.log(l, msg);
				}
			}
		}
		return allOK;
	}
}
