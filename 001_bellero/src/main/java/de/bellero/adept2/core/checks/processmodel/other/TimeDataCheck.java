/*
 * Checks each node's scheduling and escalation data for timing conflicts. performCheck runs
 * checkNode on every node and returns false if any node failed. checkNode first reads
 * "SchedulerData" and warns when the due date leaves no time for the stated complexity. It then
 * reads "EscalationData" and, given a due date, checks that the first escalation is not planned
 * after it and, for multi-level handling, that escalation levels exist. Negative dates are offsets
 * relative to activation, positive ones are absolute, and zero means unset.
 */
package de.bellero.adept2.core.checks.processmodel.other;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.common.plugindata.EscalationData;
import de.bellero.adept2.model.common.plugindata.SchedulerData;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.common.viewer.UnresolvedParameterReferenceException;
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
 * Checks if activities are to be completed in time, escalation dates are consistent and an escalation is specified
 * for the multi-level escalation handling.
 *
 */
public class TimeDataCheck implements ProcessTemplateCheck {

	private static final String		CHECK_ID	= "Time Data Check";
	private static final String		BUNDLE		= "de.bellero.adept2.core.checks.processmodel.other.PMOBundle";

	protected final Logger			logger		= LoggerTools.getLogger(ProcessTemplateCheck.class);

	@Override
	public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
		boolean allOK = true;
		for (Node node : template.getNodes()) {
			// There is no short-circuit: every node is checked so that each contributes its report
			// entries, even after an earlier failure.
			if (!checkNode(node, template, relations, checkReport))
				allOK = false;
		}
		return allOK;
	}

	public boolean checkNode(Node node, Template template, NodeRelations relations, CheckReport checkReport) {
		boolean allOK = true;
		URI[] affectedElements = null;

		if (checkReport != null) {
			// The identifier is built once per node and shared by every entry below; without a
			// report it stays null and is never read.
			affectedElements = new URI[] {
					ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
		}

		// Activation is taken as 0, so a relative offset is measured from the start and an
		// absolute date is compared as it is.
		long activationDate = 0;

		/*
		 * when a due date and complexity are specified, there must be enough time to complete the activity
		 */
		long dueDate = 0;
		SchedulerData schedData = null;
		if (node.getPluginData("SchedulerData") != null) {
			schedData = ModelViewer.createView(node.getPluginData("SchedulerData").getPluginData(), SchedulerData.class);

			try {
				// An unresolved parameter reference leaves dueDate at 0, which skips both the time
				// check and the escalation comparison below.
				dueDate = schedData.getDueDate();
			} catch (UnresolvedParameterReferenceException e) {
				/*
				 * can be ignored
				 */
			}

			// relative?
			boolean dueDateRelative = 0 > dueDate;

			// check available time
			if (dueDate != 0 && schedData.getComplexity() != 0) {
				// This turns the relative offset into a positive point after activation, so one
				// buffer formula serves both kinds of date.
				if (dueDateRelative)
					dueDate = activationDate + (-dueDate);

				// Example: a relative due date of -3600000 with complexity 7200000 gives dueDate
				// 3600000 and bufferTime -3600000, so the activity overruns by 3600000. A buffer
				// of exactly 0 also warns.
				long bufferTime = dueDate - (activationDate + (schedData.getComplexity()));

				if (bufferTime <= 0) {
					allOK = false;

					String msg;
					if (dueDateRelative)
						msg = "ExceedRelativeDueDate";
					else
						msg = "ExceedAbsoluteDueDate";

					Level l;
					if (checkReport != null) {
						l = Level.INFO;

						// The week figures divide milliseconds by 1000, 60, 60, 24 and 7 using
						// integer division, so anything under a full week shows as 0. The overrun
						// is passed negated so that it reads as a positive amount.
						LocalisedCheckReport.addLocalisedReportEntry(checkReport,
								CHECK_ID,
								ResultType.WARNING,
								affectedElements,
								msg,
								BUNDLE,
								TimeDataCheck.class, node,
								NonLocalisedString.nonLoc(schedData.getComplexity()),
								NonLocalisedString.nonLoc(schedData.getComplexity() / 1000 / 60 / 60 / 24 / 7),
								NonLocalisedString.nonLoc(dueDate),
								NonLocalisedString.nonLoc(dueDate / 1000 / 60 / 60 / 24 / 7),
								NonLocalisedString.nonLoc(-bufferTime),
								NonLocalisedString.nonLoc(-bufferTime / 1000 / 60 / 60 / 24 / 7));

					} else {
						l = Level.FINER;
					}
					msg = LocalisedCheckReport.getLocalisedMessage(
							msg,
							BUNDLE,
							Locale.ROOT,
							TimeDataCheck.class, checkReport, node,
							NonLocalisedString.nonLoc(schedData.getComplexity()),
							NonLocalisedString.nonLoc(schedData.getComplexity() / 1000 / 60 / 60 / 24 / 7),
							NonLocalisedString.nonLoc(dueDate),
							NonLocalisedString.nonLoc(dueDate / 1000 / 60 / 60 / 24 / 7),
							NonLocalisedString.nonLoc(-bufferTime),
							NonLocalisedString.nonLoc(-bufferTime / 1000 / 60 / 60 / 24 / 7));
					logger.log(l, msg);
				}
				// Restore the original relative (negative) due date for the escalation check below.
				if (dueDateRelative)
					dueDate = -(dueDate - activationDate);
			}
		}

		/*
		 * when a due date and an escalation date are specified, the first escalation must not be planned after the due date
		 */
		if (node.getPluginData("EscalationData") != null) {
			EscalationData escData = ModelViewer.createView(node.getPluginData("EscalationData").getPluginData(), EscalationData.class);

			// Both a readable scheduler due date and a non-zero escalation date are needed;
			// otherwise neither the date comparison nor the multi-level check below runs.
			if (schedData != null && dueDate != 0 && escData.getEscalationDate() != 0) {

				long escalation = escData.getEscalationDate();

				// check that both dates are either relative or absolute
				if ((dueDate < 0 && escalation > 0) || (dueDate > 0 && escalation < 0)) {
					String msg = "DatesMixedReferencePoints";

					Level l;
					if (checkReport != null) {
						l = Level.FINEST;

						LocalisedCheckReport.addLocalisedReportEntry(checkReport,
								CHECK_ID,
								ResultType.INFO,
								affectedElements,
								msg,
								BUNDLE,
								TimeDataCheck.class, node);

					} else {
						l = Level.FINE;
					}
					msg = LocalisedCheckReport.getLocalisedMessage(
							msg,
							BUNDLE,
							Locale.ROOT,
							TimeDataCheck.class, checkReport, node);
					logger.log(l, msg);
				} else {
					// check values
					boolean escalationOK = true;

					// For relative dates a more negative value is a later offset, so a due date of
					// -3600000 with an escalation of -7200000 fails. For absolute dates, an
					// escalation larger than the due date fails.
					if (dueDate < 0 && escalation < dueDate)
						escalationOK = false;
					else if (dueDate > 0 && escalation > dueDate)
						escalationOK = false;

					if (!escalationOK) {
						allOK = false;

						boolean relative = 0 > escalation;

						String msg;
						if (relative) {
							// dueDate is not read again after this point, so negating it changes
							// only the displayed values.
							msg = "FirstEscalationRelative";
							// invert for formatting
							escalation = -escalation;
							dueDate = -dueDate;
						} else {
							msg = "FirstEscalationAbsolute";
						}
						Level l;
						if (checkReport != null) {
							l = Level.FINEST;

							LocalisedCheckReport.addLocalisedReportEntry(checkReport,
									CHECK_ID,
									ResultType.INFO,
									affectedElements,
									msg,
									BUNDLE,
									TimeDataCheck.class, node,
									NonLocalisedString.nonLoc(escalation),
									NonLocalisedString.nonLoc(escalation / 1000 / 60 / 60 / 24 / 7),
									NonLocalisedString.nonLoc(dueDate),
									NonLocalisedString.nonLoc(dueDate / 1000 / 60 / 60 / 24 / 7));

						} else {
							l = Level.FINE;
						}
						msg = LocalisedCheckReport.getLocalisedMessage(
								msg,
								BUNDLE,
								Locale.ROOT,
								TimeDataCheck.class, checkReport, node,
								NonLocalisedString.nonLoc(escalation),
								NonLocalisedString.nonLoc(escalation / 1000 / 60 / 60 / 24 / 7),
								NonLocalisedString.nonLoc(dueDate),
								NonLocalisedString.nonLoc(dueDate / 1000 / 60 / 60 / 24 / 7));
						logger.log(l, msg);
					}
				}

				// check, if an escalation is specified
				if ("MultiLevelEscalationHandling".equals(escData.getEscalationHandlingProcedureID())) {
					if (node.getPluginData("MultiLevelEscalationHandling") == null) {
						// allOK is cleared here even though the entry is recorded as INFO.
						allOK = false;

						String msg = "NoEscalationSpecified";
						Level l;
						if (checkReport != null) {
							l = Level.FINEST;

							LocalisedCheckReport.addLocalisedReportEntry(checkReport,
									CHECK_ID,
									ResultType.INFO,
									affectedElements,
									msg,
									BUNDLE,
									TimeDataCheck.class, node);

						} else {
							l = Level.FINE;
						}
						msg = LocalisedCheckReport.getLocalisedMessage(
								msg,
								BUNDLE,
								Locale.ROOT,
								TimeDataCheck.class, checkReport, node);
						logger.log(l, msg);
					}
				}
			}

		}
		return allOK;
	}

}
