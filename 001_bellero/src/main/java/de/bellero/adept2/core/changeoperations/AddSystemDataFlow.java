package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

/**
 * Add a system data flow between an existing consumer and a new producer and initialize the new producer.
 */
public class AddSystemDataFlow
{
	/**
	 * This is the name under which the process model factory is requested from the registry.
	 */
	private static final String MY_INSTANCE_NAME = "AddSystemDataFlow";

	protected static final Logger logger = LoggerTools.getLogger(AddSystemDataFlow.class);

	/**
	 * Every report entry of this operation carries this check identifier.
	 */
	private static final String CHECK_ID = "Add System Data Flow";

	/**
	 * This is the resource bundle holding the localised messages for report keys such as
	 * "NodesMustBeDifferent".
	 */
	private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

	/**
	 * Check, if the given template can be changed by adding a new system data flow between an existing
	 * consumer and a new producer.
	 * 
	 * @param template
	 *            the process template to validate
	 * @param producerNodeID
	 *            the id of the node that produces the system parameter
	 * @param systemDataType
	 *            the system data to be produced
	 * @param consumerNodeID
	 *            the node that consumes the system data
	 * @param inputParameterName
	 *            the name of the input parameter that consumes the system data
	 * @return <code>true</code>, if the template can be changed
	 */
	public static boolean isPossible(Template template, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, String inputParameterName)
	{
		// With a null report only the boolean result is returned and no failure entries are
		// recorded.
		return isPossible(template, producerNodeID, systemDataType, consumerNodeID, inputParameterName, null);
	}

	/**
	 * Check, if the given template can be changed by adding a new system data flow between an existing
	 * consumer and a new producer.
	 * 
	 * @param template
	 *            the process template to check
	 * @param producerNodeID
	 *            the id of the node that produces the system parameter
	 * @param systemDataType
	 *            the system data to be produced
	 * @param consumerNodeID
	 *            the node that consumes the system data
	 * @param inputParameterName
	 *            the name of the input parameter that consumes the system data
	 * @param checkReport
	 *            container for the result of the checks; may be <code>null</code> forcing no logging of
	 *            errors (not no logging of the check)
	 * @return <code>true</code>, if nothing talks against changing the template by adding a new system
	 *         data flow; <code>false</code>, if the change cannot be performed
	 */
	public static boolean isPossible(Template template, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, String inputParameterName, CheckReport checkReport)
	{
		if (!parameterExists(template, consumerNodeID, inputParameterName, checkReport))
		{
			return false;
		}
		// This overload does not check the input parameter; callers that have a parameter name use
		// the variant above.
		return isPossible(template, producerNodeID, systemDataType, consumerNodeID, checkReport);
	}

	/**
	 * @see AddSystemDataFlow#isPossible(Template, int, SystemDataProducer, int, String, CheckReport)
	 */
	protected static boolean isPossible(Template template, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, CheckReport checkReport)
	{
		boolean possible = true;

		// A failure here is remembered rather than returned, so the checks below still run and may
		// add their own report entries.
		if (!enoughParameter(template, producerNodeID, systemDataType, consumerNodeID, checkReport))
		{
			possible = false;
		}

		Node producerNode = template.getNode(producerNodeID);
		Node consumerNode = template.getNode(consumerNodeID);

		if (producerNodeID == consumerNodeID && checkReport != null)
		{
			URI[] affectedElements =
			{ ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), producerNode),
					ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), consumerNode) };
			LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
					affectedElements, "NodesMustBeDifferent", BUNDLE, AddSystemDataFlow.class, producerNode, consumerNode);
		}

		// no circle possible (checking on template level)
		if (!template.isTransPredOf(consumerNodeID, producerNodeID, EdgeType.ET_CONTROL))
		{
			if (checkReport != null)
			{
				URI[] affectedElements =
				{ ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), producerNode),
						ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), consumerNode) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						affectedElements, "ProducerNodeInfo", BUNDLE, AddSystemDataFlow.class, producerNode, consumerNode);
			}
			return false;
		}

		return possible;
	}

	/**
	 * Check, if the given instance can be changed by adding a new system data flow between an existing
	 * consumer and a new producer.
	 * 
	 * @param instance
	 *            the instance to identify the corresponding model
	 * @param producerNodeID
	 *            the id of the node that produces the parameter (the node has to be added)
	 * @param systemDataType
	 *            the system data to be produced
	 * @param consumerNodeID
	 *            the node that consumes the system data
	 * @param inputParameterName
	 *            the name of the input parameter that consumes the system data
	 * @return <code>true</code>, if nothing talks against changing the template by adding a new system
	 *         data flow; <code>false</code>, if the change cannot be performed
	 */
	public static boolean isPossible(Instance instance, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, String inputParameterName)
	{
		// With a null report only the boolean result is returned and no failure entries are
		// recorded.
		return isPossible(instance, producerNodeID, systemDataType, consumerNodeID, inputParameterName, null);
	}

	/**
	 * Check, if the given instance can be changed by adding a new system data flow between an existing
	 * consumer and a new producer.
	 * 
	 * @param instance
	 *            the instance to identify the corresponding model
	 * @param producerNodeID
	 *            the id of the node that produces the parameter (the node has to be added)
	 * @param systemDataType
	 *            the system data to be produced
	 * @param consumerNodeID
	 *            the node that consumes the system data
	 * @param inputParameterName
	 *            the name of the input parameter that consumes the system data
	 * @param checkReport
	 *            container for the result of the checks; may be <code>null</code> forcing no logging of
	 *            errors (not no logging of the check)
	 * @return <code>true</code>, if nothing talks against changing the template by adding a new system
	 *         data flow; <code>false</code>, if the change cannot be performed
	 */
	public static boolean isPossible(Instance instance, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, String inputParameterName, CheckReport checkReport)
	{
		if (!checkStateBasedConditions(instance, producerNodeID, systemDataType, consumerNodeID, checkReport))
		{
			return false;
		}
		// The template check runs enoughParameter again; it can only pass there, because a failure
		// already returned false in the state check. It also verifies the consumer's input
		// parameter.
		return isPossible(instance.getTemplate(), producerNodeID, systemDataType, consumerNodeID,
				inputParameterName, checkReport);
	}

	/**
	 * @see AddSystemDataFlow#isPossible(Instance, int, SystemDataProducer, int, String, CheckReport)
	 */
	protected static boolean isPossible(Instance instance, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, CheckReport checkReport)
	{
		// Unlike the public variant, no input parameter name is given, so parameterExists is not
		// run.
		if (!checkStateBasedConditions(instance, producerNodeID, systemDataType, consumerNodeID, checkReport))
		{
			return false;
		}

		return isPossible(instance.getTemplate(), producerNodeID, systemDataType, consumerNodeID, checkReport);
	}

	/**
	 * Check, if the given instance can be changed by add a data flow between an existing consumer and a
	 * new producer due to the instance state. The producer does not have to match the corresponding data
	 * type.
	 * 
	 * @param instance
	 *            the instance to identify the corresponding model
	 * @param producerNodeID
	 *            the id of the node that produces the parameter (the producer node has to be added)
	 * @param systemDataType
	 *            the system data to be produced
	 * @param consumerNodeID
	 *            the node that consumes the system data
	 * @param checkReport
	 *            container for the result of the checks; may be <code>null</code> forcing no logging of
	 *            errors (not no logging of the check)
	 * @return <code>true</code>, if instance is a changeable instance and
	 *         <ul>
	 *         <li>if the producer node does not yet have the system write parameter: producer node is
	 *         ACTIVATED, ACTIVATED_SUPPR or NOT_ACTIVATED, or</li>
	 *         <li>if the producer node already has the system write parameter: consumer node is ACTIVATED,
	 *         ACTIVATED_SUPPR or NOT_ACTIVATED
	 *         </ul>
	 */
	private static boolean checkStateBasedConditions(Instance instance, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, CheckReport checkReport)
	{
		// Only a ChangeableInstance can be changed. The entry refers just to the report base,
		// since no process element is involved.
		if (!(instance instanceof ChangeableInstance))
		{
			if (checkReport != null)
			{
				// Only the report base is referenced here.
				URI[] affectedElements =
				{ checkReport.getBase() };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						affectedElements, "InstanceNotOfTypeChangeableInstance", BUNDLE, AddSystemDataFlow.class,
						NonLocalisedString.nonLoc(instance.getClass()));
			}
			return false;
		}

		// The state check works on the instance's template for node and parameter lookups.
		Template template = instance.getTemplate();
		if (!enoughParameter(template, producerNodeID, systemDataType, consumerNodeID, checkReport))
		{
			return false;
		}

		// getNode cannot return null here because enoughParameter has already passed. Which node's
		// state is checked depends on whether the producer already writes this system data.
		if (template.getNode(producerNodeID).getSystemParameter(systemDataType.getParameterProperties().getName(),
				AccessType.SYSTEM_WRITE) == null)
		{
			// The producer gets a new write parameter, so only these three states of the producer
			// are accepted.
			if (instance.getNodeState(producerNodeID) == NodeState.NS_ACTIVATED
					|| instance.getNodeState(producerNodeID) == NodeState.NS_ACTIVATED_SUPPR
					|| instance.getNodeState(producerNodeID) == NodeState.NS_NOT_ACTIVATED)
			{
				return true;
			}
			else
			{
				if (checkReport != null)
				{
					URI[] affectedElements =
					{ ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
							template.getNode(producerNodeID), "NodeState") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
							affectedElements, "ParameterNotMatchesSystemDataProducer", BUNDLE,
							AddSystemDataFlow.class, template.getNode(producerNodeID),
							NonLocalisedString.nonLoc(instance.getNodeState(producerNodeID)));
				}
				return false;
			}
		}
		else
		{
			// The producer's write parameter already exists, so only the consumer's state decides.
			// These are the same three accepted states.
			if (instance.getNodeState(consumerNodeID) == NodeState.NS_ACTIVATED
					|| instance.getNodeState(consumerNodeID) == NodeState.NS_ACTIVATED_SUPPR
					|| instance.getNodeState(consumerNodeID) == NodeState.NS_NOT_ACTIVATED)
			{
				return true;
			}
			else
			{
				if (checkReport != null)
				{
					URI[] affectedElements =
					{ ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(),
							template.getNode(consumerNodeID), "NodeState") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
							affectedElements, "ConsumerNodeOperation", BUNDLE, AddSystemDataFlow.class,
							template.getNode(consumerNodeID), NonLocalisedString.nonLoc(instance.getNodeState(consumerNodeID)));
				}
				return false;
			}
		}

	}

	/**
	 * Make the changes for adding a new data flow between an existing consumer and a new producer.
	 * 
	 * <p>
	 * If no system data of <code>systemDataType</code> has been produced before, the producer produces it
	 * already after the execution of this operation with the default value. This is considered by the
	 * runtime environment.
	 * 
	 * @param session
	 *            a valid session
	 * @param template
	 *            the process template that has to implement the system parameter
	 * @param producerNodeID
	 *            the id of the node that produces the parameter (the node has to be added)
	 * @param systemDataType
	 *            the system data to be produced
	 * @param consumerNodeID
	 *            the node that consumes the system data
	 * @param inputParameterName
	 *            the name of the input parameter that consumes the system data
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, String inputParameterName)
	{
		// A null update manager is passed on, so no instance changes are recorded.
		performOperation(session, template, producerNodeID, systemDataType, consumerNodeID, inputParameterName, null);
	}

	/**
	 * Make the changes for adding a new data flow between an existing consumer and a new producer.
	 * 
	 * <p>
	 * If no system data of <code>systemDataType</code> has been produced before, the producer produces it
	 * already after the execution of this operation with the default value. This is considered by the
	 * runtime environment.
	 * 
	 * @param session
	 *            a valid session
	 * @param template
	 *            the process template that has to implement the system parameter
	 * @param producerNodeID
	 *            the id of the node that produces the parameter (the node has to be added)
	 * @param systemDataType
	 *            the system data to be produced
	 * @param consumerNodeID
	 *            the node that consumes the system data
	 * @param inputParameterName
	 *            the name of the input parameter that consumes the system data
	 * @param updateManager
	 *            defines for which process instances the changes have to be recorded. If the
	 *            <code>updateManager</code> does not contain instances, changes are not recorded
	 *            <code>null</code>
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, String inputParameterName, UpdateManager updateManager)
	{
		// The cast selects the protected ChangePrimitives overload. Without it, this call would
		// resolve to this same method and recurse without end.
		performOperation(session, (ChangePrimitives) template, producerNodeID, systemDataType, consumerNodeID,
				inputParameterName, updateManager);
	}

	/**
	 * Make the changes for adding a new data flow between an existing consumer and a new producer.
	 * 
	 * <p>
	 * If no system data of <code>systemDataType</code> has been produced before, the producer produces it
	 * already after the execution of this operation with the default value. This is considered by the
	 * runtime environment.
	 * 
	 * @param session
	 *            a valid session
	 * @param instance
	 *            the process instance that has to implement the system parameter
	 * @param producerNodeID
	 *            the id of the node that produces the parameter (the node has to be added)
	 * @param systemDataType
	 *            the system data to be produced
	 * @param consumerNodeID
	 *            the node that consumes the system data
	 * @param inputParameterName
	 *            the name of the input parameter that consumes the system data
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, String inputParameterName)
	{
		// A null update manager is passed on, so no instance changes are recorded.
		performOperation(session, instance, producerNodeID, systemDataType, consumerNodeID, inputParameterName, null);
	}

	/**
	 * Make the changes for adding a new data flow between an existing consumer and a new producer.
	 * 
	 * <p>
	 * If no system data of <code>systemDataType</code> has been produced before, the producer produces it
	 * already after the execution of this operation with the default value. This is considered by the
	 * runtime environment.
	 * 
	 * @param session
	 *            a valid session
	 * @param instance
	 *            the process instance that has to implement the system parameter
	 * @param producerNodeID
	 *            the id of the node that produces the parameter (the node has to be added)
	 * @param systemDataType
	 *            the system data to be produced
	 * @param consumerNodeID
	 *            the node that consumes the system data
	 * @param inputParameterName
	 *            the name of the input parameter that consumes the system data
	 * @param updateManager
	 *            defines for which process instances the changes have to be recorded. If the
	 *            <code>updateManager</code> does not contain instances, changes are not recorded
	 *            <code>null</code>
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, String inputParameterName, UpdateManager updateManager)
	{
		// The cast selects the protected ChangePrimitives overload. Without it, this call would
		// resolve to this same method and recurse without end.
		performOperation(session, (ChangePrimitives) instance, producerNodeID, systemDataType, consumerNodeID,
				inputParameterName, updateManager);
	}

	/**
	 * Make the changes for adding a new data flow between an existing consumer and a new producer.
	 * 
	 * <p>
	 * If no system data of <code>systemDataType</code> has been produced before, the producer produces it
	 * already after the execution of this operation with the default value. This is considered by the
	 * runtime environment.
	 * 
	 * @param session
	 *            a valid session
	 * @param processGraph
	 *            the process graph to change
	 * @param producerNodeID
	 *            the id of the node that produces the parameter (the node has to be added)
	 * @param systemDataType
	 *            the system data to be produced
	 * @param consumerNodeID
	 *            the node that consumes the system data
	 * @param inputParameterName
	 *            the name of the input parameter that consumes the system data
	 * @param updateManager
	 *            defines for which process instances the changes have to be recorded. If the
	 *            <code>updateManager</code> does not contain instances, changes are not recorded
	 *            <code>null</code>
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, int producerNodeID,
			SystemDataProducer systemDataType, int consumerNodeID, String inputParameterName, UpdateManager updateManager)
	{

		Template template;
		// processGraph must be either a ChangeableInstance or a ChangeableTemplate. Any other
		// ChangePrimitives fails with a ClassCastException in the else branch.
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
		}
		else
		{
			template = (ChangeableTemplate) processGraph;
		}

		ProcessModelFactory pmf;
		try
		{
			// The checked ServiceNotKnownException is rethrown as the runtime
			// RTServiceNotKnownException, so performOperation declares no checked exceptions.
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		}
		catch (ServiceNotKnownException snke)
		{
			throw new RTServiceNotKnownException(snke);
		}

		// This stays null unless the producer already has the SYSTEM_WRITE parameter and a data
		// element is found at its connector. In every other case the block below creates a new
		// element.
		DataElement systemDataElement = null;

		ProcessModelParameter producerParameter = template.getNode(producerNodeID).getSystemParameter(
				systemDataType.getParameterProperties().getName(), AccessType.SYSTEM_WRITE);

		if (producerParameter == null)
		{
			// create for each system data service a single parameter producer?
			ProcessModelParameter tempParam = systemDataType.getParameterProperties();
			// A new parameter is built field by field from the properties of systemDataType,
			// rather than adding that properties object to the node directly.
			producerParameter = pmf.createProcessModelParameter(tempParam.getName(), tempParam.getDescription(),
					tempParam.getDataType(), tempParam.getUDTName(), tempParam.getIdentifierID(), tempParam.isOptional(),
					tempParam.isVirtual(), tempParam.isFailure(), tempParam.getDefaultValue(), tempParam.getConfiguration(),
					tempParam, tempParam.getUserAttributes());
			logger.info("call change operation add node system parameter");
			AddNodeSystemParameter.performOperation(session, processGraph, producerNodeID, AccessType.SYSTEM_WRITE,
					producerParameter, updateManager);
		}
		else
		{
			// The producer already writes this system data, so its data element is reused. If
			// getDataElement finds none here, a new element and write edge are still created
			// below.
			int connectorID = template.getNode(producerNodeID).getConnector(producerParameter.getName(),
					AccessType.SYSTEM_WRITE);
			systemDataElement = template.getDataElement(producerNodeID, connectorID);
		}

		// The write edge is added only together with a newly created data element. An element that
		// already existed is assumed to be wired to the producer.
		if (systemDataElement == null)
		{
			systemDataElement = ChangeOperationTools.createSimpleDataElementObject(session, producerParameter.getName(),
					producerParameter.getDataType());
			logger.info("call change operation insert data element");
			// The returned element replaces the local one, because its ID is what the read-edge
			// lookup below uses.
			systemDataElement = InsertDataElement.performOperation(session, processGraph, systemDataElement, updateManager);

			logger.info("call change operation insert data edge");
			InsertDataEdge.performOperation(session, processGraph, template.getNode(producerNodeID), systemDataElement,
					producerParameter, AccessType.SYSTEM_WRITE, updateManager);
		}

		// This is null if the consumer has no SYSTEM_READ parameter of that name. No check happens
		// here; isPossible covers it through parameterExists.
		ProcessModelParameter consumerParameter = template.getNode(consumerNodeID).getSystemParameter(inputParameterName,
				AccessType.SYSTEM_READ);

		// The read edge is inserted only when it is missing, so repeating the operation for the
		// same consumer adds no second edge.
		if (template.getDataEdge(consumerNodeID, systemDataElement.getID(), AccessType.SYSTEM_READ) == null)
		{
			logger.info("call change operation insert data edge");
			InsertDataEdge.performOperation(session, processGraph, template.getNode(consumerNodeID), systemDataElement,
					consumerParameter, AccessType.SYSTEM_READ, updateManager);
		}
	}

	/**
	 * Checks that both nodes exist in the template and that a system data type is given.
	 */
	private static boolean enoughParameter(Template template, int producerNodeID, SystemDataProducer systemDataType,
			int consumerNodeID, CheckReport checkReport)
	{
		// Both nodes are checked before anything dereferences getNode. The entry carries no URIs
		// because a missing node has no identifier.
		if (template.getNode(producerNodeID) == null || template.getNode(consumerNodeID) == null)
		{
			if (checkReport != null)
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "TemplateInstanceNotContain", BUNDLE, AddSystemDataFlow.class,
						NonLocalisedString.nonLoc(producerNodeID),
						NonLocalisedString.nonLoc(consumerNodeID));
			return false;
		}

		// The system data type is needed for its parameter properties; without it nothing can be
		// produced.
		if (systemDataType == null)
		{
			// unknown service data consumer
			if (checkReport != null)
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "SystemDataTypeNotNull", BUNDLE, AddSystemDataFlow.class);
			return false;
		}
		return true;
	}

	/**
	 * A consumerNodeID that refers to no node is treated like a missing parameter.
	 */
	private static boolean parameterExists(Template template, int consumerNodeID, String inputParameterName,
			CheckReport checkReport)
	{
		// check if parameter is exists
		Node consumerNode = template.getNode(consumerNodeID);
		if (consumerNode == null
				|| consumerNode.getSystemParameter(inputParameterName, AccessType.SYSTEM_READ) == null)
		{
			// parameter with given name does not exist
			if (checkReport != null)
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, CheckReport.ResultType.FAILURE,
						new URI[0], "ParameterWithGivenName", BUNDLE, AddSystemDataFlow.class,
						NonLocalisedString.nonLoc(inputParameterName));
			return false;
		}
		return true;
	}
}
