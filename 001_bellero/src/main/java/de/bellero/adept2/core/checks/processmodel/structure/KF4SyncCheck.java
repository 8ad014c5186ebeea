package de.bellero.adept2.core.checks.processmodel.structure;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.Node;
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
 * The structural check KF4 (Synchronization edges).
 * 
 * KF4: NO synchronization edge emanates from an immediate or transitive successor node, or arrives at or branches from
 * an immediate or transitive predecessor node.
 */

public class KF4SyncCheck implements ProcessTemplateCheck {

	private final static String CHECK_ID = "Structural check 4 - sync";

	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.structure.PMSBundle";

	protected final Logger logger;

	public KF4SyncCheck() {
		logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	}

	/**
	 * Every node is checked rather than stopping at the first failure, so the report lists each
	 * node that reaches itself; the result is false if any node failed.
	 */
	@Override
	public boolean performCheck(Template proc, NodeRelations nodeRelations, CheckReport repStr) {
		boolean everythingOK = true;
		// Without a report the log is the only record of a failure, so it is logged at WARNING;
		// with a report the log entry drops to FINE.
		Level level = repStr == null ? Level.WARNING : Level.FINE;

		// --- loop over all nodes ---
		for (Node node : proc.getNodes()) {
			int nodeID = node.getID();

			// --- compute the transitive successors for every node ---
			Set<Integer> succ_trans_n = ProcessGraphPredicates.succ_trans(proc, nodeID);

			// --- if the current node is reachable from itself ---
			if (succ_trans_n.contains(nodeID)) {
				// This is a bundle key, not the message text; it is localised with the node as
				// argument.
				String msg = "NodeSyncEdgesOwnTransitiveSuccessors";

				if (repStr != null) {
					URI[] aff = { ProcessElementIdentifierTools.getNodeIdentifier(repStr.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(repStr, CHECK_ID, CheckReport.ResultType.FAILURE, aff,
							msg, BUNDLE, KF4SyncCheck.class, node);
				}

				// The logged text is always rendered in Locale.ROOT, whatever locale the report
				// uses.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF4SyncCheck.class, repStr,
						node);
				logger.log(level, msg);
				everythingOK = false;
			}

			// --- compute the transitive predecessors for every node ---
			Set<Integer> pred_trans_n = ProcessGraphPredicates.pred_trans(proc, nodeID);

			// --- if the current node is its own transitive predecessor ---
			if (pred_trans_n.contains(nodeID)) {
				// This test runs regardless of the successor test, so one node can add two failure
				// entries.
				String msg = "NodeSyncEdgesOwnTransitivePredecessors";

				if (repStr != null) {
					URI[] aff = { ProcessElementIdentifierTools.getNodeIdentifier(repStr.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(repStr, CHECK_ID, CheckReport.ResultType.FAILURE, aff,
							msg, BUNDLE, KF4SyncCheck.class, node);
				}

				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF4SyncCheck.class, repStr,
						node);
				logger.log(level, msg);
				everythingOK = false;
			}
		} // for nodes
		return everythingOK;
	}
}
