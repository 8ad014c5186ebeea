package de.bellero.adept2.core.checks.processmodel.consistency;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks, if the node internal connectors are consistent:
 * <p/>
 * <ul>
 * <li>Are there as many connectors as parameters?</li>
 * <li>Do all parameters have a connector?</li>
 * <li>Are there duplicate entries?</li>
 * </ul>
 */
public class NodeInternalConnectorCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Node-internal connector consistency check.";
	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";
	/**
	 * The logger is obtained for ProcessTemplateCheck rather than for this class, so its output
	 * goes to the same logger that the other checks in this package use.
	 */
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nr, CheckReport checkReport) {
		// The result is only ever switched from true to false, so every node and every access type
		// gets checked and reported, even after the first failure.
		boolean allOK = true;
		for (Node node : template.getNodes()) {
			// Skip nodes without an executable business process.
			if (node.getExecutableBusinessProcess() == null) {
				// checkMapping dereferences the executable business process for activity-related
				// access types, so it must never be called for such a node.
				continue;
			}
			for (AccessType accessType : AccessType.values()) {
				if (!checkMapping(checkReport, node, accessType)) {
					allOK = false;
				}
			}
		}
		return allOK;
	}

	/**
	 * Perform the main check for a particular {@link AccessType}.
	 *
	 * @param checkReport
	 *          The report to add entries to, may be null.
	 * @param node
	 *          The node under check.
	 * @param accessType
	 *          The access type in question.
	 *
	 * @return true if the accessType is right, false otherwise.
	 */
	protected boolean checkMapping(CheckReport checkReport, Node node, AccessType accessType) {

		boolean allOK = true;
		// Log as warning if there is no report to add entries to
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;

		// Get the EBP to check.
		final ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		final Collection<ProcessModelParameter> parameters;
		// Parameters for activity-related access types come from the EBP, while all other access
		// types use the node's system parameters. The connector mapping below is always taken from
		// the node.
		if (AccessType.isActivityRelatedValue(accessType)) {
			parameters = ebp.getParameters(accessType);
		} else {
			parameters = node.getSystemParameters(accessType);
		}

		// Get the mapping in proper form: <Name-> <ConnectorID>
		final Map<String, Integer> connectorMapping = node.getConnectorMapping(accessType);

		// The connectors have to be unique
		Set<Integer> connectorSet = new HashSet<>(connectorMapping.values());
		// If two parameter names map to the same connector ID, the value set shrinks. For example,
		// {a->1, b->1, c->2} gives 2 distinct IDs for 3 values.
		if (connectorSet.size() != connectorMapping.values().size()) {
			allOK = false;
			String msg;
			switch (accessType) {
				case READ:
					msg = "DuplicateEntriesInputParam";
					break;
				case WRITE:
					msg = "DuplicateEntriesOutputParam";
					break;
				case SYSTEM_READ:
					msg = "DuplicateEntriesSystemInputParam";
					break;
				case SYSTEM_WRITE:
					msg = "DuplicateEntriesSystemOutputParam";
					break;
				// This is only reached when a duplicate exists, so an access type without a
				// message key here fails with an AssertionError instead of a report entry.
				default:
					throw new AssertionError(String.format("Unsupported access type: %s", accessType));
			}
			if (checkReport != null) {
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, BUNDLE, NodeInternalConnectorCheck.class, node);
			}
			// The failure is always logged as well, in the root locale, at WARNING if there is no
			// report and at FINE otherwise.
			msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NodeInternalConnectorCheck.class, checkReport, node);
			logger.log(l, msg);
		}

		// the number of parameters and connectors must be equal
		if (parameters.size() != connectorMapping.size()) {
			allOK = false;
			String msg;
			switch (accessType) {
				case READ:
					msg = "UnequalTypesInputParam";
					break;
				case WRITE:
					msg = "UnequalTypesOutputParam";
					break;
				case SYSTEM_READ:
					msg = "UnequalTypesSystemInputParam";
					break;
				case SYSTEM_WRITE:
					msg = "UnequalTypesSystemOutputParam";
					break;
				default:
					throw new AssertionError(String.format("Unsupported access type: %s", accessType));
			}
			if (checkReport != null) {
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, BUNDLE, NodeInternalConnectorCheck.class, node, nonLoc(parameters.size()), nonLoc(connectorMapping.size()));
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NodeInternalConnectorCheck.class, checkReport, node, nonLoc(parameters.size()), nonLoc(connectorMapping.size()));
			logger.log(l, msg);
		}

		// there must be an entry for each parameter
		for (ProcessModelParameter pmp : parameters) {
			String name = pmp.getName();
			if (!connectorMapping.containsKey(name)) {
				allOK = false;
				String msg;
				switch (accessType) {
					case READ:
						msg = "NoConnectorIdInputParam";
						break;
					case WRITE:
						msg = "NoConnectorIdOutputParam";
						break;
					case SYSTEM_READ:
						msg = "NoConnectorIdSystemInputParam";
						break;
					case SYSTEM_WRITE:
						msg = "NoConnectorIdSystemOutputParam";
						break;
					default:
						throw new AssertionError(String.format("Unsupported access type: %s", accessType));
				}
				if (checkReport != null) {
					// Unlike the other entries, this one points at the parameter rather than at
					// the node.
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, ebp, pmp) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, BUNDLE, NodeInternalConnectorCheck.class, node, pmp);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NodeInternalConnectorCheck.class, checkReport, node, pmp);
				logger.log(l, msg);
			}
		}

		return allOK;
	}
}
