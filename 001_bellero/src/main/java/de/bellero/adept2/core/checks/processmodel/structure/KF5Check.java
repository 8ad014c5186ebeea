/*
 * Validates every synchronization edge of the template: ProcessGraphPredicates.branchNodes returns
 * two branch nodes for the edge's source and destination, and the first must be an AND split and
 * the second an AND join. When a report is given, each violation is added to it as a failure
 * entry, and every violation is also logged as a message localised for Locale.ROOT. Edges are
 * checked independently, and the method returns false as soon as any edge has failed at least
 * once.
 */
package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The structural check KF5.
 * 
 * KF5: Start and end nodes of a synchronization edge MUST be embedded in parallel flows, especially: the branch nodes
 * of a synchronization edge must be an AndSplit and an AndJoin.
 */

public class KF5Check implements ProcessTemplateCheck {

	private final static String CHECK_ID = "Structural check 5";

	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.structure.PMSBundle";

	protected final Logger logger;

	public KF5Check() {
		logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	}

	@Override
	public boolean performCheck(Template proc, NodeRelations nodeRelations, CheckReport repStr) {
		boolean allOK = true;
		// Without a report, the messages are logged at WARNING so they stay visible; with a report
		// they only go to FINE, since the report already holds them.
		Level level = repStr == null ? Level.WARNING : Level.FINE;

		// An empty set of sync edges skips the loop entirely, so the check returns true.
		Set<StructuredEdge> sync_edgeSet = proc.getEdgeStructure(ProcessConstants.EdgeType.ET_SYNC);

		for (StructuredEdge curEdge : sync_edgeSet) {
			int[] branchNodes = ProcessGraphPredicates.branchNodes(proc, curEdge.getSourceNodeID(),
					curEdge.getDestinationNodeID());

			// no branch nodes found for the sync edge
			if (branchNodes[0] == Integer.MIN_VALUE || branchNodes[1] == Integer.MIN_VALUE) {
				String msg = "NoBranchNodes";

				Node n1 = proc.getNode(curEdge.getSourceNodeID());
				Node n2 = proc.getNode(curEdge.getDestinationNodeID());

				if (repStr != null) {
					// Here the affected element is the sync edge itself, identified by its source
					// node, destination node and edge type.
					URI[] aff = { ProcessElementIdentifierTools.getEdgeIdentifier(repStr.getBase(), n1, n2,
							curEdge.getEdgeType()) };
					LocalisedCheckReport.addLocalisedReportEntry(repStr, CHECK_ID, CheckReport.ResultType.FAILURE, aff,
							msg, BUNDLE, KF5Check.class, n1, n2);
				}

				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF5Check.class, repStr, n1,
						n2);
				logger.log(level, msg);
				allOK = false;
				continue;
			}

			// first branch node must be an and split
			if (!proc.getNodeType(branchNodes[0]).equals(ProcessConstants.NodeType.NT_AND_SPLIT)) {
				String msg = "NoAndSplit";

				Node n1 = proc.getNode(branchNodes[0]);
				Node n2 = proc.getNode(branchNodes[1]);

				if (repStr != null) {
					// The affected URI names the whole branch from the split to the join, while
					// the message names only the offending split node.
					URI[] aff = { ProcessElementIdentifierTools.getBranchIdentifier(repStr.getBase(), n1, n2) };
					LocalisedCheckReport.addLocalisedReportEntry(repStr, CHECK_ID, CheckReport.ResultType.FAILURE, aff,
							msg, BUNDLE, KF5Check.class, n1);
				}

				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF5Check.class, repStr, n1);
				logger.log(level, msg);
				allOK = false;
			}
			// second branch node must be an and join
			if (!proc.getNodeType(branchNodes[1]).equals(ProcessConstants.NodeType.NT_AND_JOIN)) {
				String msg = "NoAndJoin";

				Node n1 = proc.getNode(branchNodes[0]);
				Node n2 = proc.getNode(branchNodes[1]);

				if (repStr != null) {
					// As above, the URI spans both branch nodes, but the message argument is only
					// the join node n2.
					URI[] aff = { ProcessElementIdentifierTools.getBranchIdentifier(repStr.getBase(), n1, n2) };
					LocalisedCheckReport.addLocalisedReportEntry(repStr, CHECK_ID, CheckReport.ResultType.FAILURE, aff,
							msg, BUNDLE, KF5Check.class, n2);
				}

				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF5Check.class, repStr, n2);
				logger.log(level, msg);
				allOK = false;
			}
		}

		return allOK;
	}
}
