/*
 * Checks each node's staff assignment rule according to its node type. Normal nodes, XOR splits
 * and end loops need a rule: an empty one gives a WARNING, while a non-empty one is sent to the
 * PolicyResolution with the session stored at construction. A DataSourceException from that call,
 * or an ERROR or WARNING overall result, gives a FAILURE. Every other node type must have an empty
 * rule, or a FAILURE names the node type and the rule. Each finding clears the result flag, goes
 * into the report if one is given, and is logged in Locale.ROOT, at a lower level when a report
 * exists.
 */
package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.orgmodelmanager.PolicyResolution;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This check scans the staff assignment rules of all nodes. The rules must be
 * correct and will be checked against the configured policies. For NormalNodes,
 * XOR-Splits and EndLoop-Nodes there must be an appropriate staff assignment
 * rule.<br>
 * <br>
 * <b>Warnings</b> are created if there are no staff assignment rules for
 * NormalNodes, XOR-Splits and EndLoop-Nodes.<br>
 * <br>
 * <b>Failures</b> are created if a staff assignment rule cannot be checked or
 * yields errors or warnings, and if any other node has a staff assignment rule.
 */
public class StaffAssignmentRuleCheck implements ProcessTemplateCheck {
	
	private static final String CHECK_ID = "Staff Assignment Rule Check";
	
	/**
	 * Shares the interface-keyed logger used by NullNodeParameterCheck.
	 */
	private final Logger logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
	
	private static final String BUNDLE = "de.bellero.adept2.core.processmanager.checks.PTCBundle";
	
	/**
	 * Session and resolver are the check's only state; they are used only for nodes whose rule
	 * must be resolved.
	 */
	private final SessionToken session;
	
	private final PolicyResolution policyResolution;
	
	public StaffAssignmentRuleCheck(SessionToken session, PolicyResolution policyResolution) {
		this.session = session;
		this.policyResolution = policyResolution;
	}
	
	@Override
	public boolean performCheck(Template processTemplate, NodeRelations rel, CheckReport report) {
		boolean allOK = true;
		// Assigned per finding: FINER or INFO for a missing rule, FINE or WARNING for failures,
		// the lower level applying when a report records the finding.
		Level level;
		// Assigned only inside the try; the catch ends with continue, so the value is always set
		// by the time the overall result is read.
		OrgPolicyReport policyReport;
		for (Node n : processTemplate.getNodes()) {
			ProcessConstants.NodeType type = processTemplate.getNodeType(n.getID());
			String staffAssignmentRule = n.getStaffAssignmentRule();
			switch (type) {
				case NT_NORMAL:
				case NT_XOR_SPLIT:
				case NT_ENDLOOP:
					
					//manual checks
					if (staffAssignmentRule.equals("")) {
						allOK = false;
						String msg = "MissingStaffassignmentRule";
						if (report != null) {
							level = Level.FINER;
							URI[] affectedElements = new URI[1];
							affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), n);
							LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.WARNING, affectedElements, msg, BUNDLE, StaffAssignmentRuleCheck.class, n);
						}
						else {
							level = Level.INFO;
						}
						msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, StaffAssignmentRuleCheck.class, report, n);
						logger.log(level, msg);
					}
					else {
						
						//policy checks
						try {
							
							// Called once per node with a non-empty rule, always with the same
							// stored session.
							policyReport = this.policyResolution.checkResolvability(session, staffAssignmentRule, false, false);
							
						} catch (DataSourceException e) {
							allOK = false;
							String msg = "ExceptionStaffassignmentRule";
							if (report != null) {
								level = Level.FINE;
								URI[] affectedElements = new URI[1];
								affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), n);
								LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, StaffAssignmentRuleCheck.class, n);
							}
							else {
								level = Level.WARNING;
							}
							msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, StaffAssignmentRuleCheck.class, report, n);
							logger.log(level, msg);
							// Skips the evaluation of the result below, because no policy report
							// exists for this node.
							continue;
						}
						// Any other overall result passes. For example, an ERROR report with 3
						// entries yields one FAILURE whose message gets the count 3 and the rule
						// text.
						if (policyReport.getOverallResult() == OrgPolicyReport.ResultType.ERROR || policyReport.getOverallResult() == OrgPolicyReport.ResultType.WARNING) {
							allOK = false;
							String msg = "ErrorStaffassignmentRule";
							if (report != null) {
								level = Level.FINE;
								URI[] affectedElements = new URI[1];
								affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), n);
								LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, StaffAssignmentRuleCheck.class, n, NonLocalisedString.nonLoc(policyReport.getEntries().length), NonLocalisedString.nonLoc(staffAssignmentRule));
							}
							else {
								level = Level.WARNING;
							}
							msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, StaffAssignmentRuleCheck.class, report, n, NonLocalisedString.nonLoc(policyReport.getEntries().length), NonLocalisedString.nonLoc(staffAssignmentRule));
							logger.log(level, msg);
						}
					}
					break;
				// Covers every node type not listed above; for these, any non-empty rule is a
				// failure.
				default:
					if (staffAssignmentRule.length() > 0) {
						allOK = false;
						String msg = "NodeStaffassignmentRule";
						if (report != null) {
							level = Level.FINE;
							URI[] affectedElements = new URI[1];
							affectedElements[0] = ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), n);
							// The node type and rule text are passed as unlocalised message
							// arguments.
							LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, StaffAssignmentRuleCheck.class, n, NonLocalisedString.nonLoc(type), NonLocalisedString.nonLoc(n.getStaffAssignmentRule()));
						}
						else {
							level = Level.WARNING;
						}
						msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, StaffAssignmentRuleCheck.class, report, n, NonLocalisedString.nonLoc(type), NonLocalisedString.nonLoc(n.getStaffAssignmentRule()));
						logger.log(level, msg);
					}
					break;
			}
		}
		// False as soon as any node produced a warning or a failure.
		return allOK;
	}
}
