package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty;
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
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Change operation to connect a data element to a non-control node of a process template or instance (<i>insertDataEdge</i>).
 */
public class InsertDataEdge
{
	/***********************************************
	 * Attributes
	 ***********************************************/
	
	private static final String MY_INSTANCE_NAME	= "InsertDataEdge";
	
	
	/** Logger instance for this class */
	protected static final Logger	logger	= LoggerTools.getLogger(InsertDataEdge.class);
	
	/** The prefix for the checkIDs of this class (allows checking of connected elements) */
	private static final String		CHECK_ID	= "Insert Data Edge";
	
	/** The name of the resource bundle to use for the creation of the {@link CheckReport}s of this service */
	private static final String		BUNDLE		= "de.bellero.adept2.core.changeoperations.COBundle";
	
	
	
	/***********************************************
	 * Methods
	 ***********************************************/
	
	/**
	 * Checks if inserting a data edge between a data element and a certain node of a given process template is possible.
	 * <p>
	 * This method will try to find a <em>free</em> compliant input or output parameter in order to connect both elements.
	 * </p>
	 * 
	 * @param template the process template which should be changed
	 * @param node the node which should be connected (
	 *              {@link #isPossible(Template, Node, DataElement[], de.bellero.adept2.model.globals.ActivityConstants.AccessType, CheckReport)}
	 *              can be used to connect multiple elements to a certain node)
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 * @return <code>true</code> if the <em>insertDataEdge</em> operation can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(Template template, Node node, DataElement dataElement, AccessType type)
	{
		return isPossible(template, node, dataElement, type, null);
	}
	
	
	/**
	 * Checks if inserting a data edge between a data element and a certain node of a given process template is possible.
	 * <p>
	 * This method will try to find a <em>free</em> compliant input or output parameter in order to connect both elements.
	 * </p>
	 * 
	 * @param template the process template which should be changed
	 * @param node the node which should be connected (
	 *              {@link #isPossible(Template, Node, DataElement[], de.bellero.adept2.model.globals.ActivityConstants.AccessType, CheckReport)}
	 *              can be used to connect multiple elements to a certain node)
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 * @param checkReport if <code>null</code> has no effect, otherwise the method will store all errors and warnings in this
	 *        {@link CheckReport}
	 * @return <code>true</code> if the <em>insertDataEdge</em> operation can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(Template template, Node node, DataElement dataElement, AccessType type, CheckReport checkReport)
	{
		// Check, if all needed parameter were passed
		if (!enoughParameter(node, dataElement, type, template, checkReport))
			return false;
		
		// check if the node is allowed to be connected
		NodeType nodeType = template.getNodeType(node.getID());
		// Only these control node types are rejected here. All other node types, including start
		// and end nodes, go on to the later checks.
		if (nodeType == NodeType.NT_AND_SPLIT || nodeType == NodeType.NT_AND_JOIN || nodeType == NodeType.NT_XOR_JOIN
				|| nodeType == NodeType.NT_DFRD_XOR_SPLIT || nodeType == NodeType.NT_STARTLOOP)
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						"NodeCanNotHaveInOrOutgoingDataEdges", BUNDLE, InsertDataEdge.class, NonLocalisedString.nonLoc(nodeType));
			}
			return false;
		}
		
		// a data edge between a node and a data element can not be inserted, if a data edge of same type already exits
		LocalisedString[] args1 = new LocalisedString[] { node, dataElement, NonLocalisedString.nonLoc(type) };
		LocalisedString[] args2 = new LocalisedString[] { node };
		String message1;
		String message2;
		NodeType nodeType1;
		NodeType nodeType2;
		TemplateProperty property;
		
		// Both access type groups prepare the messages and node types used by the duplicate check
		// and the start/end checks below.
		switch (type)
		{
		case READ:
		case SYSTEM_READ:
			message1 = "TypeOfDataEdgeBetwDataElementAndNodeAlreadyExists";
			message2 = "StartNodeCanNotReadDataElements";
			nodeType1 = NodeType.NT_STARTFLOW;
			nodeType2 = NodeType.NT_ENDFLOW;
			property = TemplateProperty.OUTPUT_PARAMETER;
			break;
		case WRITE:
		case SYSTEM_WRITE:
			message1 = "TypeOfDataEdgeBetwNodeAndDataElementAlreadyExists";
			message2 = "EndNodeCanNotWriteDataElements";
			nodeType1 = NodeType.NT_ENDFLOW;
			nodeType2 = NodeType.NT_STARTFLOW;
			property = TemplateProperty.INPUT_PARAMETER;
			break;
		
		default:
			throw new AssertionError("An unknown access type was found!");
		}
		
		// consider if the data element was already connected
		int[] dataElementIDs = template.getDataElementsForNode(node.getID(), type);
		for (int dataElementID : dataElementIDs)
		{
			if (dataElementID == dataElement.getID())
			{
				if (checkReport != null)
				{
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getDataEdgeIdentifier(checkReport.getBase(), node,
							dataElement, type) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
							message1, BUNDLE, InsertDataEdge.class, args1);
				}
				return false;
			}
		}
		
		// start node can not read data elements, end node can not write data elements
		if (template.getNodeType(node.getID()) == nodeType1)
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						message2, BUNDLE, InsertDataEdge.class, args2);
			}
			return false;
		}
		
		// when connecting to the end or start node, the process parameters of the template must be updatable
		else if (template.getNodeType(node.getID()) == nodeType2)
		{
			// For READ this runs at the end node and checks OUTPUT_PARAMETER; for WRITE it runs at
			// the start node and checks INPUT_PARAMETER. This matches the process parameter that
			// performOperation later adds.
			if (!UpdateTemplate.isPossible(template.getID(), checkReport, property))
				return false;
		}
		
		switch (type)
		{
		case READ:
		case WRITE:
			if (node.getExecutableBusinessProcess() != null)
			{
				Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(template, node, dataElement, type);
				// On a node with an executable business process, READ/WRITE needs exactly one free
				// compliant parameter: none fails, and so do two or more, since the target would
				// be ambiguous. A node without one accepts the edge without any parameter.
				if (freeParams.size() == 1)
				{
					return true;
				}
				else
				{
					if (checkReport != null)
					{
						String message = null;
						if (freeParams.size() == 0)
						{
							message = "EBPNotHaveInputAndOutputParameters";
						}
						else
						{
							message = "EBPHasMoreThanASingleFreeInputOutputParameters";
						}
						ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
						URI[] affectedElements = new URI[] {
								ProcessElementIdentifierTools.getEBPIdentifier(checkReport.getBase(), node, ebp) };
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
								affectedElements, message, BUNDLE, InsertDataEdge.class);
					}
					return false;
				}
			}
			else
				return true;
			
		case SYSTEM_READ:
		case SYSTEM_WRITE:
			Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(template, node, dataElement, type);
			// System access types only need at least one free compliant system parameter. When
			// several exist, the insertion takes whichever the set yields first.
			if (freeParams.size() > 0)
				return true;
			else
			{
				if (checkReport != null)
				{
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
							"CompatibleSystemParameterNotExistsOrAlreadyExists", BUNDLE, InsertDataEdge.class);
				}
				return false;
			}
		
		default:
			throw new AssertionError("An unknown access type was found!");
		}
	}
	
	
	/**
	 * Checks if inserting multiple data edges between different data elements and a certain node of a given process template is
	 * possible.
	 * 
	 * @param template the process template which should be changed
	 * @param node the node which should be connected
	 * @param dataElements the data elements which should be connected
	 * @param type the access type
	 * @return <code>true</code> if the <em>insertDataEdge</em> operations can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(Template template, Node node, DataElement[] dataElements, AccessType type)
	{
		return isPossible(template, node, dataElements, type, null);
	}
	
	
	/**
	 * Checks if inserting multiple data edges between different data elements and a certain node of a given process template is
	 * possible.
	 * 
	 * @param template the process template which should be changed
	 * @param node the node which should be connected
	 * @param dataElements the data element which should be connected
	 * @param type the access type
	 * @param checkReport if <code>null</code> has no effect, otherwise the method will store all errors and warnings in this
	 *        {@link CheckReport}
	 * @return <code>true</code> if the <em>insertDataEdge</em> operations can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(Template template, Node node, DataElement[] dataElements, AccessType type, CheckReport checkReport)
	{
		// Each element is checked on its own first, and the loop stops at the first failure. A
		// report therefore holds only the entries of the first element that fails.
		for (DataElement dataElement : dataElements)
		{
			if (!isPossible(template, node, dataElement, type, checkReport))
				return false;
		}
		if (node.getExecutableBusinessProcess() != null)
		{
			// avoid logical errors when inserting data elements
			int[] unconnectedCons = template.getUnconnectedConnectors(node.getID(), type);
			// Every unconnected connector of the given access type must be filled by this batch.
			// The count of free connectors must equal the count of data elements exactly. Example:
			// 3 free connectors and 2 data elements are rejected, as are 2 connectors and 3
			// elements. An empty array passes only when the node has no unconnected connector of
			// that type.
			if (unconnectedCons.length != dataElements.length)
			{
				if (checkReport != null)
				{
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, "ChangeOperationAction", CheckReport.ResultType.FAILURE,
							new URI[0], "NoValidElementsSelected", BUNDLE, InsertDataEdge.class);
				}
				return false;
			}
			
			// For READ/WRITE the single-element check already forced exactly one free compliant
			// parameter per element. Each element takes a candidate not yet taken by an earlier
			// element; when none is left, the data elements compete for the same connectors.
			Set<ProcessModelParameter> usedParams = new HashSet<>();
			for (DataElement dataElement : dataElements)
			{
				Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(template, node, dataElement, type);
				// Parameters taken by earlier elements will already be connected when this element
				// is inserted, so they are skipped as insertion would skip them.
				freeParams.removeAll(usedParams);
				ProcessModelParameter param = freeParams.isEmpty() ? null : freeParams.iterator().next();
				if (param == null)
				{
					if (checkReport != null)
					{
						LocalisedCheckReport.addLocalisedReportEntry(checkReport, "ChangeOperationAction",
								CheckReport.ResultType.FAILURE, new URI[0], "NotEnoughCompliantUnconnectedParameters", BUNDLE,
								InsertDataEdge.class);
					}
					return false;
				}
				else
					usedParams.add(param);
			}
		}
		return true;
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Checks if inserting a data edge between a data element and a certain process parameter of a given node of a given process
	 * template is possible.
	 * 
	 * @param template the process template which should be changed
	 * @param node the node which should be connected (
	 *              {@link #isPossible(Template, Node, DataElement[], de.bellero.adept2.model.globals.ActivityConstants.AccessType, CheckReport)}
	 *              can be used to connect multiple elements to a certain node)
	 * @param dataElement the data element which should be connected
	 * @param paramName the name of the process parameter which should be connected
	 * @param type the access type
	 * @return <code>true</code> if the <em>insertDataEdge</em> operation can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(Template template, Node node, DataElement dataElement, String paramName, AccessType type)
	{
		return isPossible(template, node, dataElement, paramName, type, null);
	}
	
	
	/**
	 * Checks if inserting a data edge between a data element and a certain process parameter of a given node of a given process
	 * template is possible.
	 * 
	 * @param template the process template which should be changed
	 * @param node the node which should be connected (
	 *              {@link #isPossible(Template, Node, DataElement[], de.bellero.adept2.model.globals.ActivityConstants.AccessType, CheckReport)}
	 *              can be used to connect multiple elements to a certain node)
	 * @param dataElement the data element which should be connected
	 * @param paramName the name of the process parameter which should be connected
	 * @param type the access type
	 * @param checkReport if <code>null</code> has no effect, otherwise the method will store all errors and warnings in this
	 *        {@link CheckReport}
	 * @return <code>true</code> if the <em>insertDataEdge</em> operation can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(Template template, Node node, DataElement dataElement, String paramName, AccessType type,
			CheckReport checkReport)
	{
		ProcessModelParameter param = null;
		
		// is the process parameter known?
		switch (type)
		{
		case READ:
		case WRITE:
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			if (null == ebp)
			{
				if (checkReport != null)
				{
					// READ and WRITE parameters belong to the executable business process, so a
					// node without one cannot have the named parameter.
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
							"ParameterDoesNotExist", BUNDLE, InsertDataEdge.class, NonLocalisedString.nonLoc(paramName));
				}
				return false;
			}
			param = ebp.getParameter(paramName, type);
			if (null == param)
			{
				if (checkReport != null)
				{
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
							"EBPNotHaveParameter", BUNDLE, InsertDataEdge.class, NonLocalisedString.nonLoc(paramName));
				}
				return false;
			}
			break;
		
		case SYSTEM_READ:
		case SYSTEM_WRITE:
			// System parameters belong to the node itself, not to an executable business process.
			param = node.getSystemParameter(paramName, type);
			if (null == param)
			{
				if (checkReport != null)
				{
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
							"NodeNotContainSystemParameter", BUNDLE, InsertDataEdge.class, NonLocalisedString.nonLoc(paramName));
				}
				return false;
			}
			break;
		
		default:
			String msg = String.format("An unexpected access type '%s' occurred!", type);
			logger.warning(msg);
		}
		
		// check if parameter is not connected
		int connectorID = node.getConnector(paramName, type);
		int[] freeCons = template.getUnconnectedConnectors(node.getID(), type);
		boolean unconnected = false;
		for (int tempFreeCon : freeCons)
		{
			if (connectorID == tempFreeCon)
			{
				unconnected = true;
				break;
			}
		}
		if (!unconnected)
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						"ParameterIsAlreadyConnected", BUNDLE, InsertDataEdge.class, NonLocalisedString.nonLoc(paramName));
			}
			return false;
		}
		
		// are parameter and data element compliant
		if (!checkMappingCompliance(dataElement, param))
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node),
						ProcessElementIdentifierTools.getDataElementIdentifier(checkReport.getBase(), dataElement) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport,
						CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, "ParameterNotCompatibleWithDataElement", BUNDLE,
						InsertDataEdge.class, dataElement, param);
			}
			return false;
		}
		
		// The named-parameter checks above come first, then all the general rules still apply:
		// duplicate edge, control node type, start/end node and the free parameter count. So for
		// READ/WRITE on a node with an executable business process, the call also fails when more
		// than one free compliant parameter exists, even if the named one is free and compliant.
		return isPossible(template, node, dataElement, type, checkReport);
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Checks if inserting a data edge between a data element and a certain node of a given process instance is possible.
	 * <p>
	 * This method will try to find a <em>free</em> compliant input or output parameter in order to connect both elements.
	 * </p>
	 * 
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected (
	 *              {@link #isPossible(ChangeableInstance, Node, DataElement[], de.bellero.adept2.model.globals.ActivityConstants.AccessType, CheckReport)}
	 *              can be used to connect multiple elements to a certain node)
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 * @return <code>true</code> if the <em>insertDataEdge</em> operation can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement, AccessType type)
	{
		return isPossible(instance, node, dataElement, type, null);
	}
	
	
	/**
	 * Checks if inserting a data edge between a data element and a certain node of a given process instance is possible.
	 * <p>
	 * This method will try to find a <em>free</em> compliant input or output parameter in order to connect both elements.
	 * </p>
	 * 
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected (
	 *              {@link #isPossible(ChangeableInstance, Node, DataElement[], de.bellero.adept2.model.globals.ActivityConstants.AccessType, CheckReport)}
	 *              can be used to connect multiple elements to a certain node)
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 * @param checkReport if <code>null</code> has no effect, otherwise the method will store all errors and warnings in this
	 *        {@link CheckReport}
	 * @return <code>true</code> if the <em>insertDataEdge</em> operation can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement, AccessType type,
			CheckReport checkReport)
	{
		// Check, if all needed parameter were passed
		if (!enoughParameter(node, dataElement, type, instance.getTemplate(), checkReport))
			return false;
		
		// Instance-specific rules come first: node state, then whether start/end parameters may
		// change. The template rules are applied last to the instance's template.
		if (!stateBasedConditions(instance, node, checkReport))
			return false;
		
		if (!checkProcessParameter(instance, node, checkReport))
			return false;
		
		return isPossible(instance.getTemplate(), node, dataElement, type, checkReport);
	}
	
	
	/**
	 * Checks if inserting multiple data edges between different data elements and a certain node of a given process instance is
	 * possible.
	 * 
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected
	 * @param dataElements the data elements which should be connected
	 * @param type the access type
	 * @return <code>true</code> if the <em>insertDataEdge</em> operations can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement[] dataElements, AccessType type)
	{
		return isPossible(instance, node, dataElements, type, null);
	}
	
	
	/**
	 * Checks if inserting multiple data edges between different data elements and a certain node of a given process instance is
	 * possible.
	 * 
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected
	 * @param dataElements the data elements which should be connected
	 * @param type the access type
	 * @param checkReport if <code>null</code> has no effect, otherwise the method will store all errors and warnings in this
	 *        {@link CheckReport}
	 * @return <code>true</code> if the <em>insertDataEdge</em> operations can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement[] dataElements, AccessType type,
			CheckReport checkReport)
	{
		for (DataElement dataElement : dataElements)
		{
			// Argument and membership checks run per element before the node-wide instance checks.
			// The template variant repeats them while checking each element.
			if (!enoughParameter(node, dataElement, type, instance.getTemplate(), checkReport))
				return false;
		}
		
		if (!stateBasedConditions(instance, node, checkReport))
			return false;
		
		if (!checkProcessParameter(instance, node, checkReport))
			return false;
		
		return isPossible(instance.getTemplate(), node, dataElements, type, checkReport);
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Checks if inserting a data edge between a data element and a certain process parameter of a given node of a given process
	 * instance is possible.
	 * 
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected (
	 *              {@link #isPossible(ChangeableInstance, Node, DataElement[], de.bellero.adept2.model.globals.ActivityConstants.AccessType, CheckReport)}
	 *              can be used to connect multiple elements to a certain node)
	 * @param dataElement the data element which should be connected
	 * @param paramName the name of the process parameter which should be connected
	 * @param type the access type
	 * @return <code>true</code> if the <em>insertDataEdge</em> operation can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement, String paramName, AccessType type)
	{
		return isPossible(instance, node, dataElement, paramName, type, null);
	}
	
	
	/**
	 * Checks if inserting a data edge between a data element and a certain process parameter of a given node of a given process
	 * instance is possible.
	 * 
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected (
	 *              {@link #isPossible(ChangeableInstance, Node, DataElement[], de.bellero.adept2.model.globals.ActivityConstants.AccessType, CheckReport)}
	 *              can be used to connect multiple elements to a certain node)
	 * @param dataElement the data element which should be connected
	 * @param paramName the name of the process parameter which should be connected
	 * @param type the access type
	 * @param checkReport if <code>null</code> has no effect, otherwise the method will store all errors and warnings in this
	 *        {@link CheckReport}
	 * @return <code>true</code> if the <em>insertDataEdge</em> operation can be performed, <code>false</code> otherwise
	 */
	public static boolean isPossible(ChangeableInstance instance, Node node, DataElement dataElement, String paramName, AccessType type,
			CheckReport checkReport)
	{
		// The null and membership checks happen in the delegated template method, after the state
		// and process parameter checks.
		if (!stateBasedConditions(instance, node, checkReport))
			return false;
		
		if (!checkProcessParameter(instance, node, checkReport))
			return false;
		
		return isPossible(instance.getTemplate(), node, dataElement, paramName, type, checkReport);
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Inserts a data edge between a data element and a certain process parameter of a given node of a given process template.
	 * This method can be used to add process parameters to a given process template and connect them simultaneously.
	 * 
	 * @param session the security session token
	 * @param template the process template which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param parameter the process parameter which should be connected
	 * @param type the access type
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
			ProcessModelParameter parameter, AccessType type)
	{
		performOperation(session, template, node, dataElement, parameter, type, null);
	}
	
	
	/**
	 * Inserts a data edge between a data element and a certain process parameter of a given node of a given process template.
	 * This method can be used to add process parameters to a given process template and connect them simultaneously.
	 * 
	 * @param session the security session token
	 * @param template the process template which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param parameter the process parameter which should be connected
	 * @param type the access type
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
			ProcessModelParameter parameter, AccessType type, UpdateManager updateManager)
	{
		// The cast to ChangePrimitives is needed. Without it, overload resolution would pick this
		// same ChangeableTemplate method again and recurse endlessly instead of reaching the
		// shared graph implementation.
		performOperation(session, (ChangePrimitives) template, node, dataElement, parameter, type, updateManager);
	}
	
	
	/**
	 * Inserts a data edge between a data element and a certain node of a given process template.
	 * This method can be used to add process parameters to a given process template and connect them simultaneously.
	 * 
	 * @param session the security session token
	 * @param template the process template which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
			AccessType type)
	{
		performOperation(session, template, node, dataElement, type, null);
	}
	
	
	/**
	 * Inserts a data edge between a data element and a certain node of a given process template.
	 * This method can be used to add process parameters to a given process template and connect them simultaneously.
	 * 
	 * @param session the security session token
	 * @param template the process template which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
			AccessType type, UpdateManager updateManager)
	{
		performOperation(session, (ChangePrimitives) template, node, dataElement, type, updateManager);
	}
	
	
	/**
	 * Inserts a data edge between a data element and a certain process parameter of a given node of a given process template.
	 * This method can be used to add process parameters to a given process template and connect them simultaneously.
	 * 
	 * @param session the security session token
	 * @param template the process template which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param param the process parameter which should be connected
	 * @param connectorID the connector ID where the parameter is connected to
	 * @param type the access type
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	protected static void performOperation(SessionToken session, ChangeableTemplate template, Node node, DataElement dataElement,
			ProcessModelParameter param, int connectorID, AccessType type, UpdateManager updateManager)
	{
		// As above, the ChangePrimitives cast sends the call to the shared implementation rather
		// than back into this overload.
		performOperation(session, (ChangePrimitives) template, node, dataElement, param, connectorID, type, updateManager);
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Inserts a data edge between a data element and a certain process parameter of a given node of a given process instance.
	 * This method can be used to add process parameters to a given process instance and connect them simultaneously.
	 * 
	 * @param session the security session token
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param parameter the process parameter which should be connected
	 * @param type the access type
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement,
			ProcessModelParameter parameter, AccessType type)
	{
		performOperation(session, instance, node, dataElement, parameter, type, null);
	}
	
	
	/**
	 * Inserts a data edge between a data element and a certain process parameter of a given node of a given process instance.
	 * This method can be used to add process parameters to a given process instance and connect them simultaneously.
	 * 
	 * @param session the security session token
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param parameter the process parameter which should be connected
	 * @param type the access type
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement,
			ProcessModelParameter parameter, AccessType type, UpdateManager updateManager)
	{
		// The ChangePrimitives cast sends the call to the shared implementation; without it this
		// instance overload would call itself.
		performOperation(session, (ChangePrimitives) instance, node, dataElement, parameter, type, updateManager);
	}
	
	
	/**
	 * Inserts a data edge between a data element and a certain node of a given process instance.
	 * This method can be used to add process parameters to a given process instance and connect them simultaneously.
	 * 
	 * @param session the security session token
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement,
			AccessType type)
	{
		performOperation(session, instance, node, dataElement, type, null);
	}
	
	
	/**
	 * Inserts a data edge between a data element and a certain node of a given process instance.
	 * This method can be used to add process parameters to a given process instance and connect them simultaneously.
	 * 
	 * @param session the security session token
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement,
			AccessType type, UpdateManager updateManager)
	{
		performOperation(session, (ChangePrimitives) instance, node, dataElement, type, updateManager);
	}
	
	
	/**
	 * Inserts a data edge between a data element and a certain process parameter of a given node of a given process instance.
	 * This method can be used to add process parameters to a given process instance and connect them simultaneously.
	 * 
	 * @param session the security session token
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param param the process parameter which should be connected
	 * @param connectorID the connector ID where the parameter is connected to
	 * @param type the access type
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	protected static void performOperation(SessionToken session, ChangeableInstance instance, Node node, DataElement dataElement,
			ProcessModelParameter param, int connectorID, AccessType type, UpdateManager updateManager)
	{
		performOperation(session, (ChangePrimitives) instance, node, dataElement, param, connectorID, type, updateManager);
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Inserts a data edge between a data element and a certain node of a given process graph.
	 * This method can be used to add process parameters to a given process template/instance and connect them
	 * simultaneously.
	 * <p>
	 * This method will try to find a <em>free</em> compliant input or output parameter in order to connect both elements.
	 * </p>
	 * 
	 * @param session the security session token
	 * @param processGraph the process graph which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node, DataElement dataElement,
			AccessType type, UpdateManager updateManager)
	{
		Template template;
		
		// get current 'version' of the template
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
		}
		else
			template = (ChangeableTemplate) processGraph;
		
		logger.info("calling ChangePrimitive addDataEdge");
		DataEdge dataEdge = ChangeOperationTools.createSimpleDataEdgeObject(session, type);
		switch (type)
		{
		case READ:
		case WRITE:
			// without an executable business process the data edge is not bound to a parameter
			if (node.getExecutableBusinessProcess() == null)
			{
				// insert data edge into template graph
				processGraph.addDataEdge(node.getID(), dataElement.getID(), dataEdge);
				if (updateManager != null)
					callUpdateManager(node, dataElement, type, updateManager);
				
				/*
				 * if the connected node is the process start node, add 'mandatory process input' to the process
				 * if the connected node is the process end node, add 'process output' to the process
				 */
				if (template.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_STARTFLOW))
				{
					addProcessInputParameter(session, processGraph, dataElement, updateManager);
				}
				else if (template.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_ENDFLOW))
				{
					addProcessOutputParameter(session, processGraph, dataElement, updateManager);
				}
				break;
			}
			else
			{
				Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(template, node, dataElement, type);
				// This relies on isPossible having accepted the operation. With assertions
				// disabled, an empty set throws NoSuchElementException at next().
				assert freeParams.size() != 0;
				// For READ/WRITE isPossible allowed exactly one free compliant parameter, so this
				// pick is unambiguous.
				ProcessModelParameter param = freeParams.iterator().next();
				performOperation(session, processGraph, node, dataElement, param, type, updateManager);
				break;
			}
		
		case SYSTEM_READ:
		case SYSTEM_WRITE:
			Set<ProcessModelParameter> freeParams = getFreeCompliantParameters(template, node, dataElement, type);
			assert freeParams.size() != 0;
			// For system access types several free parameters may exist, and the one chosen
			// follows the HashSet's iteration order.
			ProcessModelParameter param = freeParams.iterator().next();
			performOperation(session, processGraph, node, dataElement, param, type, updateManager);
			break;
		
		default:
			String msg = String.format("An unexpected access type '%s' occurred!", type);
			logger.warning(msg);
		}
	}
	
	
	/**
	 * Inserts a data edge between a data element and a certain process parameter of a given node of a given process graph.
	 * This method can be used to add process parameters to a given process template/instance and connect them
	 * simultaneously.
	 * 
	 * @param session the security session token
	 * @param processGraph the process graph which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param parameter the process parameter which should be connected
	 * @param type the access type
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node, DataElement dataElement,
			ProcessModelParameter parameter, AccessType type, UpdateManager updateManager)
	{
		// The connector is looked up by the parameter's name and access type on the node.
		int connectorID = node.getConnector(parameter.getName(), type);
		performOperation(session, processGraph, node, dataElement, parameter, connectorID, type, updateManager);
	}
	
	
	/**
	 * Inserts a data edge between a data element and a certain process parameter of a given node of a given process graph.
	 * This method can be used to add process parameters to a given process template/instance and connect them
	 * simultaneously.
	 * 
	 * @param session the security session token
	 * @param processGraph the process graph which should be changed
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param param the process parameter which should be connected
	 * @param connectorID the connector ID where the parameter is connected to
	 * @param type the access type
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, Node node, DataElement dataElement,
			ProcessModelParameter param, int connectorID, AccessType type, UpdateManager updateManager)
	{
		Template template;
		
		// get current 'version' of the template
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
		}
		else
			template = (ChangeableTemplate) processGraph;
		
		DataEdge dataEdge = ChangeOperationTools.createSimpleDataEdgeObject(session, type);
		
		// delete connector from list of disabled connectors in template graph
		int[] disabledConnectors = template.getDisabledConnectors(node.getID(), type);
		// A connector listed as disabled is removed from that list before the edge is attached to
		// it. Only the first match is removed. A connector that is not disabled is left untouched.
		for (int disabledConnectorID : disabledConnectors)
		{
			if (disabledConnectorID == connectorID)
			{
				processGraph.removeDisabledConnector(node.getID(), connectorID);
				break;
			}
		}
		
		// insert data edge into template graph
		logger.info("calling ChangePrimitive addDataEdge");
		processGraph.addDataEdge(node.getID(), connectorID, dataElement.getID(), dataEdge);
		
		// A data element without an identifier adopts the identifier of the parameter it is now
		// bound to. This happens only after the edge exists, and only while the identifier is
		// still not set. Later edges to the same element therefore keep the first adopted
		// identifier.
		if (dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET))
		{
			// updating mapped identifier of data element with value of process parameter
			UUID paramIdentifierID = param.getIdentifierID();
			
			ProcessModelFactory pmf;
			try
			{
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
			}
			catch (ServiceNotKnownException snke)
			{
				throw new RTServiceNotKnownException(snke);
			}
			// This copy keeps every attribute of the data element except the identifier, which is
			// replaced by the parameter's. Only the IDENTIFIER property is then applied through
			// UpdateDataElement.
			DataElement tempDataElement = pmf.createDataElement(dataElement.getID(), dataElement.getName(), dataElement.getDataType(),
					dataElement.getDescription(), dataElement.getUDTName(), dataElement.getIconID(), paramIdentifierID,
					dataElement.isPublic(), dataElement.isVirtual(), dataElement.getSupportedPlugins(), dataElement.getPluginDatas(),
					dataElement.getUserAttributes());
			
			UpdateDataElement.performOperation(session, processGraph, tempDataElement, updateManager, DataElementProperty.IDENTIFIER);
		}
		
		// The optional flag is set on the edge just inserted, which is addressed by node ID, data
		// element ID and access type. This must therefore run after addDataEdge.
		updateDataEdgeOptionalAttribute(session, processGraph, node.getID(), type, updateManager, dataElement.getID(), param);
		
		if (updateManager != null)
			callUpdateManager(node, dataElement, type, updateManager);
		
		if (type.equals(AccessType.READ) || type.equals(AccessType.WRITE))
		{
			/*
			 * if the connected node is the process start node, add 'mandatory process input' to the process
			 * if the connected node is the process end node, add 'process output' to the process
			 */
			if (template.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_STARTFLOW))
			{
				// The dataElement passed here is the caller's object, not the copy carrying the
				// adopted identifier. An identifier that was not set therefore maps to the
				// universal identifier in addProcessInputParameter.
				addProcessInputParameter(session, processGraph, dataElement, updateManager);
			}
			else if (template.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_ENDFLOW))
			{
				addProcessOutputParameter(session, processGraph, dataElement, updateManager);
			}
		}
	}
	
	
	/**
	 * Sends update events via the {@link UpdateManager} object.
	 * 
	 * @param node the node which was connected
	 * @param dataElement the data element which was connected
	 * @param type the access type
	 * @param updateManager the {@link UpdateManager} object which is used to send the update events
	 */
	private static void callUpdateManager(Node node, DataElement dataElement, AccessType type, UpdateManager updateManager)
	{
		// switch for access type
		switch (type)
		{
		case READ:
			// Read edges change the node's input data and the element's readers; write edges
			// change the node's output data and the element's writers. System accesses use the
			// separate system reader/writer lists.
			updateManager.firePropertyChange(node, NodeProperties.NODE_IN_DATA);
			updateManager.firePropertyChange(dataElement, DataElementProperties.DE_READERS);
			break;
		case SYSTEM_READ:
			updateManager.firePropertyChange(node, NodeProperties.NODE_IN_DATA);
			updateManager.firePropertyChange(dataElement, DataElementProperties.DE_SYSTEM_READERS);
			break;
		case WRITE:
			updateManager.firePropertyChange(node, NodeProperties.NODE_OUT_DATA);
			updateManager.firePropertyChange(dataElement, DataElementProperties.DE_WRITERS);
			break;
		case SYSTEM_WRITE:
			updateManager.firePropertyChange(node, NodeProperties.NODE_OUT_DATA);
			updateManager.firePropertyChange(dataElement, DataElementProperties.DE_SYSTEM_WRITERS);
			break;
		default:
			// AccessType has exactly the four cases above, so this is unreachable while the enum
			// stays unchanged.
			throw new AssertionError("An unknown access type was found!");
		}
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Returns all unconnected parameters of a given node which are compatible with the data element.
	 * 
	 * @param template the process template
	 * @param node the node
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 * @return the compliant parameters which are not connected yet
	 */
	private static Set<ProcessModelParameter> getFreeCompliantParameters(Template template, Node node, DataElement dataElement,
			AccessType type)
	{
		Set<ProcessModelParameter> freeParams = new HashSet<>();
		// Only unconnected connectors of this access type are considered. Each is mapped back to
		// its parameter and kept if it is compliant.
		int[] unconIDs = template.getUnconnectedConnectors(node.getID(), type);
		for (int unconID : unconIDs)
		{
			ProcessModelParameter param = ProcessModelTools.getProcessModelParameter(unconID, node, type);
			if (checkMappingCompliance(dataElement, param))
				freeParams.add(param);
		}
		return freeParams;
	}
	
	
	/**
	 * Checks if a given data element and process parameter are compatible to each other.
	 * 
	 * @param dataElement the data element
	 * @param param the process parameter
	 * @return <code>true</code> if the process parameter and data element are compatible to each other, <code>false</code>
	 *         otherwise
	 */
	private static boolean checkMappingCompliance(DataElement dataElement, ProcessModelParameter param)
	{
		// check if basic attributes are compatible to each other
		if (param.getDataType() == dataElement.getDataType() && param.isVirtual() == dataElement.isVirtual()
				&& (param.getIdentifierID().equals(dataElement.getIdentifierID())
						|| dataElement.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
						|| dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)))
		{
			// check if UDT information matches
			if (param.getDataType() == AdeptDataType.USERDEFINED && !param.getUDTName().equals(dataElement.getUDTName()))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return false;
		}
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Updates the optional attribute of a data edge of a given process graph according to the given process parameter.
	 * 
	 * @param session the security session token
	 * @param processGraph the processGraph which should be changed
	 * @param nodeID the ID of the {@link Node}
	 * @param type the Access type
	 * @param updateManager the update manager
	 * @param dataElementID the ID of the {@link DataElement}
	 * @param parameter the process parameter
	 */
	private static void updateDataEdgeOptionalAttribute(SessionToken session, ChangePrimitives processGraph, int nodeID, AccessType type,
			UpdateManager updateManager, int dataElementID, ProcessModelParameter parameter)
	{
		ProcessModelFactory pmf;
		try
		{
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		}
		catch (ServiceNotKnownException snke)
		{
			throw new RTServiceNotKnownException(snke);
		}
		DataEdge dummyDataEdge;
		// The edge's optional flag mirrors the parameter's. This edge object only carries the
		// value, because UpdateDataEdge applies just the OPTIONAL property.
		if (parameter.isOptional())
		{
			dummyDataEdge = pmf.createDataEdge(type, true, new HashMap<>());
		}
		else
		{
			dummyDataEdge = pmf.createDataEdge(type, false, new HashMap<>());
		}
		
		UpdateDataEdge.performOperation(session, processGraph, nodeID, dataElementID, type, dummyDataEdge, updateManager,
				DataEdgeProperty.OPTIONAL);
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Checks if the given information is sufficient
	 * 
	 * @param node the node which should be connected
	 * @param dataElement the data element which should be connected
	 * @param type the access type
	 * @param template the process template which has to contain the node and the data element
	 * @param checkReport if <code>null</code> has no effect, otherwise errors are stored in this {@link CheckReport}
	 * @return <code>true</code> when the information is sufficient, <code>false</code> otherwise
	 */
	private static boolean enoughParameter(Node node, DataElement dataElement, AccessType type, Template template, CheckReport checkReport)
	{
		// Check, if all needed parameter were passed
		if ((null == node) || (null == dataElement) || (null == type))
		{
			if (checkReport != null)
			{
				// The report base is used as the affected element because the node or the data
				// element may be null here.
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[] { checkReport.getBase() }, "SingleNodeAndDataElementAreNeeded", BUNDLE, InsertDataEdge.class);
			}
			return false;
		}
		
		// Check, if the node and the data element is inside the process graph
		else if ((null == template.getNode(node.getID()) || (null == template.getDataElement(dataElement.getID()))))
		{
			if (checkReport != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[] { checkReport.getBase() }, "TemplateNotContainsDataElementAndNode", BUNDLE, InsertDataEdge.class,
						dataElement, node);
			}
			return false;
		}
		else
			return true;
	}
	
	
	// ********************************************************************************************************************
	
	/**
	 * Adds the given {@link DataElement} <code>de</code> as new 'mandatory' process input parameter in case the data edge is
	 * connected to the start node.
	 * 
	 * @param session the security session token
	 * @param processGraph the process graph
	 * @param de the {@link DataElement} which shall be added as a new process input parameter
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	private static void addProcessInputParameter(SessionToken session, ChangePrimitives processGraph, DataElement de,
			UpdateManager updateManager)
	{
		Template template;
		String processInfo;
		boolean isInstance;
		
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
			processInfo = String.format("Instance '%s (ID = %s)'", ((ChangeableInstance) processGraph).getName(),
					((ChangeableInstance) processGraph).getID());
			isInstance = true;
		}
		else
		{
			template = (ChangeableTemplate) processGraph;
			processInfo = String.format("Template '%s (ID = %s)'", template.getName(), template.getID());
			isInstance = false;
		}
		String infoMessage = String.format(
				"Adding the new process input parameter '%s' of type '%s' to the '%s' and assign the identifier with ID = %s to it!",
				de.getName(), de.getDataType(), processInfo, de.getIdentifierID());
		logger.info(infoMessage);
		
		ProcessModelParameter newProcessInputParameter;
		
		Set<ProcessModelParameter> processInputParameters = template.getParameters(ActivityConstants.AccessType.READ);
		// A copy of the existing input parameters plus the new one is written back as a whole set,
		// so existing parameters are kept.
		Set<ProcessModelParameter> newProcessInputParameters = new HashSet<>(processInputParameters);
		
		// A data element without an identifier yields a process parameter with the universal
		// identifier. Input parameters are created with true as the last argument; output
		// parameters are created with false.
		newProcessInputParameter = ChangeOperationTools.createSimpleProcessParameterObject(session, de.getName(), de.getDataType(),
				de.getUDTName(), de.isVirtual(),
				de.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET) ? ProcessConstants.UNIVERSAL_IDENTIFIER_ID
						: de.getIdentifierID(),
				true);
		
		newProcessInputParameters.add(newProcessInputParameter);
		
		if (isInstance)
		{
			// Only the INPUT_PARAMETER property is applied, so the remaining arguments stay null.
			UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, newProcessInputParameters, null,
					updateManager, InstanceProperty.INPUT_PARAMETER);
		}
		else
		{
			// For templates, template is processGraph itself, so the cast reaches the graph being
			// changed.
			UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, newProcessInputParameters, null,
					updateManager, TemplateProperty.INPUT_PARAMETER);
		}
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Adds the given {@link DataElement} <code>de</code> as new process output parameter in case the data edge is connected
	 * to the end node.
	 * 
	 * @param session the security session token
	 * @param processGraph the process graph
	 * @param de the {@link DataElement} which shall be added as a new process output parameter
	 * @param updateManager an instance of an UpdateManager object, can be <code>null</code>
	 */
	private static void addProcessOutputParameter(SessionToken session, ChangePrimitives processGraph, DataElement de,
			UpdateManager updateManager)
	{
		Template template;
		String processInfo;
		boolean isInstance;
		
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
			processInfo = String.format("Instance '%s (ID = %s)'", ((ChangeableInstance) processGraph).getName(),
					((ChangeableInstance) processGraph).getID());
			isInstance = true;
		}
		else
		{
			template = (ChangeableTemplate) processGraph;
			processInfo = String.format("Template '%s (ID = %s)'", template.getName(), template.getID());
			isInstance = false;
		}
		String infoMessage = String
				.format("Adding the new process output parameter '%s' of type '%s' to the %s and assign the identifier with ID = %s to it!",
						de.getName(), de.getDataType(), processInfo, de.getIdentifierID().toString());
		logger.info(infoMessage);
		
		ProcessModelParameter newProcessOutputParameter;
		
		Set<ProcessModelParameter> processOutputParameters = template.getParameters(ActivityConstants.AccessType.WRITE);
		// As with inputs, the full set of existing output parameters plus the new one replaces the
		// old set.
		Set<ProcessModelParameter> newProcessOutputParameters = new HashSet<>(processOutputParameters);
		
		newProcessOutputParameter = ChangeOperationTools.createSimpleProcessParameterObject(session, de.getName(), de.getDataType(),
				de.getUDTName(), de.isVirtual(),
				de.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET) ? ProcessConstants.UNIVERSAL_IDENTIFIER_ID
						: de.getIdentifierID(),
				false);
		
		newProcessOutputParameters.add(newProcessOutputParameter);
		
		if (isInstance)
		{
			// Only the OUTPUT_PARAMETER property is applied; the other arguments stay null.
			UpdateInstance.performOperation((ChangeableInstance) processGraph, null, null, null, newProcessOutputParameters,
					updateManager, InstanceProperty.OUTPUT_PARAMETER);
		}
		else
		{
			UpdateTemplate.performOperation((ChangeableTemplate) template, null, null, null, null, newProcessOutputParameters,
					updateManager, TemplateProperty.OUTPUT_PARAMETER);
		}
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Checks if the given node has allowed values for the state-based conditions.
	 * 
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected
	 * @param checkReport if <code>null</code> has no effect, otherwise errors are stored in this {@link CheckReport}
	 * @return <code>true</code> if the state of the node is allowed, <code>false</code> otherwise
	 */
	private static boolean stateBasedConditions(ChangeableInstance instance, Node node, CheckReport checkReport)
	{
		// Only nodes that are activated, activated-suppressed or not yet activated may get a new
		// data edge. Any other state, such as one a node reaches once it has started running,
		// fails.
		if (instance.getNodeState(node.getID()) != NodeState.NS_ACTIVATED && instance.getNodeState(node.getID()) != NodeState.NS_ACTIVATED_SUPPR
				&& instance.getNodeState(node.getID()) != NodeState.NS_NOT_ACTIVATED)
		{
			if (checkReport != null)
			{
				URI[] affectedElements = new URI[] {
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements,
						"FalseStateOfNodeConnectedToDataEdge", BUNDLE, InsertDataEdge.class, node,
						NonLocalisedString.nonLoc(instance.getNodeState(node.getID())));
			}
			return false;
		}
		else
			return true;
	}
	
	
	/*******************************************************************************************************************/
	
	/**
	 * Checks the process parameter which can occur when connecting a data element to the start or end node
	 * 
	 * @param instance the process instance which should be changed
	 * @param node the node which should be connected
	 * @param checkReport if <code>null</code> has no effect, otherwise errors are stored in this {@link CheckReport}
	 * @return <code>true</code> if the process parameters of the instance may be updated, <code>false</code> otherwise
	 */
	private static boolean checkProcessParameter(ChangeableInstance instance, Node node, CheckReport checkReport)
	{
		Template template = instance.getTemplate();
		// Start and end node are compared by ID. The matching property must be updatable on the
		// instance before its process parameters can change.
		if (node.getID() == template.getStartNode().getID())
		{
			if (!UpdateInstance.isPossible(instance, checkReport, InstanceProperty.INPUT_PARAMETER))
				return false;
		}
		else if (node.getID() == template.getEndNode().getID())
		{
			if (!UpdateInstance.isPossible(instance, checkReport, InstanceProperty.OUTPUT_PARAMETER))
				return false;
		}
		return true;
	}
}
