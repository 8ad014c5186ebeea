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
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.HashMap;

/**
 * Change operation used to swap data mappings.
 */
public class SwapDataElementParameterConnections
{

	/**
	 * This name selects the process model factory that creates the throwaway data edges.
	 */
	private static final String	MY_INSTANCE_NAME	= "SwapDataElementParameterConnections";
	/**
	 * Every report entry of this operation is filed under this check ID, and the message keys are
	 * resolved in BUNDLE.
	 */
	private static final String	CHECK_ID			= "Swap Data Element Parameter Connections";
	private static final String BUNDLE              = "de.bellero.adept2.core.changeoperations.COBundle";



	public static boolean isPossible(Template template, int nodeID, int dataElementID1, DataEdge dataEdge1, int dataElementID2, DataEdge dataEdge2)
	{
		return isPossible(template, nodeID, dataElementID1, dataEdge1, dataElementID2, dataEdge2, null);
	}



	/**
	 * The checks run in order and stop at the first failure, adding exactly one FAILURE entry when
	 * a report is given. With a null report, only the result is returned.
	 */
	public static boolean isPossible(Template template, int nodeID, int dataElementID1, DataEdge dataEdge1, int dataElementID2, DataEdge dataEdge2, CheckReport checkReport)
	{

		// This runs first because every later check dereferences both edges.
		if (dataEdge1 == null || dataEdge2 == null)
		{
			if (checkReport != null)
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "NotEnoughDataEdgesTwoDataEdgesAreNeeded", BUNDLE, SwapDataElementParameterConnections.class);
			return false;
		}

		// Check, if the node exists
		if (!enoughParameter(nodeID, template, checkReport))
			return false;

		// Check, if the dataElements that the dataEdges are pointing to are in the template
		if (template.getDataElement(dataElementID1) == null || template.getDataElement(dataElementID2) == null) {
			if (checkReport != null)
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "DataElementsAreNotInTheGivenTemplate", BUNDLE, SwapDataElementParameterConnections.class, NonLocalisedString.nonLoc(dataElementID1), NonLocalisedString.nonLoc(dataElementID2));
			return false;
		}

		// Check, if the node has an executable business process
		if (template.getNode(nodeID).getExecutableBusinessProcess() == null) {
			if (checkReport != null){
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID)) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "NodeNotHaveAssignedEBP", BUNDLE, SwapDataElementParameterConnections.class, template.getNode(nodeID));
			}
			return false;
		}

		// Check, if the dataEdges have the same accsessType
		if (dataEdge1.getType() != dataEdge2.getType()) {
			if (checkReport != null){
				URI[] affectedElements = { ProcessElementIdentifierTools.getDataEdgeIdentifier(checkReport.getBase(), template.getNode(nodeID), template.getDataElement(dataElementID1), dataEdge1.getType()),
										   ProcessElementIdentifierTools.getDataEdgeIdentifier(checkReport.getBase(), template.getNode(nodeID), template.getDataElement(dataElementID2), dataEdge2.getType()) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "GivenDataEdgesMustHaveSameAccessType", BUNDLE, SwapDataElementParameterConnections.class);
			}
			return false;
		}

		// Both edges have the same type here, so either type could be used for these lookups.
		int connectorID1 = template.getConnector(nodeID, dataElementID1, dataEdge1.getType());
		int connectorID2 = template.getConnector(nodeID, dataElementID2, dataEdge2.getType());
		String paramName1 = template.getNode(nodeID).getParameterName(connectorID1);
		String paramName2 = template.getNode(nodeID).getParameterName(connectorID2);
		ProcessModelParameter param1 = template.getNode(nodeID).getExecutableBusinessProcess().getParameter(paramName1, dataEdge1.getType());
		ProcessModelParameter param2 = template.getNode(nodeID).getExecutableBusinessProcess().getParameter(paramName2, dataEdge2.getType());
		DataElement dataElement1 = template.getDataElement(dataElementID1);
        DataElement dataElement2 = template.getDataElement(dataElementID2);
		// The checks cross over. After the swap, data element 1 is bound to parameter 2 and data
		// element 2 to parameter 1, so each element must match the other edge's parameter in data
		// type, virtual flag and identifier.
		if (dataElement1.getDataType() != param2.getDataType()) {
			if (checkReport != null){
				URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement1, "dataElementType" ) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "TypeAttributeNotCompatibleToSecondParam", BUNDLE, SwapDataElementParameterConnections.class, param2);
			}
			return false;
		}
		if (dataElement1.isVirtual() != param2.isVirtual()) {
			if (checkReport != null){
				URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement1, "isVirtual" ) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "IsVirtualAttributeNotCompatibleToSecondParam", BUNDLE, SwapDataElementParameterConnections.class, param2);
			}
			return false;
		}
		// A differing identifier is accepted only when the element uses the universal identifier
		// or has no identifier set.
		if (!dataElement1.getIdentifierID().equals(param2.getIdentifierID()) && !dataElement1.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID) &&
				!dataElement1.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)) {
			if (checkReport != null){
				URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement1, "identifierID" ) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "IdentifierIdAttributeNotCompatibleToSecondParam", BUNDLE, SwapDataElementParameterConnections.class, param2);
			}
			return false;
		}

        if (dataElement2.getDataType() != param1.getDataType()) {
            if (checkReport != null){
                URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement2, "dataElementType" ) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "TypeAttributeNotCompatibleToFirstParam", BUNDLE, SwapDataElementParameterConnections.class, param1);
            }
            return false;
        }
        if (dataElement2.isVirtual() != param1.isVirtual()) {
            if (checkReport != null){
                URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement2, "isVirtual" ) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "IsVirtualAttributeNotCompatibleToFirstParam", BUNDLE, SwapDataElementParameterConnections.class, param1);
            }
            return false;
        }
        if (!dataElement2.getIdentifierID().equals(param1.getIdentifierID()) && !dataElement2.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID) &&
                !dataElement2.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)) {
            if (checkReport != null){
                URI[] affectedElements = { ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement2, "identifierID" ) };
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "IdentifierIdAttributeNotCompatibleToFirstParam", BUNDLE, SwapDataElementParameterConnections.class, param1);
            }
            return false;
        }

		return true;
	}



	/**
	 * This method allows to check if a swapping of two data mappings is allowed.
	 * 
	 * @param instance The workflow
	 * @param nodeID The ID of the node within the workflow where the swapping should take place
	 * @param dataElementID1 The ID of the first data mapping as view by the first data edge
	 * @param dataEdge1 First data edge
	 * @param dataElementID2 The ID of the second data mapping as view by the second data edge
	 * @param dataEdge2 Second data edge
	 * @return true if a swapping of the data mappings is allowed, false otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance, int nodeID, int dataElementID1, DataEdge dataEdge1, int dataElementID2, DataEdge dataEdge2)
	{
		return isPossible(instance, nodeID, dataElementID1, dataEdge1, dataElementID2, dataEdge2, null);
	}



	/**
	 * This method allows to check if a swapping of two data mappings is allowed.
	 * 
	 * @param instance The workflow
	 * @param nodeID The ID of the node within the workflow where the swapping should take place
	 * @param dataElementID1 The ID of the first data mapping as view by the first data edge
	 * @param dataEdge1 First data edge
	 * @param dataElementID2 The ID of the second data mapping as view by the second data edge
	 * @param dataEdge2 Second data edge
	 * @return true if a swapping of the data mappings is allowed, false otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance, int nodeID, int dataElementID1, DataEdge dataEdge1, int dataElementID2, DataEdge dataEdge2, CheckReport checkReport)
	{
		// Node existence is checked before the node state, so the state report below can refer to
		// an existing node.
		Template template = instance.getTemplate();

		if (!enoughParameter(nodeID, template, checkReport))
			return false;


		// Only activated, activated-suppressed or not yet activated nodes may be changed
		if (instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_ACTIVATED
				&& instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_ACTIVATED_SUPPR
				&& instance.getNodeState(nodeID) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
			if (checkReport != null) {
				URI[] affectedElements = { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), template.getNode(nodeID), "NodeState" ) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "FalseStateOfNodeWithChangedDataElementMapping", BUNDLE, SwapDataElementParameterConnections.class, template.getNode(nodeID), NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
			}
			return false;
		}

		// The template checks run only after the state check has passed, so a node in a wrong
		// state yields just that one report entry.
		return isPossible(template, nodeID, dataElementID1, dataEdge1, dataElementID2, dataEdge2, checkReport);
	}



	/**
	 * Use this method to swap data mappings in a template.
	 * 
	 * This method does not check the feasibility of the operation. If a problem occurs, an
	 * (internal) runtime exception is thrown.
	 * 
	 * @param session information about a session
	 * @param template The orginal workflow
	 * @param nodeID The ID of the node
	 * @param dataElementID1 The ID of the first data element
	 * @param dataEdge1 The data edge of the first data element
	 * @param dataElementID2 The ID of the second data element
	 * @param dataEdge2 The data edge of the scecond data element
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID1, DataEdge dataEdge1, int dataElementID2, DataEdge dataEdge2)
	{
		// Passes no update manager.
		performOperation(session, template, nodeID, dataElementID1, dataEdge1, dataElementID2, dataEdge2, null);
	}



	/**
	 * Use this method to swap data mappings in a template.
	 * 
	 * This method does not check the feasibility of the operation. If a problem occurs, an
	 * (internal) runtime exception is thrown.
	 * 
	 * @param session information about a session
	 * @param template The changeable workflow
	 * @param nodeID The ID of the node
	 * @param dataElementID1 The ID of the first data element
	 * @param dataEdge1 The data edge of the first data element
	 * @param dataElementID2 The ID of the second data element
	 * @param dataEdge2 The data edge of the second data element
	 * @param updateManager Notifier informing sub-change operations about a higher level
	 *            discriminant change
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, int nodeID, int dataElementID1, DataEdge dataEdge1, int dataElementID2, DataEdge dataEdge2, UpdateManager updateManager)
	{
		// The cast is needed for overload resolution. Without it, this call would pick this same
		// method again and recurse without end, instead of reaching the shared protected
		// implementation.
		performOperation(session, (ChangePrimitives) template, nodeID, dataElementID1, dataEdge1, dataElementID2, dataEdge2, updateManager);
	}



	/**
	 * Use this method to swap data mappings in an instance.
	 * 
	 * This method does not check the feasibility of the operation. If a problem occurs, an
	 * (internal) runtime exception is thrown.
	 * 
	 * @param session information about a session
	 * @param instance The workflow
	 * @param nodeID The ID of the node
	 * @param dataElementID1 The ID of the first data element
	 * @param dataEdge1 The data edge of the first data element
	 * @param dataElementID2 The ID of the second data element
	 * @param dataEdge2 The data edge of the second data element
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID1, DataEdge dataEdge1, int dataElementID2, DataEdge dataEdge2)
	{
		// Passes no update manager.
		performOperation(session, instance, nodeID, dataElementID1, dataEdge1, dataElementID2, dataEdge2, null);
	}



	/**
	 * Use this method to swap data mappings in an instance.
	 * 
	 * This method does not check the feasibility of the operation. If a problem occurs, an
	 * (internal) runtime exception is thrown.
	 * 
	 * @param session information about a session
	 * @param instance The workflow
	 * @param nodeID The ID of the node
	 * @param dataElementID1 The ID of the first data element
	 * @param dataEdge1 The data edge of the first data element
	 * @param dataElementID2 The ID of the second data element
	 * @param dataEdge2 The data edge of the second data element
	 * @param updateManager Notifier informing sub-change operations about a higher level
	 *            discriminant change
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, int nodeID, int dataElementID1, DataEdge dataEdge1, int dataElementID2, DataEdge dataEdge2, UpdateManager updateManager)
	{
		// The cast is needed for the same reason as in the template overload: it routes the call
		// to the shared protected implementation instead of back to this method.
		performOperation(session, (ChangePrimitives) instance, nodeID, dataElementID1, dataEdge1, dataElementID2, dataEdge2, updateManager);
	}



	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int nodeID, int dataElementID1, DataEdge dataEdge1, int dataElementID2, DataEdge dataEdge2, UpdateManager updateManager)
	{
		Template template;
		// For an instance, connectors, the node and its parameters are read from the instance's
		// template, while the remaps and edge updates go to the instance itself.
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		}
		else {
			// Any graph that is not an instance is assumed to be a changeable template. Another
			// kind of graph fails here with a ClassCastException.
			template = (ChangeableTemplate) processGraph;
		}

		int connectorID1 = template.getConnector(nodeID, dataElementID1, dataEdge1.getType());
		int connectorID2 = template.getConnector(nodeID, dataElementID2, dataEdge2.getType());
		Node node = template.getNode(nodeID);
		String paramName1 = node.getParameterName(connectorID1);
		String paramName2 = node.getParameterName(connectorID2);

		//re-map data element
		processGraph.reMapDataElement(dataElementID1, nodeID, dataEdge1.getType(), paramName2);
		processGraph.reMapDataElement(dataElementID2, nodeID, dataEdge2.getType(), paramName1);

		// check if the node has an executable business process
		if (node.getExecutableBusinessProcess() != null) {
			// Data element 1 is now connected to parameter 2, so its edge takes its optional flag
			// from parameter 2. Data element 2 likewise takes its flag from parameter 1.
			ProcessModelParameter param2 = node.getExecutableBusinessProcess().getParameter(paramName2, dataEdge1.getType());
			updateDataEdgeOptionalAttribute(session, processGraph, nodeID, dataEdge1.getType(), updateManager, dataElementID1, param2);

			ProcessModelParameter param1 = node.getExecutableBusinessProcess().getParameter(paramName1, dataEdge2.getType());
			updateDataEdgeOptionalAttribute(session, processGraph, nodeID, dataEdge2.getType(), updateManager, dataElementID2, param1);
		}

	}



	/**
	 * Builds a throwaway edge that carries only the optional flag and has empty attributes. The
	 * update applies only the OPTIONAL property, so the existing edge keeps everything else.
	 */
	private static void updateDataEdgeOptionalAttribute(SessionToken session, ChangePrimitives graph, int nodeID, ActivityConstants.AccessType type, UpdateManager updateManager, int dataElementID, ProcessModelParameter parameter)
	{
		DataEdge dummyDataEdge;
		ProcessModelFactory pmf;

		try {
			// The checked lookup failure is rethrown unchecked, which matches the documented
			// runtime exception of the perform operations.
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		} catch (ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}

		if (parameter.isOptional()) {
			dummyDataEdge = pmf.createDataEdge(type, true, new HashMap<String, String>());
		}
		else {
			dummyDataEdge = pmf.createDataEdge(type, false, new HashMap<String, String>());
		}
		UpdateDataEdge.performOperation(session, graph, nodeID, dataElementID, type, dummyDataEdge, updateManager, ProcessConstants.DataEdgeProperty.OPTIONAL);
	}



	/**
	 * Fails only when the node is absent from the template. Callers rely on this before
	 * dereferencing the node.
	 */
	private static boolean enoughParameter(int nodeID, Template template, CheckReport checkReport)
	{
		if (template.getNode(nodeID) == null) {
			if (checkReport != null)
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, new URI[0], "NodeNotExistInTheGivenTemplate", BUNDLE, SwapDataElementParameterConnections.class, NonLocalisedString.nonLoc(nodeID));
			return false;
		}
		return true;
	}
}
