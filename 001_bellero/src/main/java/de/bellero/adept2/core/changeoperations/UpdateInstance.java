package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Static helpers for changing instance-level properties: name, supervisor agent, input and output
 * parameters. isPossible only judges input parameters; every other property is always reported as
 * changeable.
 */
public class UpdateInstance {

    /**
     * logger
     */
    protected final static Logger logger = LoggerTools.getLogger(UpdateInstance.class);

    private final static String CHECK_ID = "Update Instance";

    private final static String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

    /**
     * Checks whether all properties of an instance can currently be changed.
     * If this method returns true it is possible to call performOperation.
     *
     * @param instance           the instance
     * @param instanceProperties the property/ies which is to be changed.
     * @return true      if all properties of the instance can be changed at this moment<br/>
     *         false     if no property of the instance can be changed at this moment
     */
    public static boolean isPossible(final Instance instance, ProcessConstants.InstanceProperty... instanceProperties) {
        return isPossible(instance, null, instanceProperties);
    }


    /**
     * Checks whether all properties of an instance can currently be changed.
     * If this method returns true it is possible to call performOperation.
     *
     * @param instance           the instance
     * @param checkReport        checkReport for more information about the possibility of the change,
     *                           or null if no detailed information is needed
     * @param instanceProperties the property/ies which is to be changed.
     * @return true      if all properties of the instance can be changed at this moment<br/>
     *         false     if no property of the instance can be changed at this moment
     */
    public static boolean isPossible(final Instance instance, final CheckReport checkReport,
                                     ProcessConstants.InstanceProperty... instanceProperties) {

        // An empty property list passes; the loop is skipped and true is returned without looking
        // at the instance.
        for (ProcessConstants.InstanceProperty p : instanceProperties) {
            if (p == ProcessConstants.InstanceProperty.INPUT_PARAMETER) {

                // Input parameter changes are tied to the start node. They are allowed only while
                // it has not started: not activated, activated, or activated but suppressed. Any
                // later state fails.
                NodeState nodeState = instance.getNodeState(instance.getTemplate().getStartNode().getID());

                if (nodeState != NodeState.NS_NOT_ACTIVATED && nodeState != NodeState.NS_ACTIVATED_SUPPR
                    && nodeState != NodeState.NS_ACTIVATED) {
                    if (checkReport != null) {
                        // The report entry carries the current start node state as a non-localised
                        // argument.
                        LocalisedCheckReport.addLocalisedReportEntry(checkReport,
                                CHECK_ID, ResultType.FAILURE, new URI[0], "FalseStateOfStartNodeWithInputParameters",
                                BUNDLE, UpdateInstance.class, NonLocalisedString.nonLoc(nodeState));
                    }
                    return false;
                }

                // Only INPUT_PARAMETER has a condition, so once it has passed, the remaining
                // properties, including repeats of it, need no scan.
                break;
            }
        }

        return true;
    }

    /**
     * Updates the given instance with the specified instance properties
     *
     * @param instance           the instance to be changed
     * @param newName            the new name of the instance or null if the name of the instance shall not be changed
     * @param newSupervisorAgent the new supervisor agent of the instance or null if the supervisor
     *                           agent shall not be changed
     * @param newInputParameters the new input parameters or null if the input parameters shall
     *                           not be changed.
     * @param newOutputParameters the new output parameters or null if the output parameters shall
     *                            not be changed.
     * @param instanceProperties the property/ies which is to be changed.
     */
    public static void performOperation(final ChangeableInstance instance, final String newName,
                                        final QualifiedAgent newSupervisorAgent,
                                        final Set<ProcessModelParameter> newInputParameters,
                                        final Set<ProcessModelParameter> newOutputParameters,
                                        ProcessConstants.InstanceProperty... instanceProperties) {
        // Delegates with no update manager, so no change event fires.
        performOperation(instance, newName, newSupervisorAgent, newInputParameters, newOutputParameters, null,
                instanceProperties);
    }

    /**
     * Updates the given instance with the specified instance properties
     *
     * @param instance           the instance to be changed
     * @param newName            the new name of the instance or null if the name of the instance shall not be changed
     * @param newSupervisorAgent the new supervisor agent of the instance or null if the supervisor
     *                           agent shall not be changed
     * @param newInputParameters the new input parameters or null if the input parameters shall
     *                           not be changed.
     * @param newOutputParameters the new output parameters or null if the output parameters shall
     *                            not be changed.
     * @param updateManager update manager used for firing PropertyChangeEvents
     * @param instanceProperties the property/ies which is to be changed.
     */
    public static void performOperation(final ChangeableInstance instance, final String newName,
                                        final QualifiedAgent newSupervisorAgent,
                                        final Set<ProcessModelParameter> newInputParameters,
                                        final Set<ProcessModelParameter> newOutputParameters,
                                        final UpdateManager updateManager,
                                        ProcessConstants.InstanceProperty... instanceProperties) {

        // check for null values in arguments
        for (InstanceProperty p : instanceProperties) {
            // All arguments are validated before any setter runs. A null value or an unknown
            // property therefore throws IllegalArgumentException while the instance is still
            // untouched. Merging this loop with the next one would leave earlier properties
            // changed when a later one fails.
            switch (p) {
                case NAME:
                    if (newName == null) {
                        throw new IllegalArgumentException("Invalid instance property: Name is null!");
                    }

                    break;
                case SUPERVISOR_AGENT:
                    if (newSupervisorAgent == null) {
                        throw new IllegalArgumentException("Invalid instance property: SupervisorAgent is null!");
                    }

                    break;
                case INPUT_PARAMETER:
                    if (newInputParameters == null) {
                        throw new IllegalArgumentException("Invalid instance property: InputParameter is null!");
                    }
                    break;

                case OUTPUT_PARAMETER:
                    if (newOutputParameters == null) {
                        throw new IllegalArgumentException("Invalid instance property: OutputParameter is null!");
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Instance property " + p + " is unknown!");
            }
        }

        // Setters run in the order the properties are given, and a repeated property sets the same
        // value again. No state check happens here, so callers use isPossible first.
        for (InstanceProperty p : instanceProperties) {
            switch (p) {
                case NAME:
                    logger.info("calling change primitive setName");
                    instance.setName(newName);
                    break;
                case SUPERVISOR_AGENT:
                    logger.info("calling change primitive setSupervisorAgent");
                    instance.setSupervisorAgent(newSupervisorAgent);
                    break;
                case INPUT_PARAMETER:
                    logger.info("calling change primitive setInputParameter");
                    instance.setInputParameters(newInputParameters);
                    break;
                case OUTPUT_PARAMETER:
                    logger.info("calling change primitive setOutputParameter");
                    instance.setOutputParameters(newOutputParameters);
                    break;
                default:
                    throw new RuntimeException("Programming error: update method for " + p + " is not implemented.");
            }
        }

        // One PROCESS event covers all changed properties. With an empty property list nothing
        // changes and no event fires, and a null manager skips events entirely.
        if(updateManager != null && instanceProperties.length > 0) {
            updateManager.firePropertyChange(instance, UpdateManager.ProcessProperties.PROCESS);
        }
    }
}
