/*
 * Reports every node that has no executable business process attached, is not a start or end flow
 * node, and still reads or writes data elements. performCheck walks the template's nodes once and
 * asks the template for the node's read data element IDs and then its written ones. Each non-empty
 * list clears the result flag, adds a WARNING entry when a report is supplied, and always logs a
 * message rendered with Locale.ROOT.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This check scans the parameter usage of all nodes and reports read and
 * written parameters on non-executable nodes (like AND-Split or XOR-Join etc.).
 */
public class NullNodeParameterCheck implements ProcessTemplateCheck {
	
	// -------------------------------------------------------------------------
	
	private static final String CHECK_ID = "Null Node Parameter Check";
	
	/**
	 * Keyed on the ProcessTemplateCheck interface rather than this class, so the output shares one
	 * logger with StaffAssignmentRuleCheck.
	 */
	protected final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	
	// -------------------------------------------------------------------------
	
	private static final String BUNDLE = "de.bellero.adept2.core.processmanager.checks.PTCBundle";
	
	// -------------------------------------------------------------------------
	
	@Override
	public boolean performCheck(Template processTemplate, NodeRelations rel, CheckReport report) {
		
		boolean allOK = true;
		// Without a report the log is the only place findings appear, so they go out at INFO; with
		// a report they are recorded there and logged quietly at FINER.
		Level level = (report == null ? Level.INFO : Level.FINER);
		for (Node n : processTemplate.getNodes()) {
			
			// Executable nodes are allowed to read any data.
			if (n.getExecutableBusinessProcess() != null) {
				// Start and end flow nodes are skipped further down, so the only nodes checked are
				// those with neither an attached process nor a start/end flow type.
				continue;
			}
			
			// Check empty nodes if they read data.
			int nodeID = n.getID();
			if (processTemplate.getNodeType(nodeID) == ProcessConstants.NodeType.NT_ENDFLOW || processTemplate.getNodeType(nodeID) == ProcessConstants.NodeType.NT_STARTFLOW) {
				
				// End- and StartFlow nodes _may_ read data.
				continue;
				
			}
			
			// Search for read data.
			int[] readDataElements = processTemplate.getDataElementsForNode(nodeID, ActivityConstants.AccessType.READ);
			// Read and write are checked independently, so a node that reads 2 elements and writes
			// 1 yields two entries, each carrying its own full ID array.
			if (readDataElements.length > 0) {
				
				// Even though the entry is only a warning, any finding makes the whole check
				// return false.
				allOK = false;
				String msg = "ReadNodeMissingEBPAttached";
				if (report != null) {
					
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), n) };
					LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.WARNING, affectedElements, msg, BUNDLE, NullNodeParameterCheck.class, n, NonLocalisedString.nonLoc(readDataElements));
					
				}
				// The log message is built whether or not a report exists; report is passed
				// through here and may be null.
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NullNodeParameterCheck.class, report, n, NonLocalisedString.nonLoc(readDataElements));
				logger.log(level, msg);
				
			}
			
			// Search for written data.
			int[] writtenDataElements = processTemplate.getDataElementsForNode(nodeID, ActivityConstants.AccessType.WRITE);
			if (writtenDataElements.length > 0) {
				
				allOK = false;
				String msg = "WrittenNodeMissingEBPAttached";
				if (report != null) {
					
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), n) };
					LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.WARNING, affectedElements, msg, BUNDLE, NullNodeParameterCheck.class, n, NonLocalisedString.nonLoc(writtenDataElements));
					
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, NullNodeParameterCheck.class, report, n, NonLocalisedString.nonLoc(writtenDataElements));
				logger.log(level, msg);
				
			}
			
		}
		
		// True only if no checked node reads or writes data, which includes a template without
		// nodes.
		return allOK;
		
	}
	
	// -------------------------------------------------------------------------
	
}
