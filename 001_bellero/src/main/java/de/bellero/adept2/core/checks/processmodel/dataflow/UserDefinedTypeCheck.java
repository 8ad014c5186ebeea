package de.bellero.adept2.core.checks.processmodel.dataflow;

import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Check for consistency of the definition of user defined types
 */
public class UserDefinedTypeCheck implements ProcessTemplateCheck {

    /** Identifier for this ProcessModelCheck */
    private static final String ID = "User Defined Types check";

    /** Bundle where the localisation messages are stored */
    private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.dataflow.PMDBundle";

    /**
     * The logger.
     */
    protected final Logger logger;

    /**
     * Constructor
     */
    public UserDefinedTypeCheck() {
        super();

        // Uses the logger of ProcessTemplateCheck rather than of this class.
        logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
    }

    /**
     * Returns false if any USERDEFINED data element, or any USERDEFINED parameter of a node with
     * an executable business process, has no type name. The &= always evaluates its right side, so
     * checking continues after the first failure and every problem gets an entry.
     */
    @Override
    public boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport) {
        boolean allOK = true;

        for (DataElement dataElement : template.getDataElements()) {
            if (dataElement.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
                // check if the user defined type of the data element has a name
                allOK &= checkUserDefinedTypeName(null, dataElement.getUDTName(), checkReport, null, dataElement);
            }
        }

        for (Node node : template.getNodes()) {
            ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
            if (ebp == null) {
                // Only executable nodes are relevant for this rule
                continue;
            }

            // we check all types of parameters
            for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.values()) {
                Collection<ProcessModelParameter> parameters;
                // Activity-related access types are read from the executable business process; all
                // other access types are read from the node's system parameters.
                if (ActivityConstants.AccessType.isActivityRelatedValue(accessType)) {
                    parameters = ebp.getParameters(accessType);
                } else {
                    parameters = node.getSystemParameters(accessType);
                }

                for (ProcessModelParameter parameter : parameters) {
                    if (parameter.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
                        // A non-null node with a null data element selects the parameter message
                        // and the node identifier below.
                        allOK &= checkUserDefinedTypeName(parameter, parameter.getUDTName(), checkReport, node,
                                null);
                    }
                }
            }

        }

        return allOK;
    }

    /**
     * @param param parameter a check has to be performed on, can be null if a data element is checked
     * @param udtName the set name of the user defined type if any; can be null
     * @param checkReport the report for writing the check results to
     * @param node the node with the parameter
     * @param dataElement the data element to be checked, can be null if a parameter is checked
     * @return true if the parameter is OK with respect to the user defined type
     */
    protected boolean checkUserDefinedTypeName(Parameter param, String udtName, CheckReport checkReport,
            Node node, DataElement dataElement) {
        // Without a report the problem would otherwise go unrecorded, so it is logged at WARNING;
        // with a report, the log entry is only FINE.
        Level level = (checkReport == null ? Level.WARNING : Level.FINE);
        // An empty name counts as missing, the same as null.
        if (udtName == null || udtName.equals("")) {
            String msg;
            LocalisedString[] args;
            // The data element branch passes only the data element as a message argument; node and
            // param are unused there.
            if (node != null) {
                msg = "ParameterNoUDPName";
                args = new LocalisedString[] { node, param };
            } else {
                msg = "DataElementNoUDTName";
                args = new LocalisedString[] { dataElement };
            }

            if (checkReport != null) {
                URI[] affectedElements;
                if (node != null) {
                    affectedElements = new URI[] {
                            ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
                } else {
                    affectedElements = new URI[] {
                            ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement) };
                }

                LocalisedCheckReport.addLocalisedReportEntry(checkReport, ID, CheckReport.ResultType.FAILURE,
                        affectedElements, msg, BUNDLE, UserDefinedTypeCheck.class, args);
            }
            // The message is also localised with Locale.ROOT and logged, whether or not a report
            // entry was added.
            msg = LocalisedCheckReport.getLocalisedMessage(msg, BUNDLE, Locale.ROOT, UserDefinedTypeCheck.class,
                    checkReport, args);
            logger.log(level, msg);
            return false;
        }

        return true;
    }

}
