package de.bellero.adept2.core.checks.processmodel.consistency;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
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
 * Checks, if the types of the single nodes are consistent. Checks for the
 * following:
 * <ul>
 * <li>Start and end node have right type.</li>
 * <li>Start and end node have no pred / succ nodes.</li>
 * <li>Nodes of type {@link ProcessConstants.NodeType#NT_AND_SPLIT},
 * {@link ProcessConstants.NodeType#NT_XOR_SPLIT},
 * {@link ProcessConstants.NodeType#NT_DFRD_XOR_SPLIT},
 * {@link ProcessConstants.NodeType#NT_ENDLOOP},
 * {@link ProcessConstants.NodeType#NT_ENDFLOW} have to have exactly one pred
 * node.</li>
 * <li>Nodes of type {@link ProcessConstants.NodeType#NT_AND_JOIN},
 * {@link ProcessConstants.NodeType#NT_XOR_JOIN},
 * {@link ProcessConstants.NodeType#NT_STARTFLOW},
 * {@link ProcessConstants.NodeType#NT_STARTLOOP} have to have exactly one succ
 * node.</li>
 * <li>Nodes of type {@link ProcessConstants.NodeType#NT_AND_SPLIT},
 * {@link ProcessConstants.NodeType#NT_XOR_SPLIT},
 * {@link ProcessConstants.NodeType#NT_DFRD_XOR_SPLIT} have to have at least one
 * successor node.</li>
 * <li>Nodes of type {@link ProcessConstants.NodeType#NT_AND_JOIN},
 * {@link ProcessConstants.NodeType#NT_XOR_JOIN} have to have at least one pred
 * node.</li>
 * <li>Nodes of type {@link ProcessConstants.NodeType#NT_NORMAL} have to have
 * exactly one pred and exactly one succ node.</li>
 * </ul>
 */
public class NodeTypeCheck implements ProcessTemplateCheck {

	private static final String CHECK_ID = "Node type consistency check.";
	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations nr, CheckReport checkReport) {

		boolean allOK = true;
		String msg;
		// Without a report, failures are only visible in the log, so they are logged at WARNING
		// instead of FINE.
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;
		int nodeID;

		// Check, if start node has a right type.
		if (!template.getNodeType(template.getStartNode().getID()).equals(ProcessConstants.NodeType.NT_STARTFLOW)) {
			msg = "StartNodeFalseType";
			if (checkReport != null) {
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getStartNode(), "NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, BUNDLE, NodeTypeCheck.class);
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NodeTypeCheck.class, checkReport);
			logger.log(l, msg);
			allOK = false;
		}
		// Check, if end node has a right type.
		if (!template.getNodeType(template.getEndNode().getID()).equals(ProcessConstants.NodeType.NT_ENDFLOW)) {
			msg = "EndNodeFalseType";
			if (checkReport != null) {
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getEndNode(), "NodeType") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, BUNDLE, NodeTypeCheck.class);
			}
			msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NodeTypeCheck.class, checkReport);
			logger.log(l, msg);
			allOK = false;
		}

		// Check each node.
		for (Node node : template.getNodes()) {

			nodeID = node.getID();
			ProcessConstants.NodeType type = template.getNodeType(nodeID);

			// Check, if node type fits the required exact number of predecessors / successors.
			switch (type) {
				case NT_AND_SPLIT:
				case NT_XOR_SPLIT:
				case NT_DFRD_XOR_SPLIT:
				case NT_ENDLOOP:
				case NT_ENDFLOW:
					if (!checkOneIn(template, node, checkReport, false)) {
						allOK = false;
					}
					break;
				case NT_AND_JOIN:
				case NT_XOR_JOIN:
				case NT_STARTFLOW:
				case NT_STARTLOOP:
					if (!checkOneOut(template, node, checkReport, false)) {
						allOK = false;
					}
					break;
				case NT_NORMAL:
					// The && short-circuits, so when the predecessor count is wrong the successor
					// count is neither checked nor reported for this node.
					if (!(checkOneIn(template, node, checkReport, false) && checkOneOut(template, node, checkReport, false))) {
						allOK = false;
					}
					break;
				default:
					// An unexpected type is only logged. It neither fails the check nor adds a
					// report entry.
					msg = String.format("Unexpected node type '%s' occurred!", type);
					logger.log(l, msg);
			}

			// Check, if split (join) nodes have at least one successor (predecessor).
			switch (type) {
				case NT_AND_SPLIT:
				case NT_XOR_SPLIT:
				case NT_DFRD_XOR_SPLIT:
					if (!checkOneOut(template, node, checkReport, true)) {
						allOK = false;
					}
					break;
				case NT_AND_JOIN:
				case NT_XOR_JOIN:
					if (!checkOneIn(template, node, checkReport, true)) {
						allOK = false;
					}
					break;
				default:
			}

			// Start node and end node have no pred (succ).
			if (type.equals(ProcessConstants.NodeType.NT_STARTFLOW) && template.getPredByEdgeType(nodeID).length != 0) {
				msg = "IncomingEdges";
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, BUNDLE, NodeTypeCheck.class);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NodeTypeCheck.class, checkReport);
				logger.log(l, msg);
				allOK = false;
			}
			if (type.equals(ProcessConstants.NodeType.NT_ENDFLOW) && template.getSuccByEdgeType(nodeID).length != 0) {
				msg = "OutgoingEdges";
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, BUNDLE, NodeTypeCheck.class);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NodeTypeCheck.class, checkReport);
				logger.log(l, msg);
				allOK = false;
			}

		}
		// The summary is logged at finer or fine regardless of whether a report was given.
		if (allOK) {
			logger.finer(CHECK_ID + " ok.");
		} else {
			logger.fine(CHECK_ID + " not ok.");
		}
		return allOK;
	}

	/**
	 * Checks, if the node has exactly one or at least one incoming control
	 * flow edge.
	 *
	 * @param node
	 *          The node to check.
	 * @param atLeastOne
	 *          If true, at least one incoming control flow edge is needed.
	 *          otherwise the exact number is checked.
	 *
	 * @return true, if everything is okay, false otherwise.
	 */
	private boolean checkOneIn(Template template, Node node, CheckReport checkReport, boolean atLeastOne) {

		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;
		final int[] preds = template.getPredByEdgeType(node.getID(), ProcessConstants.EdgeType.ET_CONTROL);
		// With atLeastOne, any non-zero count passes; otherwise the count must be exactly 1. For
		// example, 2 predecessors pass the at-least-one check but fail the exact one, and 0 fails
		// both.
		if ((atLeastOne || preds.length == 1) && preds.length != 0) {
			return true;
		}
		String msg = atLeastOne ? "NodeWithAtLeastOnePredecessor" : "NodeWithExactlyOnePredecessor";
		if (checkReport != null) {
			URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
			// The actual predecessor count is passed unlocalised so the message can show it.
			LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, BUNDLE, NodeTypeCheck.class, node, nonLoc(preds.length));
		}
		msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NodeTypeCheck.class, checkReport, node, nonLoc(preds.length));
		logger.log(l, msg);
		return false;
	}

	/**
	 * Checks, if the node has exactly one or at least one outgoing control
	 * flow edge.
	 *
	 * @param node
	 *          The node to check.
	 * @param atLeastOne
	 *          If true, at least one outgoing control flow edge is needed.
	 *          otherwise the exact number is checked.
	 *
	 * @return true, if everything is okay, false otherwise.
	 */
	private boolean checkOneOut(Template template, Node node, CheckReport checkReport, boolean atLeastOne) {
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;
		final int[] succs = template.getSuccByEdgeType(node.getID(), ProcessConstants.EdgeType.ET_CONTROL);
		// The same rule as checkOneIn, applied to outgoing control-flow edges.
		if ((atLeastOne || succs.length == 1) && succs.length != 0) {
			return true;
		}
		String msg = atLeastOne ? "NodeWithAtLeastOneSuccessor" : "NodeWithExactlyOneSuccessor";
		if (checkReport != null) {
			URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
			LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, msg, BUNDLE, NodeTypeCheck.class, node, nonLoc(succs.length));
		}
		msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NodeTypeCheck.class, checkReport, node, nonLoc(succs.length));
		logger.log(l, msg);
		return false;
	}

}
