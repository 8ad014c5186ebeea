package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Defines operations for updating a node within a template or a running instance.<br/><br/>
 * <p>
 * Update node templates offers the two static methods
 * <ol>
 * <li><code>isPossible</code>
 * - for checking whether update node is possible for the given properties.</li>
 * <li><code>performOperation</code>
 * - for updating a node within a template.</li>
 * </ol>
 */
public class UpdateNode {

    /**
     * logger
     */
    protected final static Logger logger = LoggerTools.getLogger(UpdateNode.class);

    private final static String CHECK_ID = "Update Node";

    private final static String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

    /**
     * Checks whether a node can currently be updated
     *
     * @param processTemplate  the process template which contains the node to be updated
     * @param node             the node to be updated
     * @param nodeProperties   the property/ies which is to be changed.
     * @return true/false, dependent whether the node can be updated at this moment or not
     */
    public static boolean isPossible(final Template processTemplate, final Node node, NodeProperty... nodeProperties) {

        // This overload throws for ID, executable business process and connector parameter
        // mapping. The report-taking overload instead returns false for them and adds a report
        // entry, so callers wanting a boolean pass a report or null there.
        for (NodeProperty np : nodeProperties) {
            if(np == ProcessConstants.NodeProperty.CONNECTOR_PARAMETER_MAPPING
                    || np == ProcessConstants.NodeProperty.EXECUTABLE_BUSINESS_PROCESS
                    || np == ProcessConstants.NodeProperty.ID) {
                throw new IllegalArgumentException("The given property/properties can't be changed with this operation.");
            }
        }
        return isPossible(processTemplate, node, null, nodeProperties);
    }


    /**
     * Checks whether a node can currently be updated
     *
     * @param processTemplate  the process template which contains the node to be updated
     * @param node             the node to be updated
     * @param checkReport      checkReport for more information about the possibility of the change,
     *                         or null if no detailed information is needed
     * @param nodeProperties   the property/ies which is to be changed.
     * @return true/false, dependent whether the node can be updated at this moment or not
     */
    public static boolean isPossible(final Template processTemplate, final Node node, final CheckReport checkReport,
                                     NodeProperty... nodeProperties) {

        // Runs first because every later step calls node.getID() and needs the node to exist in
        // the template.
        if (!enoughParameter(node, processTemplate, checkReport))
            return false;

        NodeType type = processTemplate.getNodeType(node.getID());

        // Start and end nodes of the process are never updatable, whatever properties are asked
        // for, including none.
        if (type == NodeType.NT_STARTFLOW || type == NodeType.NT_ENDFLOW) {
            if (checkReport != null) {
                URI[] eles = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, eles,
                        "PropertiesOfProcessStartAndEndNodeCannotBeChanged", BUNDLE, UpdateNode.class);
            }
            return false;
        }


        for (NodeProperty p : nodeProperties) {

            ParameterRef[] refs;

            switch (p) {
                case ID:
                    if (checkReport != null) {
                        URI[] eles = {ProcessElementIdentifierTools
                                .getNodeIdentifier(checkReport.getBase(), node, p.toString())};
                        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
                                eles, "ForbiddenToChangeNodeId", BUNDLE, UpdateNode.class);
                    }
                    return false;
                case EXECUTABLE_BUSINESS_PROCESS:
                case CONNECTOR_PARAMETER_MAPPING:
                    if (checkReport != null) {
                        URI[] eles = {ProcessElementIdentifierTools
                                .getNodeIdentifier(checkReport.getBase(), node, p.toString())};
                        LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
                                eles, "UpdatePropertyOfANode", BUNDLE, UpdateNode.class);
                    }
                    return false;
                case NAME:

                    refs = SystemDataTools.findParameterReferences(node.getName());
                    break;

                case DESCRIPTION:

                    refs = SystemDataTools.findParameterReferences(node.getDescription());
                    break;

                case STAFF_ASSIGNMENT_RULE:

                    refs = SystemDataTools.findParameterReferences(node.getStaffAssignmentRule());
                    break;

                case AUTO_START:

                    // Auto start can be changed when it is already on, or when the staff
                    // assignment rule lets it be derived automatically (see autoStartEnabled).
                    if (!(node.isAutoStartEnabled() || autoStartEnabled(processTemplate, node)))
                        return false;
                    refs = new ParameterRef[0];
                    break;

                case GROUP_NAME:

                    refs = SystemDataTools.findParameterReferences(node.getGroupName());
                    break;

                case GROUP_EXECUTION_CONTEXT:
                    // nothing to check
                    refs = new ParameterRef[0];
                    break;

                case USER_ATTRIBUTE:
                    // user attributes are not checked for parameter references
                    refs = new ParameterRef[0];
                    break;

                default:

                    throw new IllegalArgumentException("Handling for the node property '" + p.name() + "' is not implemented");
            }

            // A current value containing parameter references blocks the change. Checking stops at
            // the first offending property, so only that one is reported.
            if (refs.length != 0) {
                if (checkReport != null) {
                    URI[] eles = {ProcessElementIdentifierTools
                            .getNodeIdentifier(checkReport.getBase(), node, p.toString())};
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
                            eles, "PropertyContainsParameterReferences", BUNDLE, UpdateNode.class,
                            NonLocalisedString.nonLoc(p));
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Checks whether a node can currently be updated
     *
     * @param activeInstance   the process instance which contains the node to be updated
     * @param node             the node to be updated
     * @param nodeProperties   the property/ies which is to be changed.
     * @return true/false, dependent whether the node can be updated at this moment or not
     */
    public static boolean isPossible(final ChangeableInstance activeInstance, final Node node, NodeProperty... nodeProperties) {

        return isPossible(activeInstance, node, null, nodeProperties);
    }

    /**
     * Checks whether a node can currently be updated
     *
     * @param activeInstance   the process instance which contains the node to be updated
     * @param node             the node to be updated
     * @param checkReport      checkReport for more information about the possibility of the change,
     *                         or null if no detailed information is needed
     * @param nodeProperties   the property/ies which is to be changed.
     * @return true/false, dependent whether the node can be updated at this moment or not
     */
    public static boolean isPossible(final ChangeableInstance activeInstance, final Node node,
                                     final CheckReport checkReport, NodeProperty... nodeProperties) {

        // Node existence is checked against the instance's template, and the final property check
        // runs on that template too.
        Template pt = activeInstance.getTemplate();

        if (!enoughParameter(node, pt, checkReport))
            return false;

        // In a running instance only nodes that have not started may be updated: not activated,
        // activated, or activated but suppressed. The report names the current state.
        if (activeInstance.getNodeState(node.getID()) != NodeState.NS_ACTIVATED
                && activeInstance.getNodeState(node.getID()) != NodeState.NS_ACTIVATED_SUPPR
                && activeInstance.getNodeState(node.getID()) != NodeState.NS_NOT_ACTIVATED) {

            if (checkReport != null) {
                URI[] eles = {ProcessElementIdentifierTools
                        .getNodeIdentifier(checkReport.getBase(), node, "NodeState")};
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE,
                        eles, "FalseStateOfNodeWithProperties", BUNDLE, UpdateNode.class, node,
                        NonLocalisedString.nonLoc(activeInstance.getNodeState(node.getID())));
            }
            return false;
        }

        return isPossible(pt, node, checkReport, nodeProperties);
    }

    /**
     * Updates the given node in the template.
     *
     * @param processTemplate the process template which contains the node to be updated
     * @param node            the node to be updated
     * @param nodeProperties  the property/ies which is to be changed.
     */
    public static void performOperation(final ChangeableTemplate processTemplate, final Node node,
                                        NodeProperty... nodeProperties) {
        performOperation(processTemplate, node, null, nodeProperties);
    }

    /**
     * Updates the given node in the template.
     *
     * @param processTemplate the process template which contains the node to be updated
     * @param node            the node to be updated
     * @param updateManager   update manager used for firing PropertyChangeEvents
     * @param nodeProperties  the property/ies which is to be changed.
     */
    public static void performOperation(final ChangeableTemplate processTemplate, final Node node,
                                        final UpdateManager updateManager,
                                        NodeProperty... nodeProperties) {

        // check NodeProperty
        for (NodeProperty p : nodeProperties) {

            // These are the properties isPossible always rejects; here they throw before anything
            // is changed.
            if (p == ProcessConstants.NodeProperty.EXECUTABLE_BUSINESS_PROCESS
                    || p == NodeProperty.CONNECTOR_PARAMETER_MAPPING
                    || p == NodeProperty.ID) {
                throw new IllegalArgumentException("Invalid node property");
            }

            // Name, description and group name can hold parameter references, which isPossible
            // checks for. On templates they must go through UpdateNodeSystemDependency, and
            // passing them here throws.
            if (p == NodeProperty.NAME || p == NodeProperty.DESCRIPTION || NodeProperty.GROUP_NAME == p) {
                throw new IllegalArgumentException(
                        "For NodeProperty.NAME, NodeProperty.DESCRIPTION and NodeProperty.GROUP_NAME "
                                + "the change operation UpdateNodeSystemDependency must be used instead of UpdateNode.");
            }

        }
        // The cast selects the protected ChangePrimitives overload. Without it, overload
        // resolution picks this very method again and recurses endlessly.
        performOperation((ChangePrimitives) processTemplate, node, updateManager, nodeProperties);
    }

    /**
     * Updates the given node. Parameters within the given properties are not recognised
     *
     * @param activeInstance  the process instance which contains the node to be updated
     * @param node            the node to be updated
     * @param nodeProperties  the property/ies which is to be changed.
     */
    public static void performOperation(final ChangeableInstance activeInstance, final Node node,
                                        NodeProperty... nodeProperties) {
        performOperation(activeInstance, node, null, nodeProperties);
    }

    /**
     * Updates the given node. Parameters within the given properties are not recognised
     *
     * @param activeInstance  the process instance which contains the node to be updated
     * @param node            the node to be updated
     * @param updateManager   update manager used for firing PropertyChangeEvents
     * @param nodeProperties  the property/ies which is to be changed.
     */
    public static void performOperation(final ChangeableInstance activeInstance, final Node node, final UpdateManager updateManager,
                                        NodeProperty... nodeProperties) {
        // Casting picks the shared ChangePrimitives overload instead of calling this method
        // recursively.
        performOperation((ChangePrimitives) activeInstance, node, updateManager, nodeProperties);
    }

    /**
     * Updates the given node in the process graph.
     *
     * @param processGraph    the process graph which contains the node to be updated; may be
     *                        instances or templates
     * @param node            the node to be updated
     * @param updateManager   update manager used for firing PropertyChangeEvents
     * @param nodeProperties  the node properties which shall be changed
     */
    protected static void performOperation(final ChangePrimitives processGraph, final Node node,
                                           final UpdateManager updateManager,
                                           NodeProperty... nodeProperties) {
        Template processTemplate;
        // Events always go to a template, so for an instance its template is fetched. A
        // ChangePrimitives that is neither an instance nor a ChangeableTemplate fails with
        // ClassCastException.
        if(processGraph instanceof ChangeableInstance) {
            processTemplate = ((ChangeableInstance) processGraph).getTemplate();
        }
        else {
            processTemplate = (ChangeableTemplate) processGraph;
        }

        logger.info("calling change primitive updateNode");
        processGraph.updateNode(node, nodeProperties);

        if (updateManager != null) {
            // Node properties without an UpdateManager counterpart produce no event, and the
            // PROCESS event fires only if at least one node event did.
            NodeProperties[] umNodeProperties = ChangeOperationTools.getCorrespondingNodeProperties(nodeProperties);
            for (NodeProperties np : umNodeProperties) {
                // Listeners receive the node as held by the template, looked up again by ID after
                // the update.
                updateManager.firePropertyChange(processTemplate.getNode(node.getID()), np);
            }

            if(umNodeProperties.length > 0) {
                updateManager.firePropertyChange(processTemplate, ProcessProperties.PROCESS);
            }
        }
    }

    /**
     * Returns false with a report entry when the node is null or its ID is not found in the given
     * template.
     */
    private static boolean enoughParameter(final Node node, final Template pt, final CheckReport checkReport) {

        if (node == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
                        "NotEnoughSelectedElementsSingleNodeIsNeeded", BUNDLE, UpdateNode.class);
            }

            return false;
        }

        if (pt.getNode(node.getID()) == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
                        "GivenInstanceNotContainNode", BUNDLE, UpdateNode.class, node);
            }

            return false;
        }
        return true;
    }

    /**
     * @param template the process template
     * @param node the node to be analysed
     * @return <code>true</code>, if auto start is enabled for the node automatically
     */
    public static boolean autoStartEnabled(Template template, final Node node) {
        // Maps each parameter name of the node to its dependency; a name seen twice keeps the last
        // dependency.
        Map<String, Dependency> dependencies = new HashMap<String, Dependency>();
        NodeDependencyProvider dependencyProvider =
            new NodeDependencyProvider(template, node.getID());

        for (ParameterRef param : dependencyProvider.getParameters()) {
            Dependency dependency = dependencyProvider.getDependencyOf(param.getName());
            dependencies.put(param.getName(), dependency);
        }

        // Only the node's staff assignment rule decides, read against these dependencies.
        return btnAutoStartEnabled(template, node, node.getStaffAssignmentRule(), dependencies);
    }

    /**
     * @param units The process template
     * @param node The node
     * @param nodeSAR The SAR of the node
     * @param dependencies The dependencies
     * @return Returns true if the auto start is enabled
     */
    public static boolean btnAutoStartEnabled(Template units, Node node, String nodeSAR,
                                              Map<String, Dependency> dependencies) {
        // True only for a single atomic rule: agent entity, no functions, and selection "id" EQUAL
        // to a parameter reference. That parameter's dependency must be system data giving the
        // instance initiator agent ID or the node performing agent ID. Anything else yields false,
        // including a non-atomic rule or a parameter without a dependency.
        boolean enable = false;
        OrgPolicyParser parser = OrgPolicyParser.getInstance(logger);
        // Parse problems go into a report that is dropped; a rule that does not parse to an atomic
        // expression falls through to false.
        EntityExpression expression = parser.parse(nodeSAR,
            new OrgPolicyReport(), null);

        if(expression instanceof AtomicEntityExpression) {
            AtomicEntityExpression atomicExp = (AtomicEntityExpression) expression;
            if(atomicExp.getEntityTypeAt(0).equals(EntityType.AGENT)
                    && atomicExp.getFunctionCount() == 0
                    && atomicExp.getSelectionAt(0) instanceof AtomicSelection) {
                AtomicSelection atomicSel = (AtomicSelection) atomicExp.getSelectionAt(0);
                if(atomicSel.getAttributeName().equals("id")
                        && atomicSel.getCmpOperator().equals(CmpOperator.EQUAL)
                        && atomicSel.getValue() instanceof ParameterRef) {
                    Dependency dependency = dependencies.get(((ParameterRef) atomicSel.getValue()).getName());
                    if(dependency != null && dependency.getType() instanceof SystemDataProducer) {
                        if(dependency.getType().equals(SystemDataProducer.INSTANCE_INITIATOR_AGENT_ID)
                                || dependency.getType().equals(SystemDataProducer.NODE_PERFORMING_AGENT_ID)) {
                            enable = true;
                        }
                    }
                }
            }
        }
        return enable;
    }
}
