/*
 * Flags XOR split nodes whose outgoing control edges share an edge code. For every node of type
 * NT_XOR_SPLIT, it collects the codes of that node's control-edge successors in one reused set. A
 * code that cannot be added is a duplicate, and the edge that repeats it gets a WARNING entry in
 * the report, when one is given, plus a localised log line. The method returns false once any
 * duplicate is seen, but it keeps scanning so that every duplicate is reported.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks for every XOR split node, if the codes of all outgoing control edges are unique.
 *
 */
public class EdgeCodeCheck implements ProcessTemplateCheck {

	private static final String		CHECK_ID	= "Edge Code Check";
	private static final String		BUNDLE		= "de.bellero.adept2.core.checks.processmodel.other.PMOBundle";

	protected final Logger			logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		boolean allOK = true;
		// Without a report the log message is the only output, so it is logged at INFO; with a
		// report it drops to FINER.
		Level l = (checkReport == null) ? Level.INFO : Level.FINER;

		// iterate over all nodes
		Set<Long> usedEdgeCodes = new HashSet<>();
		for (Node node : template.getNodes()) {
			int nodeID = node.getID();

			// just do the check for NT_XOR_SPLITs
			if (ProcessConstants.NodeType.NT_XOR_SPLIT == template.getNodeType(nodeID)) {
				// The set is cleared for each split, so codes are compared only among the edges of
				// one XOR split, and the same code on edges of two different splits passes.
				usedEdgeCodes.clear();

				// for all succ edges (just control edges)
				int[] succs = template.getSuccByEdgeType(nodeID, ProcessConstants.EdgeType.ET_CONTROL);
				for (int succ : succs) {
					Edge edge = template.getEdge(nodeID, succ, ProcessConstants.EdgeType.ET_CONTROL);
					// check, if the code was used before
					boolean unique = usedEdgeCodes.add(edge.getEdgeCode());

					if (!unique) {
						// create a warning, if the code is not unique
						String msg = "EdgeCodeNotUnique";
						Node succN = template.getNode(succ);

						if (checkReport != null) {
							// The affected element is the repeating edge itself, identified from
							// the split node to this successor.
							URI[] affectedElements = new URI[] {
									ProcessElementIdentifierTools.getEdgeIdentifier(checkReport.getBase(), node, succN, edge.getType()) };

							LocalisedCheckReport.addLocalisedReportEntry(checkReport,
									CHECK_ID,
									ResultType.WARNING,
									affectedElements,
									msg,
									BUNDLE,
									EdgeCodeCheck.class, node, succN, NonLocalisedString.nonLoc(edge.getType()));
						}

						// The root-locale message is built whether or not a report exists, so the
						// log line is written in both cases.
						msg = LocalisedCheckReport.getLocalisedMessage(
								msg,
								BUNDLE,
								Locale.ROOT,
								EdgeCodeCheck.class, checkReport, node, succN,
								NonLocalisedString.nonLoc(edge.getType()));

						logger.log(l, msg);
						allOK = false;
					}
				}
			}
		}

		return allOK;
	}

}
