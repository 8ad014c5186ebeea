package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.SystemDataProducer;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Implements the ADEPT2 change operation 'delete data element'. <br>
 * Deletes a {@link DataElement}.
 *
 */
public class DeleteDataElement
{

	/*
	 * LOGGING
	 */

	/** the logger object */
	protected static final Logger logger = LoggerTools.getLogger(DeleteDataElement.class);

	/*
	 * END LOGGING
	 */

	private static final String CHECK_ID = "Delete Data Element";

	/**
	 * Resource bundle that holds the localised texts for the report keys used below.
	 */
	private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

	/**
	 * Tells if the 'delete data element'-operation is possible.
	 *
	 * @param template
	 *            the {@link Template} of which some data should be deleted
	 * @param dataElement
	 *            the {@link DataElement} which should be deleted
	 * @return false if the operation is impossible
	 */
	public static boolean isPossible(Template template, DataElement dataElement)
	{
		return isPossible(template, dataElement, null);
	}

	/**
	 * Tells if the 'delete data element'-operation is possible.
	 *
	 * @param template
	 *            the {@link Template} of which some data should be deleted
	 * @param dataElement
	 *            the {@link DataElement} which should be deleted
	 * @param report
	 *            the {@link CheckReport} of this method
	 * @return false if the operation is impossible
	 */
	public static boolean isPossible(Template template, DataElement dataElement, CheckReport report)
	{
		// For a template only a null element is rejected; the template argument is not consulted.
		if (dataElement == null)
		{
			if (report != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, new URI[] {},
						"DataElementIsNull", BUNDLE, DeleteDataElement.class);
			}
			return false;
		}

		return true;
	}

	/**
	 * Tells if the 'delete data element'-operation is possible.
	 *
	 * @param instance
	 *            the {@link ChangeableInstance} of which some data should be
	 *            deleted
	 * @param dataElement
	 *            the {@link DataElement} to delete
	 * @return false if the operation is impossible
	 */
	public static boolean isPossible(ChangeableInstance instance, DataElement dataElement)
	{
		return isPossible(instance, dataElement, null);
	}

	/**
	 * Tells if the 'delete data element'-operation is possible.
	 *
	 * @param instance
	 *            the {@link ChangeableInstance} of which some data should be
	 *            deleted
	 * @param dataElement
	 *            the {@link DataElement} to delete
	 * @param report
	 *            the {@link CheckReport} of this method
	 * @return false if the operation is impossible
	 */
	public static boolean isPossible(ChangeableInstance instance, DataElement dataElement,
			CheckReport report)
	{
		// Unlike the template check, this also requires the element to exist in the instance's
		// template.
		if (!enoughParameter(dataElement, instance.getTemplate(), report))
		{
			return false;
		}

		// is the possibility of this instance to do the operation considering
		// the node states of the writing nodes?

		Template template = instance.getTemplate();

		// Only nodes with a WRITE edge are checked here; readers and system writers do not affect
		// the outcome.
		int[] writingNodes = template.getNodesForDataElement(dataElement.getID(),
				AccessType.WRITE);

		for (int writerID : writingNodes)
		{
			// Each writer must be in one of these three states; the first writer in any other
			// state ends the check with false.
			if (((instance.getNodeState(writerID) == NodeState.NS_ACTIVATED)
					|| (instance.getNodeState(writerID) == NodeState.NS_ACTIVATED_SUPPR)
					|| (instance.getNodeState(writerID) == NodeState.NS_NOT_ACTIVATED)) == false)
			{
				if (report != null)
				{
					// The node is only fetched to describe the failure in the report.
					Node writer = template.getNode(writerID);
					URI[] affectedElements =
					{ ProcessElementIdentifierTools.getDataElementIdentifier(report.getBase(), dataElement),
							ProcessElementIdentifierTools.getNodeIdentifier(report.getBase(), writer,
									"NodeState") };
					LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE,
							affectedElements, "WritingNodeFalseState", BUNDLE, DeleteDataElement.class, writer,
							dataElement, NonLocalisedString.nonLoc(instance.getNodeState(writerID)));
				}
				return false;
			}
		}

		// check the template, whether the delete data element is possible
		return isPossible(template, dataElement, report);
	}

	/**
	 * Performs the 'delete data element'-operation.
	 *
	 * @param session
	 *            the {@link SessionToken} of the caller
	 * @param template
	 *            the {@link ChangeableTemplate} of which some data should be
	 *            deleted
	 * @param dataElement
	 *            the {@link DataElement} to delete
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, DataElement dataElement)
	{
		// A null update manager means no property changes are fired.
		performOperation(session, template, dataElement, null);
	}

	/**
	 * Performs the 'delete data element'-operation.
	 *
	 * @param session
	 *            the {@link SessionToken} of the caller
	 * @param template
	 *            the {@link ChangeableTemplate} of which some data should be
	 *            deleted
	 * @param dataElement
	 *            the {@link DataElement} to delete
	 * @param updateManager
	 *            the {@link UpdateManager} of the {@link ProcessEditor}
	 */
	public static void performOperation(SessionToken session, ChangeableTemplate template, DataElement dataElement,
			UpdateManager updateManager)
	{
		// The cast selects the protected overload; without it this call would resolve to this
		// method again and recurse endlessly.
		performOperation(session, (ChangePrimitives) template, dataElement, updateManager);
	}

	/**
	 * Performs the 'delete data element'-operation.
	 *
	 * @param session
	 *            the {@link SessionToken} of the caller
	 * @param instance
	 *            the {@link ChangeableInstance} of which some data should be
	 *            deleted
	 * @param dataElement
	 *            the {@link DataElement} to delete
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, DataElement dataElement)
	{
		// A null update manager means no property changes are fired.
		performOperation(session, instance, dataElement, null);
	}

	/**
	 * Performs the 'delete data element'-operation.
	 *
	 * @param session
	 *            the {@link SessionToken} of the caller
	 * @param instance
	 *            the {@link ChangeableInstance} of which some data should be
	 *            deleted
	 * @param dataElement
	 *            the {@link DataElement} to delete
	 * @param updateManager
	 *            the {@link UpdateManager} of the {@link ProcessEditor}
	 */
	public static void performOperation(SessionToken session, ChangeableInstance instance, DataElement dataElement,
			UpdateManager updateManager)
	{
		// The cast selects the protected overload; without it this call would resolve to this
		// method again and recurse endlessly.
		performOperation(session, (ChangePrimitives) instance, dataElement, updateManager);
	}

	/**
	 * Performs the 'delete data element'-operation.
	 *
	 * @param session
	 *            the {@link SessionToken} of the caller
	 * @param processGraph
	 *            the changeable process graph (Template or ChangeableInstance),
	 *            of which some data should be deleted
	 * @param dataElement
	 *            the {@link DataElement} to delete
	 * @param updateManager
	 *            the {@link UpdateManager} of the {@link ProcessEditor}
	 */
	protected static void performOperation(SessionToken session, ChangePrimitives processGraph, DataElement dataElement,
			UpdateManager updateManager)
	{
		// Accessing nodes and connectors are always looked up in a template: for an instance, its
		// template.
		Template template;
		if (processGraph instanceof ChangeableInstance)
		{
			template = ((ChangeableInstance) processGraph).getTemplate();
		}
		else
		{
			template = (ChangeableTemplate) processGraph;
		}

		// If the element carries the identifier of a system data producer, each node that
		// system-writes it first loses its system parameter; the loop stops at the first matching
		// producer.
		UUID identifierID = dataElement.getIdentifierID();
		for (SystemDataProducer prod : SystemDataProducer.values())
		{
			if (identifierID.equals(prod.getParameterProperties().getIdentifierID()))
			{
				for (int nodeID : template.getNodesForDataElement(dataElement.getID(),
						AccessType.SYSTEM_WRITE))
				{
					int connectorID = template.getConnector(nodeID, dataElement.getID(),
							AccessType.SYSTEM_WRITE);
					Node node = template.getNode(nodeID);
					// The parameter name is found through the connector that links the node to the
					// element.
					String parameterName = node.getParameterName(connectorID);

					RemoveNodeSystemParameter.performOperation(session, processGraph, nodeID, AccessType.SYSTEM_WRITE, parameterName,
							updateManager);
				}
				break;
			}
		}

		// Every edge of every access type is deleted through DeleteDataEdge, so identifier resets,
		// property changes and process parameter removal happen per edge.
		for (AccessType accessType : AccessType.values())
		{
			for (int nodeID : template.getNodesForDataElement(dataElement.getID(), accessType))
			{
				logger.info("Calling delete data edge (" + accessType + ")");

				DeleteDataEdge.performOperation(session, processGraph, template.getNode(nodeID), dataElement,
						accessType, updateManager);
			}
		}

		logger.info("Calling delete data element");
		// The element is removed only after no edge refers to it any more.
		processGraph.removeDataElement(dataElement.getID());

		// fire property change
		if (updateManager != null)
		{
			// The change is always reported on the template, also when an instance was changed.
			updateManager.firePropertyChange(template, ProcessProperties.PROCESS_DATA_ELEMENT);
		}
	}

	/**
	 * Returns false and reports why if the element is null or not in the template; the template
	 * itself must not be null.
	 */
	private static boolean enoughParameter(DataElement dataElement, Template template,
			CheckReport report)
	{
		if (dataElement == null)
		{
			if (report != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, new URI[] {},
						"SingleDataElementIsNeeded", BUNDLE, DeleteDataElement.class);
			}
			return false;
		}

		if (template.getDataElement(dataElement.getID()) == null)
		{
			if (report != null)
			{
				LocalisedCheckReport.addLocalisedReportEntry(report, CHECK_ID, ResultType.FAILURE, new URI[] {},
						"TemplateNotContainsDataElement", BUNDLE, DeleteDataElement.class, dataElement);
			}
			return false;
		}
		return true;
	}
}
