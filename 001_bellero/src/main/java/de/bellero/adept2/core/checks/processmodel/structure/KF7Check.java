/*
 * Checks loop and sync structure in four passes over one template. The first pass collects the
 * StartLoop and EndLoop node ids and computes the body of each StartLoop through
 * ProcessGraphPredicates.loopBody. The second pass checks, for each StartLoop, that its EndLoop is
 * a transitive successor and that no split/join pair and no other StartLoop/EndLoop pair straddles
 * its body. The third pass requires every loop edge to run from an EndLoop to a StartLoop, and the
 * fourth forbids any sync edge with exactly one endpoint inside a body. Every pass always runs, so
 * all violations are reported, and any failure makes the result false.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The structural check KF7 (Loop and Synchronization Edges).
 * 
 * KF7: If NA1 and NA2 are StartLoop- and EndLoop-Nodes: NA2 is an immediate or transitive successor of NA1.<br>
 * Loop edges lead from an EndLoop to a StartLoop node.<br>
 * Split/join pairs and other StartLoop/EndLoop pairs are either completely inside or completely outside a loop
 * body.<br>
 * Sync edges must be contained within one and the same loop body.
 */

public class KF7Check implements ProcessTemplateCheck {

	private final static String CHECK_ID = "Structural check 7";

	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.structure.PMSBundle";

	protected final Logger logger;

	public KF7Check() {
		logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	}

	@Override
	public boolean performCheck(Template proc, NodeRelations nodeRelations, CheckReport repStr) {
		boolean allOK = true;
		Level level = repStr == null ? Level.WARNING : Level.FINE;

		Set<Integer> startLoops = new HashSet<Integer>();
		Set<Integer> endLoops = new HashSet<Integer>();
		// Bodies are computed once here, keyed by StartLoop id, and are reused by both the
		// per-loop pass and the sync-edge pass.
		Map<Integer, Set<Integer>> loopBodies = new HashMap<Integer, Set<Integer>>();

		// --- collect StartLoop and EndLoop nodes and the body of each StartLoop ---
		for (Node node : proc.getNodes()) {
			int nodeID = node.getID();
			if (proc.getNodeType(nodeID).equals(ProcessConstants.NodeType.NT_STARTLOOP)) {
				startLoops.add(nodeID);
				loopBodies.put(nodeID, ProcessGraphPredicates.loopBody(proc, nodeID));
			} else if (proc.getNodeType(nodeID).equals(ProcessConstants.NodeType.NT_ENDLOOP)) {
				endLoops.add(nodeID);
			}
		}

		// If the template has no StartLoop nodes, this pass and the sync-edge pass do nothing, and
		// only the loop-edge pass can fail.
		for (Integer startLoop : startLoops) {
			int loopStart = startLoop.intValue();
			// --- for current startLoop: what is the body, what is endLoop? ---
			Set<Integer> ls = loopBodies.get(loopStart);
			// The matching EndLoop is obtained from the graph for each StartLoop rather than
			// paired from the collected endLoops set.
			int el = ProcessGraphPredicates.endloop(proc, loopStart);

			// --- endLoop is successor of current startLoop ---
			if (!ProcessGraphPredicates.c_succ_trans(proc, loopStart).contains(el)) {
				String msg = "EndloopNoTransitiveSuccessor";

				Node n1 = proc.getNode(loopStart);
				Node n2 = proc.getNode(el);

				if (repStr != null) {
					URI[] aff = { ProcessElementIdentifierTools.getNodeIdentifier(repStr.getBase(), n1),
							ProcessElementIdentifierTools.getNodeIdentifier(repStr.getBase(), n2) };
					LocalisedCheckReport.addLocalisedReportEntry(repStr, CHECK_ID, CheckReport.ResultType.FAILURE, aff,
							msg, BUNDLE, KF7Check.class, n1, n2);
				}

				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF7Check.class, repStr, n1, n2);
				logger.log(level, msg);
				allOK = false;
			}

			// --- no split/join pairs crossing the current loop body ---
			for (Integer split : ProcessGraphPredicates.splitNodes(proc)) {
				int s = split.intValue();
				int j = ProcessGraphPredicates.join(proc, s);

				boolean containedS = ls.contains(s);
				boolean containedJ = ls.contains(j);
				// This is an exclusive-or, so a pair passes when both nodes lie inside the body or
				// both lie outside. For example, with body {4,5,6}, a split 5 whose join is 8
				// gives containedS true and containedJ false, and a FoundPairBlockNodes entry is
				// reported with the loop start, the split and the join.
				if ((containedS && !containedJ) || (containedJ && !containedS)) {
					String msg = "FoundPairBlockNodes";

					Node n1 = proc.getNode(loopStart);
					Node n2 = proc.getNode(s);
					Node n3 = proc.getNode(j);

					if (repStr != null) {
						URI[] aff = { ProcessElementIdentifierTools.getNodeIdentifier(repStr.getBase(), n1),
								ProcessElementIdentifierTools.getNodeIdentifier(repStr.getBase(), n2),
								ProcessElementIdentifierTools.getNodeIdentifier(repStr.getBase(), n3) };
						LocalisedCheckReport.addLocalisedReportEntry(repStr, CHECK_ID, CheckReport.ResultType.FAILURE,
								aff, msg, BUNDLE, KF7Check.class, n1, n2, n3);
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF7Check.class, repStr, n1,
							n2, n3);
					logger.log(level, msg);
					allOK = false;
				}
			}

			// --- no StartLoop/EndLoop pairs crossing the current loop body ---
			for (Integer startLoop2 : startLoops) {
				int sl2 = startLoop2.intValue();
				// The current loop is skipped so that it is never tested against its own body.
				if (loopStart == sl2) {
					continue;
				}
				int el2 = ProcessGraphPredicates.endloop(proc, sl2);

				// either both or none of sl2 and el2 must be in the current body
				boolean containedSL2 = ls.contains(sl2);
				boolean containedEL2 = ls.contains(el2);
				// This applies the same exclusive-or as for split/join pairs: a nested loop must
				// lie wholly inside the body or wholly outside it.
				if ((containedSL2 && !containedEL2) || (containedEL2 && !containedSL2)) {
					String msg = "FoundPairLoopNodes";

					Node n1 = proc.getNode(loopStart);
					Node n2 = proc.getNode(sl2);
					Node n3 = proc.getNode(el2);

					if (repStr != null) {
						URI[] aff = { ProcessElementIdentifierTools.getNodeIdentifier(repStr.getBase(), n1),
								ProcessElementIdentifierTools.getNodeIdentifier(repStr.getBase(), n2),
								ProcessElementIdentifierTools.getNodeIdentifier(repStr.getBase(), n3) };
						LocalisedCheckReport.addLocalisedReportEntry(repStr, CHECK_ID, CheckReport.ResultType.FAILURE,
								aff, msg, BUNDLE, KF7Check.class, n1, n2, n3);
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF7Check.class, repStr, n1,
							n2, n3);
					logger.log(level, msg);
					allOK = false;
				}
			}
		} // for startLoops

		// --- source must be an EndLoop and dest a StartLoop ---
		for (StructuredEdge le : proc.getEdgeStructure(ProcessConstants.EdgeType.ET_LOOP)) {
			// This uses the sets from the first pass, so a loop edge fails when its source is not
			// an EndLoop or its destination is not a StartLoop, and either fault gives the same
			// single message per edge.
			if (!(endLoops.contains(le.getSourceNodeID()) && startLoops.contains(le.getDestinationNodeID()))) {
				String msg = "SourceOrDestinationNode";
				if (repStr != null) {
					URI[] aff = { ProcessElementIdentifierTools.getEdgeIdentifier(repStr.getBase(),
							proc.getNode(le.getSourceNodeID()), proc.getNode(le.getDestinationNodeID()),
							le.getEdgeType()) };
					LocalisedCheckReport.addLocalisedReportEntry(repStr, CHECK_ID, CheckReport.ResultType.FAILURE, aff,
							msg, BUNDLE, KF7Check.class);
				}

				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF7Check.class, repStr);
				logger.log(level, msg);
				allOK = false;
			}
		}

		// --- no inter-loop sync edges allowed ---
		for (StructuredEdge se : proc.getEdgeStructure(ProcessConstants.EdgeType.ET_SYNC)) {
			// Each sync edge is tested against every loop body, so one edge can be reported once
			// for each body it crosses. For example, an edge from 5 to 9 with bodies {4,5,6} and
			// {2,...,10} fails for the first body only, since the second body holds both ends.
			for (Set<Integer> l : loopBodies.values()) {
				int s = se.getSourceNodeID();
				int d = se.getDestinationNodeID();
				if ((l.contains(s) && !l.contains(d)) || (l.contains(d) && !l.contains(s))) {
					String msg = "SourceOrDestinationNodeNotInLoopBlock";

					if (repStr != null) {
						URI[] aff = { ProcessElementIdentifierTools.getEdgeIdentifier(repStr.getBase(),
								proc.getNode(s), proc.getNode(d), se.getEdgeType()) };
						LocalisedCheckReport.addLocalisedReportEntry(repStr, CHECK_ID, CheckReport.ResultType.FAILURE, aff,
								msg, BUNDLE, KF7Check.class);
					}

					msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, KF7Check.class, repStr);
					logger.log(level, msg);
					allOK = false;
				}
			}
		}
		
		// The result is false if any of the four passes recorded a violation.
		return allOK;
	}
}
