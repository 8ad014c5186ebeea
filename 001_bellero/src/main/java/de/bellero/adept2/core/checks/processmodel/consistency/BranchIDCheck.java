/*
 * Verifies the branch IDs of a process template. The top-level sequence from the start node is
 * walked first, and then every branch of every split found along the way. Within one sequence,
 * every node must carry the branch ID of the sequence's first node. No two branch-start nodes may
 * share a branch ID. checkSequence walks a sequence, pushes each split it meets onto a shared
 * stack and jumps to that split's join. performCheck pops the splits, checks each branch head
 * against the set of used IDs and walks that branch, which may push nested splits. Any failure
 * makes the result false.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessGraphPredicates;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import static de.bellero.adept2.model.common.LocalisedCheckReport.addLocalisedReportEntry;
import static de.bellero.adept2.model.common.LocalisedCheckReport.getLocalisedMessage;
import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static de.bellero.adept2.model.globals.ProcessConstants.EdgeType.ET_CONTROL;

/**
 * Check for correctness of branch IDs
 * 
 */
public class BranchIDCheck implements ProcessTemplateCheck {
	
	/**
	 * Identifies this check in report entries and prefixes the summary log lines.
	 */
	private static final String CHECK_ID = "Branch ID consistency check.";
	
	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";
	
	/**
	 * The logger is looked up for the ProcessTemplateCheck interface, so all checks built this way
	 * log under one category.
	 */
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	
	/**
	 * 
	 * @see de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck#performCheck(de.bellero.adept2.model.processmodel.Template,
	 *      de.bellero.adept2.model.processmodel.tools.NodeRelations, de.bellero.adept2.util.CheckReport)
	 */
	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		boolean allOK = true;
		
		// Holds the split nodes that checkSequence has found but whose branches are not yet
		// examined; nested splits are added while the loop below is running.
		Stack<Integer> splitStack = new Stack<Integer>();
		// Holds only the branch IDs of branch-start nodes; the branch ID of the top-level sequence
		// is never added.
		Set<Integer> usedBranchIDs = new HashSet<Integer>();
		// Walking the top-level sequence first seeds splitStack with the outermost splits.
		if (!checkSequence(template, splitStack, template.getStartNode().getID(), checkReport))
			allOK = false;
		
		while (!splitStack.isEmpty()) {
			int splitID = splitStack.pop();
			int[] succs = template.getSuccByEdgeType(splitID, ET_CONTROL);
			// A successor equal to the join is an edge running straight from split to join, so
			// that branch has no node whose ID could be checked.
			int joinID = ProcessGraphPredicates.join(template, splitID);
			for (int succ : succs) {
				if (succ == joinID)
					continue;
				
				// check if branch id is already in use
				int succBranchID = template.getNodeBranchID(succ);
				// Splits are popped in LIFO order, so that order decides which node is reported:
				// if two branches both use ID 3, the one examined second gets the entry.
				if (usedBranchIDs.contains(succBranchID)) {
					String msg = "BranchAlreadyUsed";
					Node node = template.getNode(succ);
					if (checkReport != null) {
						// The affected element points at the node's branchID attribute.
						URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "branchID") };
						addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, BranchIDCheck.class, node,
								nonLoc(succBranchID));
					}
					// The message is localised with Locale.ROOT and always logged at SEVERE,
					// whether or not a report was given.
					msg = getLocalisedMessage(msg, BUNDLE, Locale.ROOT, BranchIDCheck.class, checkReport, node, nonLoc(succBranchID));
					logger.severe(msg);
					allOK = false;
				}
				// Adding an ID that is already in the set changes nothing, so a third duplicate is
				// still reported.
				usedBranchIDs.add(succBranchID);
				
				// Any split inside this branch is pushed onto the same stack and handled in a
				// later pass of the while loop.
				if (!checkSequence(template, splitStack, succ, checkReport))
					allOK = false;
			}
		}
		
		if (allOK)
			logger.finer(CHECK_ID + " ok.");
		else
			logger.fine(CHECK_ID + " not ok.");
		
		return allOK;
	}
	
	/*
	 * Tests if all node ids have the same branch id
	 */
	private boolean checkSequence(Template template, Stack<Integer> splitStack, int nodeID, CheckReport checkReport) {
		boolean allOK = true;
		// When no report is given, problems are logged at WARNING so they still surface; otherwise
		// the report carries them and the log uses FINE.
		Level level = (checkReport == null) ? Level.WARNING : Level.FINE;
		
		int branchID = template.getNodeBranchID(nodeID);
		int nextNode = nodeID;
		while (true) {
			
			// On the first iteration the node is compared with itself, so only later nodes can
			// mismatch.
			if (template.getNodeBranchID(nextNode) != branchID) {
				String msg = "BranchesNotMatch";
				Node node = template.getNode(nextNode);
				if (checkReport != null) {
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "branchID") };
					addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, BranchIDCheck.class, node,
							nonLoc(branchID));
				}
				msg = getLocalisedMessage(msg, BUNDLE, Locale.ROOT, BranchIDCheck.class, checkReport, node, nonLoc(branchID));
				logger.log(level, msg);
				allOK = false;
			}
			
			if (ProcessGraphPredicates.isBlockStart(template, nextNode)) {
				logger.finer("Found split node '" + nextNode + "'.");
				// The split is pushed before its join is looked up, so a split without a join
				// still reaches performCheck.
				splitStack.push(nextNode);
				int oldNext = nextNode;
				nextNode = ProcessGraphPredicates.join(template, nextNode);
				// Integer.MIN_VALUE means no join was found; with no node to continue from, the
				// walk ends here.
				if (nextNode == Integer.MIN_VALUE) {
					String msg = "JoinNotFound";
					Node node = template.getNode(oldNext);
					if (checkReport != null) {
						URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
						addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, BranchIDCheck.class, node);
					}
					msg = getLocalisedMessage(msg, BUNDLE, Locale.ROOT, BranchIDCheck.class, checkReport, node);
					logger.log(level, msg);
					allOK = false;
					break;
				}
				// Going round the loop again checks the join node itself, including whether it
				// opens another block.
				continue;
			}
			
			int[] succs = template.getSuccByEdgeType(nextNode, ET_CONTROL);
			// Only succs[0] is followed. A successor that closes a block belongs to an enclosing
			// split, so the sequence ends before it.
			if (succs.length == 0 || ProcessGraphPredicates.isBlockEnd(template, succs[0]))
				break;
			else {
				nextNode = succs[0];
				logger.finer("Sequence - next node '" + nextNode + "' (length: " + succs.length + ").");
			}
		}
		
		return allOK;
	}
}
