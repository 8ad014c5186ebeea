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
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.HashMap;

/**
 * Implementation of the change operation Reconnect data edge.<br>
 *
 * Given a node, <i>n</i>, an executable business process, <i>Class</i>, with its parameter, <i>P</i>, and a list of
 * data elements, <i>Data</i>, which is a subset of the process model graph's data list. The operation searches for
 * the connector, <i>con</i>, which is mapped to parameter <i>P</i> for node <i>n</i>. The operation maps the found
 * connector <i>con</i> to the given data element <i>data</i> which is in <i>Data</i>.
 *
 * Check:
 *
 * <ul>
 * <li>Is there an executable business process <i>Class</i> with the parameter <i>P</i> assigned to node <i>n</i>.</li>
 * <li>The paramter <i>P</i> and its assigned data element, i.e. <i>data</i>, hold the same attributes.</li>
 * <li>Node <i>n</i> is in state activated, ativated_suppr or not_activated.</li>
 * </ul>
 *
 */
public class ReconnectDataEdge {

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Basic Constants
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /** Name of the change operation. */
    private static final String MY_INSTANCE_NAME = "ReconnectDataEdge";

    /** Id used to get information from the properties file for check entries. */
    private static final String CHECK_ID = "Reconnect Data Edge";

    /** Messagebundle for the entries in the OK-Areas. */
    private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Checks whether this change operation is possible on the given graph with the given parameters. This defaults to
     * {@link #isPossible(Template, int, int, DataEdge, ProcessModelParameter, CheckReport)}.
     *
     * @param template
     *        The existing template that should be transformed
     * @param nodeID
     *        The identifier of the node whose data edge should be reconnected.
     * @param dataElementID
     *        The identifier of the data element the parameter should be connected to.
     * @param dataEdge
     *        The new IDataEdge that should be set
     * @param param
     *        The paramteter that should obtain the new dataelement
     * @return True if the change is possible, false otherwise.
     * @see #isPossible(Template, int, int, DataEdge, ProcessModelParameter, CheckReport)
     */
    public static boolean isPossible(Template template, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param) {
        // A null report means failures show only in the return value.
        return ReconnectDataEdge.isPossible(template, nodeID, dataElementID, dataEdge, param, null);
    }

    /**
     * Checks whether this change operation is possible on the given graph with the given parameters. All the
     * preconditions of this change are checked. All found conflicts are reported in the given report.
     *
     * <ol>
     * <li>Has the new DataElement the same IDataType, attributes, ... as Parameter?</li>
     * <li>Has Node ID any EBP with Parameter?</li>
     * </ol>
     *
     * @param template
     *        The existing template that should be transformed
     * @param nodeID
     *        The identifier of the node whose data edge should be reconnected.
     * @param dataElementID
     *        The identifier of the data element the parameter should be connected to.
     * @param dataEdge
     *        The new IDataEdge that should be set
     * @param param
     *        The parameter that should obtain the new data element
     * @param checkReport
     *        The check report to contain the results of all checks. May be <code>null</code>.
     * @return True if the change is possible, false otherwise.
     */
    public static boolean isPossible(Template template, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param, CheckReport checkReport) {
        // all parameters have to be set
        if (!ReconnectDataEdge.enoughParameter(nodeID, dataElementID, dataEdge, param, template, checkReport))
            return false;
        // verify that nodeID has an EBP with paramName parameter
        // therefore search for the EBP
        Node node = template.getNode(nodeID);
        // enoughParameter has already confirmed that both the node and the data element exist, so
        // the lookups below skip the null test.
        ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
        if (ebp == null) {
            if (checkReport != null) {
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID)) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, ReconnectDataEdge.CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "NodeNotHaveAssignedEBP",
                    ReconnectDataEdge.BUNDLE, ReconnectDataEdge.class, template.getNode(nodeID));
            }
            return false;
        }
        if (node.getConnectorMapping(dataEdge.getType()).get(param.getName()) == null) {
            if (checkReport != null) {
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, ReconnectDataEdge.CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "EBPNotHaveParameter",
                    ReconnectDataEdge.BUNDLE, ReconnectDataEdge.class, NonLocalisedString.nonLoc(param.getName()));
            }
            return false;
        }

        // The three compatibility checks below return on the first mismatch, so the report gets at
        // most one entry from them. The dataEdge argument is only tested for null here; it is
        // never compared with the data element.
        DataElement dataElement = template.getDataElement(dataElementID);
        // checks whether the dataType attributes of dataElement and param elements are equal
        if (dataElement.getDataType() != param.getDataType()) {
            // Data types are compared with !=, so both sides must be the identical value. No
            // compatibility between different types is accepted, and the check stops at the first
            // failure.
            if (checkReport != null) {
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, ebp, param, "dataElementType") };

                LocalisedCheckReport.addLocalisedReportEntry(checkReport, ReconnectDataEdge.CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "TypeParameterOfDataElementIsNotCompatible",
                    ReconnectDataEdge.BUNDLE, ReconnectDataEdge.class, dataElement, param);
            }
            return false;
        }
        // checks whether the isVirtual attributes of dataElement and param elements are equal
        if (dataElement.isVirtual() != param.isVirtual()) {
            // isVirtual must agree in both directions: a virtual parameter needs a virtual data
            // element, and a non-virtual one needs a non-virtual element.
            if (checkReport != null) {
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, ebp, param, "isVirtual") };

                LocalisedCheckReport.addLocalisedReportEntry(checkReport, ReconnectDataEdge.CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "IsVirtualAttributeOfDataElementIsNotCompatible",
                    ReconnectDataEdge.BUNDLE, ReconnectDataEdge.class, dataElement, param);
            }
            return false;
        }
        // checks whether the IdentifierID of dataElement and param elements are equal
        if (!dataElement.getIdentifierID().equals(param.getIdentifierID()) && !dataElement.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID) && !dataElement.getIdentifierID().equals(
            ProcessConstants.IDENTIFIER_NOT_SET)) {
            // Reached only when the identifiers differ and the data element's identifier is
            // neither UNIVERSAL_IDENTIFIER_ID nor IDENTIFIER_NOT_SET. Those two values act as
            // wildcards only on the data element side. A wildcard value on the parameter side is
            // never accepted in place of a matching identifier.
            if (checkReport != null) {
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getParameterIdentifier(checkReport.getBase(), node, ebp, param, "identifierID") };

                LocalisedCheckReport.addLocalisedReportEntry(checkReport, ReconnectDataEdge.CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
                    "IdentifierAttributeOfDataElementIsNotCompatible", ReconnectDataEdge.BUNDLE, ReconnectDataEdge.class, dataElement, param);
            }
            return false;
        }
        // Node state plays no part on this path. The instance overload adds that check before
        // delegating here.
        return true;
    }

    /**
     * Checks whether this change operation is possible on the given graph with the given parameters. This defaults to
     * {@link #isPossible(ChangeableInstance, int, int, DataEdge, ProcessModelParameter, CheckReport)}.
     *
     * @param instance
     *        The running instance that should be transformed
     * @param nodeID
     *        The identifier of the node whose data edge should be reconnected
     * @param dataElementID
     *        The identifier of the data element the parameter should be connected to.
     * @param dataEdge
     *        The new IDataEdge that should be set
     * @param param
     *        The paramteter that should obtain the new dataelement
     * @return True if the change is possible, false otherwise.
     * @see #isPossible(ChangeableInstance, int, int, DataEdge, ProcessModelParameter, CheckReport)
     */
    public static boolean isPossible(ChangeableInstance instance, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param) {
        // A null report means failures show only in the return value.
        return ReconnectDataEdge.isPossible(instance, nodeID, dataElementID, dataEdge, param, null);
    }

    /**
     * Checks whether this change operation is possible on the given graph with the given parameters. All the
     * preconditions of this change are checked. All found conflicts are reported in the given report. Except of
     * {@link #isPossible(Template, int, int, DataEdge, ProcessModelParameter, CheckReport)} this method additionally
     * verifies that the nodeID must be
     * <ul>
     * <li>NS_ACTIVATED,</li>
     * <li>NS_ACTIVATED_SUPPR or</li>
     * <li>NS_NOT_ACTIVATED.</li>
     * </ul>
     *
     * @param instance
     *        The running instance that should be transformed
     * @param nodeID
     *        The identifier of the node whose data edge should be reconnected
     * @param dataElementID
     *        The identifier of the data element the parameter should be connected to.
     * @param dataEdge
     *        The new IDataEdge that should be set
     * @param param
     *        The parameter that should obtain the new data element
     * @param checkReport
     *        The check report to contain the results of all checks. May be <code>null</code>.
     * @return True if the change is possible, false otherwise.
     */
    public static boolean isPossible(ChangeableInstance instance, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param, CheckReport checkReport) {
        Template template = instance.getTemplate();
        // A node missing from the template returns false here without a report entry, so the state
        // lookup below only runs for nodes that exist.
        if (template.getNode(nodeID) == null)
            return false;
        // the node must be in state NS_ACTIVATED, NS_ACTIVATED_SUPPR or NS_NOT ACTIVATED
        if (instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_ACTIVATED && instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
            && instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
            // Any state other than NS_ACTIVATED, NS_ACTIVATED_SUPPR or NS_NOT_ACTIVATED fails. The
            // actual state is passed as a non-localised message argument.
            if (checkReport != null) {
                URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID), "NodeState") };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, ReconnectDataEdge.CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "FalseStateOfInvolvedNode",
                    ReconnectDataEdge.BUNDLE, ReconnectDataEdge.class, template.getNode(nodeID), NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
            }
            return false;
        }
        // The state is checked first, so a node in a wrong state is reported without the data
        // compatibility checks running.
        return ReconnectDataEdge.isPossible(template, nodeID, dataElementID, dataEdge, param, checkReport);
    }

    /**
     * Performs the change on the template without checking whether it is possible. This defaults to
     * {@link #performOperation(SessionToken, ChangeableTemplate, int, int, DataEdge, ProcessModelParameter, UpdateManager)}.
     *
     * @param session
     *        The session the operation works in
     * @param template
     *        The existing template that should be transformed
     * @param nodeID
     *        The identifier of the node whose data edge should be reconnected
     * @param dataElementID
     *        The identifier of the data element the parameter should be connected to.
     * @param dataEdge
     *        The new IDataEdge that should be set
     * @param param
     *        The paramteter that should obtain the new dataelement
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param) {
        // A null update manager is passed on to the shared implementation.
        ReconnectDataEdge.performOperation(session, template, nodeID, dataElementID, dataEdge, param, null);
    }

    /**
     * Performs the change on the template without checking whether it is possible.
     *
     * @param session
     *        The session this operation works in
     * @param template
     *        The existing template that should be transformed
     * @param nodeID
     *        The identifier of the node whose data edge should be reconnected
     * @param dataElementID
     *        The identifier of the data element the parameter should be connected to.
     * @param dataEdge
     *        The new IDataEdge that should be set
     * @param param
     *        The parameter that should obtain the new data element
     * @param updateManager
     *        The UpdateManager for the operation or <code>null</code> if none is needed
     */
    public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param,
            UpdateManager updateManager) {
        // The cast selects the protected ChangePrimitives overload. Without it, overload
        // resolution would pick this same method again and recurse.
        ReconnectDataEdge.performOperation(session, (ChangePrimitives) template, nodeID, dataElementID, dataEdge, param, updateManager);
    }

    /**
     * Performs the change on the instance without checking whether it is possible. This defaults to
     * {@link #performOperation(SessionToken, ChangeableInstance, int, int, DataEdge, ProcessModelParameter, UpdateManager)}.
     *
     * @param session
     *        The session the operation works in
     * @param instance
     *        The running instance that should be transformed
     * @param nodeID
     *        The identifier of the node whose data edge should be reconnected
     * @param dataElementID
     *        The identifier of the data element the parameter should be connected to.
     * @param dataEdge
     *        The new IDataEdge that should be set
     * @param param
     *        The paramteter that should obtain the new dataelement
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param) {
        ReconnectDataEdge.performOperation(session, instance, nodeID, dataElementID, dataEdge, param, null);
    }

    /**
     * Performs the change on the instance without checking whether it is possible.
     *
     * @param session
     *        The session the operation works in
     * @param instance
     *        The running instance that should be transformed
     * @param nodeID
     *        The identifier of the node whose data edge should be reconnected
     * @param dataElementID
     *        The identifier of the data element the parameter should be connected to.
     * @param dataEdge
     *        The new IDataEdge that should be set
     * @param param
     *        The parameter that should obtain the new data element
     * @param updateManager
     *        The UpdateManager for the operation or <code>null</code> if none is needed
     */
    public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param,
            UpdateManager updateManager) {
        // The cast selects the protected ChangePrimitives overload. Without it, overload
        // resolution would pick this same method again and recurse.
        ReconnectDataEdge.performOperation(session, (ChangePrimitives) instance, nodeID, dataElementID, dataEdge, param, updateManager);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // Internal helper
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Internally performs the change on the given process graph without checking. The change is performed. Then the
     * changed elements are sent to the {@link UpdateManager}.
     *
     * @param session
     *        The session the operation works in
     * @param processGraph
     *        The graph to perform the operation on
     * @param nodeID
     *        The identifier of the node whose data edge should be reconnected
     * @param dataElementID
     *        The identifier of the data element the parameter should be connected to.
     * @param dataEdge
     *        The new IDataEdge that should be set
     * @param param
     *        The parameteter that should obtain the new dataelement
     * @param updateManager
     *        The UpdateManager for the operation or <code>null</code> if none is needed
     */
    protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int nodeID, int dataElementID, DataEdge dataEdge, ProcessModelParameter param,
            UpdateManager updateManager) {
        Template template;
        // For an instance, structure is read from its template. All changes still go through
        // processGraph, so they apply to the instance itself.
        if (processGraph instanceof ChangeableInstance)
            template = (((ChangeableInstance) processGraph).getTemplate());
        else
            template = (ChangeableTemplate) processGraph;
        // re-enable the connector of the parameter if it is disabled
        int connectorID = template.getNode(nodeID).getConnectorMapping(dataEdge.getType()).get(param.getName()).intValue();
        // The connector is removed from the disabled list only if it is actually there. The break
        // stops after the single match, so at most one removal happens.
        int[] disabledConnectors = template.getDisabledConnectors(nodeID, dataEdge.getType());
        for (int disabledConnectorID : disabledConnectors)
            if (disabledConnectorID == connectorID) {
                processGraph.removeDisabledConnector(nodeID, connectorID);
                break;
            }
        // UpdateDataEdge below is addressed with the new dataElementID, so the optional flag can
        // only be set after this remap has connected the parameter to that element.
        processGraph.reMapDataElement(dataElementID, nodeID, dataEdge.getType(), param.getName());
        // The optional flag comes from param.isOptional(), not from the passed dataEdge. Only the
        // data edge's access type is used during the change.
        ReconnectDataEdge.updateDataEdgeOptionalAttribute(session, processGraph, nodeID, dataEdge.getType(), updateManager, dataElementID, param);
    }

    /**
     * Sets the optional attribute of the data edge between the node and the data element according to whether the
     * given parameter is optional.
     */
    private static void updateDataEdgeOptionalAttribute(SessionToken session, ChangePrimitives processGraph, int nodeID, ActivityConstants.AccessType type, UpdateManager updateManager,
            int dataElementID, ProcessModelParameter parameter) {
        ProcessModelFactory pmf;
        try {
            // A missing model factory is rethrown unchecked, since none of the perform methods
            // declare a checked exception.
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(ReconnectDataEdge.MY_INSTANCE_NAME);
        } catch (ServiceNotKnownException snke) {
            throw new RTServiceNotKnownException(snke);
        }
        DataEdge dummyDataEdge;
        // The dummy edge holds only the access type and the optional flag, plus an empty attribute
        // map.
        if (parameter.isOptional())
            dummyDataEdge = pmf.createDataEdge(type, true, new HashMap<String, String>());
        else
            dummyDataEdge = pmf.createDataEdge(type, false, new HashMap<String, String>());

        // The update is restricted to the OPTIONAL property. The dummy edge's empty attribute map
        // is only a carrier for the flag.
        UpdateDataEdge.performOperation(session, processGraph, nodeID, dataElementID, type, dummyDataEdge, updateManager, ProcessConstants.DataEdgeProperty.OPTIONAL);
    }

    /**
     * Checks whether enough parameter are given.
     *
     * @param nodeID
     *        The identifier of the node whose data edge should be reconnected. The node must exist in the template.
     * @param dataElementID
     *        The identifier of the data element the parameter should be connected to. The data element must exist in
     *        the template.
     * @param newIDataEdge
     *        The data edge, must not be <code>null</code>.
     * @param param
     *        The parameter, must not be <code>null</code>.
     * @param template
     *        The existing template that should be transformed. May not be <code>null</code> if a check is wanted.
     *        However, <code>null</code> is not checked for in this method.
     * @param checkReport
     *        The check report to contain the results of all checks. May be <code>null</code>.
     * @return false if the data edge or the parameter is missing or the node or the data element does not exist in the
     *         template, true otherwise.
     */
    private static boolean enoughParameter(int nodeID, int dataElementID, DataEdge newIDataEdge, ProcessModelParameter param, Template template, CheckReport checkReport) {
        // Produces a single generic entry with no affected elements, since no element can be
        // pointed at.
        if (newIDataEdge == null || param == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, ReconnectDataEdge.CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "DataEdgeParameterNodeDataElementAreNeeded",
                    ReconnectDataEdge.BUNDLE, ReconnectDataEdge.class);
            }
            return false;
        }
        // Node and data element are tested together and reported in one entry carrying both raw
        // IDs.
        if (template.getNode(nodeID) == null || template.getDataElement(dataElementID) == null) {
            if (checkReport != null) {
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, ReconnectDataEdge.CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "NodeAndDataElementNotExistInTheGraph",
                    ReconnectDataEdge.BUNDLE, ReconnectDataEdge.class, NonLocalisedString.nonLoc(nodeID), NonLocalisedString.nonLoc(dataElementID));
            }
            return false;
        }
        return true;
    }

}
