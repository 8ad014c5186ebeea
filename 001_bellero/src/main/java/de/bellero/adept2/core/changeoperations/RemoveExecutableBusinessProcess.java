package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

/**
 * Implementation of the change operation Remove Executable Business Process. It is given a (graph context) node. The
 * operation removes the reference to the EBP represented by the node. In addition the identifier of every data element
 * read or written by the node is reset to {@link ProcessConstants#IDENTIFIER_NOT_SET} where possible.
 *
 */
public class RemoveExecutableBusinessProcess {

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Basic Constants
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /** Name of the change operation. */
    private static final String MY_INSTANCE_NAME = "RemoveExecutableBusinessProcess";

    /** Id used to get information from the properties file for check entries. */
    private static final String CHECK_ID = "Remove Executable Business Process";

    /** Messagebundle for the entries in the OK-Areas. */
    private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Checks whether this change operation is possible on the given template with the given parameters. This defaults
     * to {@link #isPossible(Template, Node, CheckReport)}.
     *
     * @param template
     *        The existing template that should be transformed
     * @param node
     *        The node whose EBP is to be removed
     * @return True if the change is possible, false otherwise.
     * @see #isPossible(Template, Node, CheckReport)
     */
    public static boolean isPossible(Template template, Node node) {
        // A null report means failures show only in the return value.
        return RemoveExecutableBusinessProcess.isPossible(template, node, null);
    }

    /**
     * Checks whether this change operation is possible on the given template with the given parameters. All the
     * preconditions are checked. Conflicts are reported in the given report. The following preconditions have to hold
     * <ol>
     * <li>The given (graph context) node must be in the given template.</li>
     * <li>The given node must have an EBP.</li>
     * </ol>
     *
     * @param template
     *        The existing template that should be transformed
     * @param node
     *        The node whose EBP is to be removed
     * @param checkReport
     *        The check report to contain the results of all checks. May be <code>null</code>.
     * @return True if the change is possible, false otherwise.
     */
    public static boolean isPossible(Template template, Node node, CheckReport checkReport) {
        // Only this overload rejects a null template with an exception. A null node is reported
        // through enoughParameter instead.
        if (template == null)
            throw new IllegalArgumentException("Template is null");
        if (!RemoveExecutableBusinessProcess.enoughParameter(node, template, checkReport))
            return false;
        // EBP at Node?
        if (node.getExecutableBusinessProcess() == null) {
            // A node without an EBP has nothing to remove, so the operation is refused.
            if (checkReport != null) {
                URI[] affElem = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, RemoveExecutableBusinessProcess.CHECK_ID, CheckReport.ResultType.FAILURE, affElem, "GivenNodeNotHaveAssignedEBP",
                    RemoveExecutableBusinessProcess.BUNDLE, RemoveExecutableBusinessProcess.class, node);
            }
            return false;
        }
        return true;
    }

    /**
     * Checks whether this change operation is possible on the given instance with the given parameters. This defaults
     * to {@link #isPossible(ChangeableInstance, Node, CheckReport)}.
     *
     * @param instance
     *        The running instance that should be transformed
     * @param node
     *        The node whose EBP is to be removed
     * @return True if the change is possible, false otherwise.
     * @see #isPossible(ChangeableInstance, Node, CheckReport)
     */
    public static boolean isPossible(ChangeableInstance instance, Node node) {
        // A null report means failures show only in the return value.
        return RemoveExecutableBusinessProcess.isPossible(instance, node, null);
    }

    /**
     * Checks whether this change operation is possible on the given instance with the given parameters. All the
     * preconditions of this change are checked. All found conflicts are reported in the given report. Except of
     * {@link #isPossible(Template, Node, CheckReport)} this method additionally verifies that the node state is
     * <ul>
     * <li>NS_ACTIVATED,</li>
     * <li>NS_ACTIVATED_SUPPR or</li>
     * <li>NS_NOT_ACTIVATED.</li>
     * </ul>
     *
     * @param instance
     *        The running instance that should be transformed
     * @param node
     *        The node whose EBP is to be removed
     * @param checkReport
     *        The check report to contain the results of all checks. May be <code>null</code>.
     * @return True if the change is possible, false otherwise.
     */
    public static boolean isPossible(ChangeableInstance instance, Node node, CheckReport checkReport) {
        // enoughParameter runs before the state lookup because node.getID() needs a non-null node.
        // The template overload repeats it, but that can only add entries on failure, and failure
        // has already returned here.
        if (!RemoveExecutableBusinessProcess.enoughParameter(node, instance.getTemplate(), checkReport))
            return false;
        // node state
        if (instance.getNodeState(node.getID()) != ProcessConstants.NodeState.NS_ACTIVATED && instance.getNodeState(node.getID()) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
            && instance.getNodeState(node.getID()) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
            // Any state other than NS_ACTIVATED, NS_ACTIVATED_SUPPR or NS_NOT_ACTIVATED fails. The
            // actual state is passed as a non-localised message argument.
            if (checkReport != null) {
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState") };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, RemoveExecutableBusinessProcess.CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
                    "FalseStateOfRemovedEBPInNode", RemoveExecutableBusinessProcess.BUNDLE, RemoveExecutableBusinessProcess.class, node, NonLocalisedString.nonLoc(instance.getNodeState(node.getID())));
            }
            return false;
        }
        Template template = instance.getTemplate();
        // The EBP presence check runs after the state check, so a node in a wrong state is
        // reported without it.
        return RemoveExecutableBusinessProcess.isPossible(template, node, checkReport);
    }

    /**
     * Performs the change on the template without checking whether it is possible. This defaults to
     * {@link #performOperation(SessionToken, ChangeableTemplate, Node, UpdateManager)}.
     *
     * @param session
     *        The session the operation works in
     * @param template
     *        The existing template that should be transformed
     * @param node
     *        The node whose EBP is to be removed
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, Node node) {
        RemoveExecutableBusinessProcess.performOperation(session, template, node, null);
    }

    /**
     * Performs the change on the template without checking whether it is possible.
     *
     * @param session
     *        The session the operation works in
     * @param template
     *        The existing template that should be transformed
     * @param node
     *        The node whose EBP is to be removed
     * @param updateManager
     *        The UpdateManager for the operation or <code>null</code> if none is needed
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, UpdateManager updateManager) {
        // The cast selects the protected ChangePrimitives overload instead of recursing into this
        // method.
        RemoveExecutableBusinessProcess.performOperation(session, (ChangePrimitives) template, node, updateManager);
    }

    /**
     * Performs the change on the instance without checking whether it is possible. This defaults to
     * {@link #performOperation(SessionToken, ChangeableInstance, Node, UpdateManager)}.
     *
     * @param session
     *        The session the operation works in
     * @param instance
     *        The running instance that should be transformed
     * @param node
     *        The node whose EBP is to be removed
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, Node node) {
        RemoveExecutableBusinessProcess.performOperation(session, instance, node, null);
    }

    /**
     * Performs the change on the instance without checking whether it is possible.
     *
     * @param session
     *        The session the operation works in
     * @param instance
     *        The running instance that should be transformed
     * @param node
     *        The node whose EBP is to be removed
     * @param updateManager
     *        The UpdateManager for the operation or <code>null</code> if none is needed
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, UpdateManager updateManager) {
        // The cast selects the protected ChangePrimitives overload instead of recursing into this
        // method.
        RemoveExecutableBusinessProcess.performOperation(session, (ChangePrimitives) instance, node, updateManager);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Internal helper
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Internally performs the change on the given process graph without checking. Internally the change is divided in
     * several subsections.
     * <ol>
     * <li><i>Sub-Change:</i> Creates a temporary node without role and EBP and performs {@link UpdateNode} with it to
     * remove the EBP of the node.</li>
     * <li>The identifier of every data element read or written by the node is reset by performing
     * {@link UpdateDataElement} where this is possible.</li>
     * <li>In case the update manager is not <code>null</code> and the removed EBP is a decision activity, all outgoing
     * control and loop {@link Edge}s of the node may have changed labels. These edge updates are fired to the
     * manager.</li>
     * </ol>
     *
     * @param session
     *        The session the operation works in
     * @param processGraph
     *        The graph to perform the operation on
     * @param node
     *        The node to remove the EBP from
     * @param updateManager
     *        The UpdateManager for the operation or <code>null</code> if none is needed
     */
    protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node, UpdateManager updateManager) {
        Template template;
        if (processGraph instanceof ChangeableInstance)
            template = (((ChangeableInstance) processGraph).getTemplate());
        else
            template = (ChangeableTemplate) processGraph;

        // reference to the executable business process
        ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

        // ebp was read above, before UpdateNode changes the node, so the DecisionActivity test at
        // the end refers to the EBP being removed.
        ProcessModelFactory pmf;
        try {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        } catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }
        // sub-change new node with deleted EBP
        Node tempNode = pmf.createNode(node.getID(), node.getName(), "", "", null, false, node.getIconID(), null, null, null, null, node.getSupportedPlugins(), node.getPluginDatas(),
            node.getUserAttributes());
        // tempNode copies the ID, name, icon, plugins, plugin data and user attributes, and leaves
        // the rest empty or null. The update is restricted to EXECUTABLE_BUSINESS_PROCESS, so the
        // other empty values serve only as carriers.
        UpdateNode.performOperation(processGraph, tempNode, updateManager, ProcessConstants.NodeProperty.EXECUTABLE_BUSINESS_PROCESS);

        // get all data elements read by this node
        int[] readDataElements = template.getDataElementsForNode(node.getID(), ActivityConstants.AccessType.READ);
        // Read and written elements are handled in separate passes. An element that is both read
        // and written is in both arrays and goes through updateDataElements twice.
        RemoveExecutableBusinessProcess.updateDataElements(session, processGraph, readDataElements, updateManager);

        // get all data elements written by this node
        int[] writtenDataElements = template.getDataElementsForNode(node.getID(), ActivityConstants.AccessType.WRITE);
        RemoveExecutableBusinessProcess.updateDataElements(session, processGraph, writtenDataElements, updateManager);

        // decision activity decisins are removed so that old outgoing edge labels may obsolete
        if (updateManager != null && ebp instanceof DecisionActivity) {
            // Without an update manager nobody needs notifying, so the successor scan is skipped
            // entirely.
            int[] nodeIDs = template.getSuccByEdgeType(node.getID(), ProcessConstants.EdgeType.ET_CONTROL, ProcessConstants.EdgeType.ET_LOOP);
            for (int nodeID : nodeIDs) {
                // Successors reached by control or loop edges. The control edge is looked up
                // first, and the loop edge only when no control edge exists to that successor.
                Edge edge = template.getEdge(node.getID(), nodeID, ProcessConstants.EdgeType.ET_CONTROL);
                if (edge == null)
                    edge = template.getEdge(node.getID(), nodeID, ProcessConstants.EdgeType.ET_LOOP);
                // Only an EDGE_LABEL change event is fired. The edges themselves are not modified
                // here.
                updateManager.firePropertyChange(edge, UpdateManager.EdgeProperties.EDGE_LABEL);
            }
        }
    }

    /**
     * Creates a temporary {@link DataElement} for each given data element id (if update of the identifier is
     * possible). This temporary data element has all properties of the original one except for the identifier which is
     * set to {@link ProcessConstants#IDENTIFIER_NOT_SET}. Then this temporary data element is sent to
     * {@link UpdateDataElement} with ONLY the identifier property to be changed on the updated data element.
     * 
     * @param session
     *        The session the operation works in
     * @param processGraph
     *        The graph to perform the operation on
     * @param dataElementIDs
     *        The identifiers of the data elements to update
     * @param updateManager
     *        The UpdateManager for the operation or <code>null</code> if none is needed
     */
    private static void updateDataElements(SessionToken session, ChangePrimitives processGraph, int[] dataElementIDs, UpdateManager updateManager) {
        boolean isInstance = false;
        Template template;
        if (processGraph instanceof ChangeableInstance) {
            template = (((ChangeableInstance) processGraph).getTemplate());
            isInstance = true;
        } else
            template = (ChangeableTemplate) processGraph;

        ProcessModelFactory pmf;
        try {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        } catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }

        // An empty array does nothing.
        for (int dataID : dataElementIDs) {
            DataElement data = template.getDataElement(dataID);
            // possible to change the identifier?
            boolean possible;
            // The flag picks the matching UpdateDataElement.isPossible overload, so
            // instance-specific rules apply to instances.
            if (isInstance)
                possible = UpdateDataElement.isPossible((ChangeableInstance) processGraph, data, ProcessConstants.DataElementProperty.IDENTIFIER);
            else
                possible = UpdateDataElement.isPossible((ChangeableTemplate) processGraph, data, ProcessConstants.DataElementProperty.IDENTIFIER);
            // An element whose identifier cannot be changed keeps its current identifier. It is
            // skipped without any report entry.
            if (possible) {
                // The copy keeps every property of the original except the identifier, which is
                // set to IDENTIFIER_NOT_SET.
                DataElement tempDataElement = pmf.createDataElement(data.getID(), data.getName(), data.getDataType(), data.getDescription(), data.getUDTName(), data.getIconID(),
                    ProcessConstants.IDENTIFIER_NOT_SET, data.isPublic(), data.isVirtual(), data.getSupportedPlugins(), data.getPluginDatas(), data.getUserAttributes());
                // Only the IDENTIFIER property is applied, so the copied values serve as carriers.
                UpdateDataElement.performOperation(session, processGraph, tempDataElement, updateManager, ProcessConstants.DataElementProperty.IDENTIFIER);
            }
        }
    }

    /**
     * Checks whether enough parameter are given.
     *
     * @param node
     *        The node whose EBP is to be removed. Must not be <code>null</code> and must be contained in the template.
     * @param template
     *        The existing template that should be transformed. This parameter must not be <code>null</code> if a check
     *        is wanted but will not be checked in this method.
     * @param checkReport
     *        The check report to contain the results of all checks. May be <code>null</code>.
     * @return false if the node is <code>null</code> or not contained in the template, true otherwise.
     */
    private static boolean enoughParameter(Node node, Template template, CheckReport checkReport) {
        if (node == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, RemoveExecutableBusinessProcess.CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "NotEnoughElementsSingleNodeIsNeeded",
                    RemoveExecutableBusinessProcess.BUNDLE, RemoveExecutableBusinessProcess.class);
            }
            return false;
        } else if (template.getNode(node.getID()) == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, RemoveExecutableBusinessProcess.CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0],
                    "GivenTemplateNotContainGivenNode", RemoveExecutableBusinessProcess.BUNDLE, RemoveExecutableBusinessProcess.class, node);
            }
            return false;
        }
        return true;
    }

}
