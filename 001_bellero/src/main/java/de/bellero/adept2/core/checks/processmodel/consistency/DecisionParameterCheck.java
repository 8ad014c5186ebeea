/*
 * Validates the decision setup of XOR-split and loop-end nodes that have an executable business
 * process. That process must be a DecisionActivity, and at least one of its output parameters must
 * be a mandatory, non-virtual integer. Its decision parameter must be set and be one of those
 * outputs. It must also be an integer, non-virtual and mandatory, and have a write connector that
 * is connected and not enabled-disabled. Each failure adds a report entry through addFailureEntry.
 * Unlike the neighbouring checks, nothing is logged. The result is false if any entry was added.
 */
package de.bellero.adept2.core.checks.processmodel.consistency;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Collection;

import static de.bellero.adept2.model.common.LocalisedCheckReport.addLocalisedReportEntry;

public class DecisionParameterCheck implements ProcessTemplateCheck
{
    /**
     * Identifies this check in every entry that addFailureEntry writes.
     */
    protected static final String CHECK_ID = "Decision node output parameter consistency check.";
    private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.consistency.PMCBundle";

    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport)
    {
        boolean isOK = true;
        // Without a report, the entries go to a report of their own, which is dropped.
        if (checkReport == null) {
            // The substitute report lets the code below call getBase() and add entries without
            // null checks.
            checkReport = new CheckReport(null);
        }

        for (Node node : template.getNodes())
        {
            int nodeID = node.getID();
            ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

            // Only XOR splits and loop ends are checked; every other node type falls through to
            // default and passes.
            switch (template.getNodeType(nodeID))
            {
                case NT_XOR_SPLIT:
                case NT_ENDLOOP:
                    // The affected element is built before the null test, but it is used only when
                    // the node has an activity.
                    URI[] affectedElements = new URI[]
                        {ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node)};

                    // A node without an activity passes, and the break leaves the switch.
                    if (ebp == null)
                        break;

                    // The break skips the remaining tests, since all of them need the
                    // DecisionActivity cast.
                    if(!(ebp instanceof DecisionActivity))
                    {
                        isOK = false;
                        addFailureEntry(checkReport, affectedElements, "NoDecisionActivity");
                        break;
                    }
                    else {
                        de.bellero.adept2.model.processmodel.DecisionActivity activity =
                                (DecisionActivity) (node.getExecutableBusinessProcess());
                        // The write parameters are the activity's outputs, and the decision
                        // parameter is expected among them.
                        Collection<ProcessModelParameter> outParams =
                                activity.getParameters(ActivityConstants.AccessType.WRITE);
                        boolean haveIntParam = false;
                        // The scan stops at the first qualifying output. With outputs STRING,
                        // optional INTEGER and mandatory non-virtual INTEGER, the third one
                        // qualifies.
                        for (ProcessModelParameter param : outParams)
                        {
                            if (param.getDataType() == ProcessConstants.AdeptDataType.INTEGER && !param.isOptional() &&
                                    !param.isVirtual())
                            {
                                haveIntParam = true;
                                break;
                            }
                        }

                        // This test does not depend on which output is the decision parameter.
                        if(!haveIntParam)
                        {
                            isOK = false;
                            addFailureEntry(checkReport, affectedElements, "NoValidDecisionParameter");
                        }

                        ProcessModelParameter decisionParameter = activity.getDecisionParameter();

                        // decision parameter should not be {@code null}
                        if(decisionParameter == null) {
                            isOK = false;
                            addFailureEntry(checkReport, affectedElements, "NullDecisionParameter");
                            // The break ends the checks for this node, because every later test
                            // dereferences the decision parameter.
                            break;
                        }

                        // Membership depends on how parameters compare in the returned collection.
                        if(!outParams.contains(decisionParameter))
                        {
                            isOK = false;
                            addFailureEntry(checkReport, affectedElements, "NotInTheSet");
                        }

                        // The tests from here on are independent, so one parameter can produce
                        // several entries at once.
                        if(decisionParameter.getDataType() != ProcessConstants.AdeptDataType.INTEGER)
                        {
                            isOK = false;
                            addFailureEntry(checkReport, affectedElements, "NoTypeInteger");
                        }
                        if (decisionParameter.isVirtual())
                        {
                            isOK = false;
                            addFailureEntry(checkReport, affectedElements, "DecisionParameterNotVirtual");
                        }
                        if(decisionParameter.isOptional())
                        {
                            isOK = false;
                            addFailureEntry(checkReport, affectedElements, "MandatoryDecisionParameter");
                        }

                        // The connector is looked up by the parameter's name under write access;
                        // Integer.MIN_VALUE means the node has none.
                        int conn = node.getConnector(decisionParameter.getName(), ActivityConstants.AccessType.WRITE);
                        // A missing or unconnected connector is reported first; whether it is
                        // disabled is checked only for a connected one, so each node gets at most
                        // one connector entry.
                        if (Integer.MIN_VALUE == conn
                                || ArrayTools.contains(template.getUnconnectedConnectors(nodeID, ActivityConstants.AccessType.WRITE), conn))
                        {
                            isOK = false;
                            // The node and the parameter are passed as message arguments so the
                            // entry can name them.
                            addFailureEntry(checkReport, affectedElements, "NoConnectorIdOutputParam",
                                    node, decisionParameter);
                        } else if (ArrayTools.contains(
                                template.getDisabledConnectors(nodeID, ActivityConstants.AccessType.WRITE), conn))
                        {
                            isOK = false;
                            addFailureEntry(checkReport, affectedElements, "DecisionParameterDisabled",
                                    node, decisionParameter);
                        }

                        break;
                    }

                // Other node types have no decision parameter to check.
                default:
                    break;
            }
        }

        return isOK;
    }

    /**
     * Wraps addLocalisedReportEntry with this check's ID, the FAILURE result, the bundle and the
     * class. The args fill the message placeholders, and calls without args pass an empty array.
     */
    private void addFailureEntry(CheckReport checkReport, URI[] affectedElements, String msgKey,
            LocalisedString... args) {
        addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msgKey,
                BUNDLE, DecisionParameterCheck.class, args);
    }
}
