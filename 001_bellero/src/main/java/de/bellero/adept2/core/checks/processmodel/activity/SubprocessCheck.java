/*
 * Validates a node whose executable business process is a variable-parallelism one: its output
 * parameters must be list-typed user-defined types, it must declare indexed input parameters, and
 * its other input parameters must match the same-named inputs of its light weight process.
 * performCheck runs these three checks one after another and does not stop at the first violation.
 * Each violation adds a FAILURE entry when a report is given, makes a log call, and makes the
 * method return false.
 */
package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This check verifies for a SubProcess with variable parallelism that all its output parameters are userdefined lists, that it declares indexed input
 * parameters and that its other input parameters are identical to the parameters with the same name of the contained light weight process.
 */
public class SubprocessCheck {

	/**
	 * Used as the check ID on every report entry this class adds.
	 */
	private static final String SUB_PROCESS_CHECK = "SubProcess Check";
	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.activity.PMABundle";

	protected final Logger logger;

	public SubprocessCheck(Logger logger) {
		this.logger = logger;
	}

	public boolean performCheck(Node node, CheckReport checkReport) {
		boolean allOK = true;
		// Without a report, the log record is the only trace of a violation, so it is logged at
		// WARNING; with a report it is logged only at FINE.
		Level l = (checkReport == null) ? Level.WARNING : Level.FINE;

		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		// Nodes without such a process skip all checks and pass.
		if (ebp != null && ebp instanceof VariableParallelismEBP) {
			VariableParallelismEBP varPar = (VariableParallelismEBP) ebp;

			for (ProcessModelParameter param : varPar.getParameters(ActivityConstants.AccessType.WRITE)) {
				// This is a prefix match on the type name, so "java.util.List<String>" passes but
				// "java.util.ArrayList" fails because it starts with neither "java.util.List" nor
				// "List".
				if (param.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED && (param.getUDTName().startsWith("java.util.List") || param.getUDTName().startsWith("List"))) {
					continue;
				}
				String msg = "OutputParametersNotUserdefined";
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, SUB_PROCESS_CHECK, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, SubprocessCheck.class, node, NonLocalisedString
							.nonLoc("java.util.List"), NonLocalisedString.nonLoc("List"));
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, SubprocessCheck.class, checkReport, node, NonLocalisedString.nonLoc("java.util.List"), NonLocalisedString
						.nonLoc("List"));

				logger.log(l, msg);
				allOK = false;
			}

			// Only one entry is added here, however many input parameters exist.
			if (varPar.getIndexedInputParameters().isEmpty()) {
				String msg = "InputParameterNotDeclared";
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, SUB_PROCESS_CHECK, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, SubprocessCheck.class, node);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, SubprocessCheck.class, checkReport, node);

				logger.log(l, msg);
				allOK = false;
			}

			for (ProcessModelParameter param : varPar.getParameters(ActivityConstants.AccessType.READ)) {
				// Indexed inputs are left out of the identity comparison below.
				if (varPar.getIndexedInputParameters().contains(param)) {
					continue;
				}
				ProcessModelParameter lwpParam = varPar.getLightWeightProcess().getParameter(param.getName(), ActivityConstants.AccessType.READ);
				// An input with no same-named read parameter in the light weight process is not
				// reported; only a differing identifier ID counts, and each such parameter gets
				// its own entry.
				if (lwpParam == null || param.getIdentifierID().equals(lwpParam.getIdentifierID())) {
					continue;
				}
				String msg = "ValuesNotMatch";
				if (checkReport != null) {
					URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, SUB_PROCESS_CHECK, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, SubprocessCheck.class, param);
				}
				msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, SubprocessCheck.class, checkReport, param);

				logger.log(l, msg);
				allOK = false;
			}
		}
		return allOK;
	}
}
