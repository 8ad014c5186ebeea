package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataEdgeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateProperty;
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
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * 
 * {@code UpdateDataEdge} represents a change operation which can be carried out
 * on an instance or a template and allows the following change:
 * <ul>
 * <li>Update a particular data edge in a process using its access type</li>
 * </ul>
 * 
 * <b>Change effects:</b>
 * <p>
 * If the optional flag of a data edge of the start node of a process is
 * updated, the process input parameter which supplies this data element is
 * replaced by one with the new optional flag. The same procedure applies to
 * the process output parameters if a data edge of the end node is updated.
 * </p>
 * <p>
 * The UpdateManager is notified about the following changes:
 * <ul>
 * <li>PROCESS (in case of updating any property of the DataEdge)</li>
 * <li>DATA_EDGE_[ATTRIBUTE]_READ/WRITE (in case of updating an DataEdge
 * Attribute successfully )</li>
 * </ul>
 */
public class UpdateDataEdge {

	protected static final Logger logger = LoggerTools
			.getLogger(UpdateDataEdge.class);

	/**
	 * Name under which the process model factory is requested.
	 */
	private static final String MY_INSTANCE_NAME = "UpdateDataEdge";

	/**
	 * Identifies every report entry written by this operation.
	 */
	private static final String CHECK_ID = "Update DataEdge";

	/**
	 * Resource bundle holding the localisation keys used in the report entries.
	 */
	private static final String BUNDLE = "de.bellero.adept2.core.changeoperations.COBundle";

	/**
	 * Checks whether a particular data edge identified by its node ID, data
	 * element ID and access type exists in the template and its
	 * {@code dataEdgeProperty} can be changed to {@code newDataEdgeProperty}
	 * (e.g. from optional to non-optional).
	 * 
	 * @see #isPossible(Template, int, int, AccessType, CheckReport,
	 *      DataEdgeProperty...) isPossible
	 * @param template
	 *            the process model in question
	 * @param nodeID
	 *            the node ID of the data edge in question
	 * @param dataElementID
	 *            the data element ID of the data edge in question
	 * @param type
	 *            the access type of the data edge in question (
	 *            {@code AccessType.READ}/{@code AccessType.WRITE}/
	 *            {@code AccessType.SYSTEM_READ}/
	 *            {@code AccessType.SYSTEM_WRITE}/
	 *            {@code AccessType.SYSTEM_UPDATE})
	 * @param dataEdgeProperties
	 *            which property of the data edge should be changed (
	 *            {@code DataEdgeProperty.OPTIONAL}/
	 *            {@code DataEdgeProperty.SYNCHRONIZE_DATA_EDGE}/
	 *            {@code DataEdgeProperty.LOOPING_DATA_EDGE})
	 * @return true, if a data edge identified by the given node ID, data
	 *         element ID and access type exists in the template and the given
	 *         property can be changed
	 * @throws IllegalArgumentException
	 *             if any of the given {@code dataEdgeProperties} is either of
	 *             the following:
	 *             <ul>
	 *             <li>DataEdgeProperty.TYPE</li>
	 *             <li>DataEdgeProperty.USER_ATTRIBUTE</li>
	 *             </ul>
	 */
	public static boolean isPossible(Template template, int nodeID,
			int dataElementID, AccessType type,
			DataEdgeProperty... dataEdgeProperties) {
		// Only this report-less overload throws for TYPE and USER_ATTRIBUTE. The report variant
		// records TYPE as a failure and does not examine USER_ATTRIBUTE.
		for (DataEdgeProperty dataEdgeProperty : dataEdgeProperties) {
			if (dataEdgeProperty == DataEdgeProperty.TYPE
					|| dataEdgeProperty == DataEdgeProperty.USER_ATTRIBUTE) {
				throw new IllegalArgumentException(
						"The given property/properties can't be changed with this operation.");
			}
		}
		// Without a report, failures are visible only through the return value.
		return isPossible(template, nodeID, dataElementID, type, null,
				dataEdgeProperties);
	}

	/**
	 * Checks whether a particular data edge identified by its node ID, data
	 * element ID and access type exists in the template and its
	 * {@code dataEdgeProperty} can be changed to {@code newDataEdgeProperty}
	 * (e.g. from optional to non-optional).
	 * 
	 * @param template
	 *            the process model in question
	 * @param nodeID
	 *            the node ID of the data edge in question
	 * @param dataElementID
	 *            the data element ID of the data edge in question
	 * @param type
	 *            the access type of the data edge in question (
	 *            {@code AccessType.READ}/{@code AccessType.WRITE}/
	 *            {@code AccessType.SYSTEM_READ}/
	 *            {@code AccessType.SYSTEM_WRITE}/
	 *            {@code AccessType.SYSTEM_UPDATE})
	 * @param dataEdgeProperties
	 *            which property of the data edge should be changed (
	 *            {@code DataEdgeProperty.OPTIONAL}/
	 *            {@code DataEdgeProperty.SYNCHRONIZE_DATA_EDGE}/
	 *            {@code DataEdgeProperty.LOOPING_DATA_EDGE})
	 * @param checkReport
	 *            the result of the check as feedback. If there is no other
	 *            result than the return value, then it may be {@code null}
	 * @return true, if a data edge identified by the given node ID, data
	 *         element ID and access type exists in the template and the given
	 *         property can be changed
	 */
	public static boolean isPossible(Template template, int nodeID,
			int dataElementID, AccessType type, CheckReport checkReport,
			DataEdgeProperty... dataEdgeProperties) {

		// Node, data element and edge must exist before any property is examined.
		if (!enoughParameter(nodeID, dataElementID, type, template, checkReport)) {
			return false;
		}
		// TYPE is refused for every access type. The loop stops at the first TYPE in the list, so
		// later properties are not examined.
		for (DataEdgeProperty dataEdgeProperty : dataEdgeProperties) {
			if (dataEdgeProperty == DataEdgeProperty.TYPE) {
				if (checkReport != null) {
					// The failure names both the node and the data element as affected elements.
					URI[] affectedElements = {
							ProcessElementIdentifierTools.getNodeIdentifier(
									checkReport.getBase(),
									template.getNode(nodeID)),
							ProcessElementIdentifierTools
									.getDataElementIdentifier(
											checkReport.getBase(),
											template.getDataElement(dataElementID)) };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
							ResultType.FAILURE, affectedElements,
							"ForbiddenChangeTypeOfDataEdge", BUNDLE,
							UpdateDataEdge.class);
				}
				return false;
			}
		}
		Node node = template.getNode(nodeID);
		// A node that already has an executable business process keeps its data edges fixed,
		// whatever property is requested.
		if (node.getExecutableBusinessProcess() != null) {
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(
								checkReport.getBase(), template.getNode(nodeID)),
						ProcessElementIdentifierTools.getEBPIdentifier(
								checkReport.getBase(), template.getNode(nodeID),
								template.getNode(nodeID)
										.getExecutableBusinessProcess()) };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						ResultType.FAILURE, affectedElements,
						"NodeHasAlreadyAssignedActivity", BUNDLE,
						UpdateDataEdge.class);
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks whether a particular data edge identified by its node ID, data
	 * element ID and access type exists in the process instance (template and
	 * its states) and its {@code dataEdgeProperty} can be changed to
	 * {@code newDataEdgeProperty} (e.g. from optional to non optional).
	 * 
	 * @see #isPossible(ChangeableInstance, int, int, AccessType, CheckReport,
	 *      DataEdgeProperty...) isPossible
	 * @param instance
	 *            the process model in question
	 * @param nodeID
	 *            the node ID of the data edge in question
	 * @param dataElementID
	 *            the data element ID of the data edge in question
	 * @param type
	 *            the access type of the data edge in question (
	 *            {@code AccessType.READ}/{@code AccessType.WRITE}/
	 *            {@code AccessType.SYSTEM_READ}/
	 *            {@code AccessType.SYSTEM_WRITE}/
	 *            {@code AccessType.SYSTEM_UPDATE})
	 * @param dataEdgeProperties
	 *            which property of the data edge should be changed (
	 *            {@code DataEdgeProperty.OPTIONAL}/
	 *            {@code DataEdgeProperty.SYNCHRONIZE_DATA_EDGE}/
	 *            {@code DataEdgeProperty.LOOPING_DATA_EDGE})
	 * @return true, if a data edge identified by the given node ID, data
	 *         element ID and access type exists in the process instance
	 *         (template and its states) and the given property can be changed
	 */
	public static boolean isPossible(ChangeableInstance instance, int nodeID,
			int dataElementID, AccessType type,
			DataEdgeProperty... dataEdgeProperties) {
		// Without a report, failures are visible only through the return value.
		return isPossible(instance, nodeID, dataElementID, type, null,
				dataEdgeProperties);
	}

	/**
	 * Checks whether a particular data edge identified by its node ID, data
	 * element ID and access type exists in the process instance (template and
	 * its states) and its {@code dataEdgeProperty} can be changed to
	 * {@code newDataEdgeProperty} (e.g. from optional to non optional).
	 * 
	 * @see #isPossible(Template, int, int, AccessType, CheckReport,
	 *      DataEdgeProperty...) isPossible
	 * @param instance
	 *            the process model in question
	 * @param nodeID
	 *            the node ID of the data edge in question
	 * @param dataElementID
	 *            the data element ID of the data edge in question
	 * @param type
	 *            the access type of the data edge in question (
	 *            {@code AccessType.READ}/{@code AccessType.WRITE}/
	 *            {@code AccessType.SYSTEM_READ}/
	 *            {@code AccessType.SYSTEM_WRITE}/
	 *            {@code AccessType.SYSTEM_UPDATE})
	 * @param dataEdgeProperties
	 *            which property of the data edge should be changed (
	 *            {@code DataEdgeProperty.OPTIONAL}/
	 *            {@code DataEdgeProperty.SYNCHRONIZE_DATA_EDGE}/
	 *            {@code DataEdgeProperty.LOOPING_DATA_EDGE})
	 * @param checkReport
	 *            the result of the check as feedback. If there is no other
	 *            result than the return value, then it may be {@code null}
	 * @return true, if a data edge identified by the given node ID, data
	 *         element ID and access type exists in the process instance
	 *         (template and its states) and the given property can be changed
	 */
	public static boolean isPossible(ChangeableInstance instance, int nodeID,
			int dataElementID, AccessType type, CheckReport checkReport,
			DataEdgeProperty... dataEdgeProperties) {
		Template template = instance.getTemplate();
		// Existence is checked against the instance's template before the node state is read.
		if (!enoughParameter(nodeID, dataElementID, type, template, checkReport)) {
			return false;
		}

		// only nodes which have not been started yet
		if ((instance.getNodeState(nodeID) == NodeState.NS_ACTIVATED
				|| instance
						.getNodeState(nodeID) == NodeState.NS_ACTIVATED_SUPPR
				|| instance.getNodeState(
						nodeID) == NodeState.NS_NOT_ACTIVATED)) {
			// A node in an allowed state must still pass every template-level check, so the
			// instance rules are the template rules plus the state rule.
			return isPossible(template, nodeID, dataElementID, type
					, checkReport,
					dataEdgeProperties);
		}
		else {
			// Any state other than the three above is a failure. The report entry names the node
			// and its current state.
			if (checkReport != null) {
				URI[] affectedElements = {
						ProcessElementIdentifierTools.getNodeIdentifier(
								checkReport.getBase(),
								template.getNode(nodeID), "NodeState") };
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						ResultType.FAILURE, affectedElements,
						"FalseStateOfSourceNodeOfDataEdge", BUNDLE,
						UpdateDataEdge.class,
						template.getNode(nodeID),
						NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
			}
			return false;
		}
	}

	/**
	 * Updates a particular data edge identified by its node ID, data element
	 * ID and access type according to the given data edge object and its
	 * properties.
	 * 
	 * <table border=1><tr><th>Changeable property of the
	 * DataEdge</th> <th>Affected object</th></tr>
	 * <tr><td>OPTIONAL</td> <td>dataEdge</td></tr>
	 * <tr><td>LOOPING_DATA_EDGE</td> <td>dataEdge</td></tr>
	 * <tr><td>SYNCHRONIZE_DATA_EDGE</td>
	 * <td>dataEdge</td></tr></table>
	 * 
	 * Notifies the UpdateManager about the following possible changes:
	 * <ul>
	 * <li>DATA_EDGE_[ATTRIBUTE]_READ/WRITE</li>
	 * <li>PROCESS (if any property of the DataEdge is changed)</li>
	 * </ul>
	 * 
	 * @param session
	 *            The {@link SessionToken} under which this change should be
	 *            performed.
	 * @param template
	 *            the process model affected by the modification
	 * @param nodeID
	 *            the node ID of the data edge which should be updated
	 * @param dataElementID
	 *            the data element ID of the data edge which should be updated
	 * @param type
	 *            the access type of the data edge which should be updated (
	 *            {@code AccessType.READ}/{@code AccessType.WRITE}/
	 *            {@code AccessType.SYSTEM_READ}/
	 *            {@code AccessType.SYSTEM_WRITE}/
	 *            {@code AccessType.SYSTEM_UPDATE})
	 * @param dataEdge
	 *            the new data edge
	 * @param dataEdgeProperties
	 *            the data edge properties specifying what has to be changed
	 */
	public static void performOperation(SessionToken session,
			ChangeableTemplate template, int nodeID, int dataElementID,
			AccessType type, DataEdge dataEdge,
			DataEdgeProperty... dataEdgeProperties) {
		// No update manager, so no events are fired.
		performOperation(session, template, nodeID, dataElementID, type,
				dataEdge, null, dataEdgeProperties);
	}

		/**
		 * @see #performOperation(SessionToken, ChangeableTemplate, int, int,
		 *      AccessType, DataEdge, DataEdgeProperty...)
		 * @param session
		 *            The {@link SessionToken} under which this change should be
		 *            performed.
		 * @param template
		 *            the process model affected by the modification
		 * @param nodeID
		 *            the node ID of the data edge which should be updated
		 * @param dataElementID
		 *            the data element ID of the data edge which should be
		 *            updated
		 * @param type
		 *            the access type of the data edge which should be updated (
		 *            {@code AccessType.READ}/{@code AccessType.WRITE}/
		 *            {@code AccessType.SYSTEM_READ}/
		 *            {@code AccessType.SYSTEM_WRITE}/
		 *            {@code AccessType.SYSTEM_UPDATE})
		 * @param dataEdge
		 *            the new data edge
		 * @param updateManager
		 *            to be notified about updates
		 * @param dataEdgeProperties
		 *            the data edge properties specifying what has to be changed
		 */
	public static void performOperation(SessionToken session,
			ChangeableTemplate template, int nodeID, int dataElementID,
			AccessType type, DataEdge dataEdge, UpdateManager updateManager,
			DataEdgeProperty... dataEdgeProperties) {
		// The cast selects the protected ChangePrimitives overload, which serves templates and
		// instances alike.
		performOperation(session, (ChangePrimitives) template, nodeID,
				dataElementID, type, dataEdge, updateManager,
				dataEdgeProperties);
	}

	/**
	 * Updates a particular data edge identified by its node ID, data element
	 * ID and access type according to the given data edge object and its
	 * properties.
	 * 
	 * <table border=1><tr><th>Changeable property of the DataEdge</th>
	 * <th>Affected object</th></tr> <tr><td>OPTIONAL</td>
	 * <td>dataEdge</td></tr> <tr><td>LOOPING_DATA_EDGE</td>
	 * <td>dataEdge</td></tr> <tr><td>SYNCHRONIZE_DATA_EDGE</td>
	 * <td>dataEdge</td></tr></table>
	 * 
	 * Notifies the UpdateManager about the following possible changes:
	 * <ul>
	 * <li>DATA_EDGE_[ATTRIBUTE]_READ/WRITE</li>
	 * <li>PROCESS (if any property of the DataEdge is changed)</li>
	 * </ul>
	 * 
	 * @see #performOperation(SessionToken, ChangeableTemplate, int, int,
	 *      AccessType, DataEdge, DataEdgeProperty...)
	 * 
	 * @param session
	 *            The {@link SessionToken} under which this change should be
	 *            performed.
	 * @param instance
	 *            the process model affected by the modification
	 * @param nodeID
	 *            the node ID of the data edge which should be updated
	 * @param dataElementID
	 *            the data element ID of the data edge which should be updated
	 * @param type
	 *            the access type of the data edge which should be updated (
	 *            {@code AccessType.READ}/{@code AccessType.WRITE}/
	 *            {@code AccessType.SYSTEM_READ}/
	 *            {@code AccessType.SYSTEM_WRITE}/
	 *            {@code AccessType.SYSTEM_UPDATE})
	 * @param dataEdge
	 *            the new data edge
	 * @param dataEdgeProperties
	 *            the data edge properties specifying what has to be changed
	 */
	public static void performOperation(SessionToken session,
			ChangeableInstance instance, int nodeID, int dataElementID,
			AccessType type, DataEdge dataEdge,
			DataEdgeProperty... dataEdgeProperties) {
		// No update manager, so no events are fired.
		performOperation(session, instance, nodeID, dataElementID, type,
				dataEdge, null, dataEdgeProperties);
	}

		/**
		 * @see #performOperation(SessionToken, ChangeableTemplate, int, int,
		 *      AccessType, DataEdge, DataEdgeProperty...)
		 * @param session
		 *            The {@link SessionToken} under which this change should be
		 *            performed.
		 * @param instance
		 *            the process model affected by the modification
		 * @param nodeID
		 *            the node ID of the data edge which should be updated
		 * @param dataElementID
		 *            the data element ID of the data edge which should be
		 *            updated
		 * @param type
		 *            the access type of the data edge which should be updated (
		 *            {@code AccessType.READ}/{@code AccessType.WRITE}/
		 *            {@code AccessType.SYSTEM_READ}/
		 *            {@code AccessType.SYSTEM_WRITE}/
		 *            {@code AccessType.SYSTEM_UPDATE})
		 * @param dataEdge
		 *            the new data edge
		 * @param updateManager
		 *            to be notified about updates
		 * @param dataEdgeProperties
		 *            the data edge properties specifying what has to be changed
		 */
	public static void performOperation(SessionToken session,
			ChangeableInstance instance, int nodeID, int dataElementID,
			AccessType type, DataEdge dataEdge, UpdateManager updateManager,
			DataEdgeProperty... dataEdgeProperties) {

		// Same dispatch as for templates; the shared overload tells the two apart with instanceof.
		performOperation(session, (ChangePrimitives) instance, nodeID,
				dataElementID, type, dataEdge, updateManager,
				dataEdgeProperties);
	}

		/**
		 * @see #performOperation(SessionToken, ChangeableTemplate, int, int,
		 *      AccessType, DataEdge, DataEdgeProperty...)
		 * @param session
		 *            The {@link SessionToken} under which this change should be
		 *            performed.
		 * @param processGraph
		 *            the process model affected by the modification
		 * @param nodeID
		 *            the node ID of the data edge which should be updated
		 * @param dataElementID
		 *            the data element ID of the data edge which should be
		 *            updated
		 * @param type
		 *            the access type of the data edge which should be updated (
		 *            {@code AccessType.READ}/{@code AccessType.WRITE}/
		 *            {@code AccessType.SYSTEM_READ}/
		 *            {@code AccessType.SYSTEM_WRITE}/
		 *            {@code AccessType.SYSTEM_UPDATE})
		 * @param dataEdge
		 *            the new data edge
		 * @param updateManager
		 *            to be notified about updates
		 * @param dataEdgeProperties
		 *            the data edge properties specifying what has to be changed
		 */
	protected static void performOperation(SessionToken session,
			ChangePrimitives processGraph, int nodeID, int dataElementID,
			AccessType type, DataEdge dataEdge, UpdateManager updateManager,
			DataEdgeProperty... dataEdgeProperties) {
		Template template;
		// Start node, end node and data elements are looked up in the template. For an instance
		// this is its template, while the change itself is applied to processGraph.
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
		} else {
			// Any ChangePrimitives that is not an instance must be a ChangeableTemplate. Otherwise
			// this cast throws a ClassCastException.
			template = (ChangeableTemplate) processGraph;
		}

		
		// perform change primitive
		logger.info("calling change primitive updateDataEdge");
		// The change primitive runs before the parameter sync and the notifications. Both
		// therefore see the already updated edge, so template.getDataEdge in the event loop below
		// returns the new state. If the factory lookup later fails, the edge change stays applied.
		processGraph.updateDataEdge(nodeID, dataElementID, type, dataEdge,
				dataEdgeProperties);

		// do not consider data edges of type SYSTEM_READ or SYSTEM_WRITE
		if (!(type.equals(AccessType.SYSTEM_READ))
				&& !(type.equals(AccessType.SYSTEM_WRITE))) {
			boolean input = false;
			boolean output = false;

			// Because of the else-if, a node that is the start node is never also treated as the
			// end node. If both IDs were equal, only the input parameters would be rebuilt, so at
			// most one flag reaches updateProcessParameters from here.
			if (nodeID == template.getStartNode().getID()) {
				input = true;
			} else if (nodeID == template.getEndNode().getID()) {
				output = true;
			}
			boolean changed = false;
			// check, if optional has changed
			for (DataEdgeProperty property : dataEdgeProperties){
				if (property.equals(DataEdgeProperty.OPTIONAL)){
					changed = true;
					break;
				}
			}
			if (changed) {
				if (input || output) {
					// The new flag is read from the dataEdge argument, not from the stored edge.
					// The caller's object must carry the intended optional value whenever OPTIONAL
					// is among the properties.
					updateProcessParameters(session, processGraph, input,
							output, template.getDataElement(dataElementID),
							dataEdge.isOptional(), updateManager);
				}
			}
		}

		// notify the updateManager about updates of dataEdge properties
		if (updateManager != null) {
			// Events are fired only when an update manager is given. The overloads without one
			// pass null, so they change the model without notifying anyone.
			DataEdgeProperties[] deProperties = ChangeOperationTools
					.getCorrespondingDataEdgeProperties(dataEdgeProperties);

			for (DataEdgeProperties deProperty : deProperties) {

				updateManager.firePropertyChange(
						template.getDataEdge(nodeID, dataElementID, type),
						deProperty);
			}
			// With an empty property list no PROCESS event is fired, although updateDataEdge was
			// still called above.
			if (dataEdgeProperties.length > 0) {
				updateManager.firePropertyChange(template,
						ProcessProperties.PROCESS);
			}
		}
	}

	/**
	 * Updates the process parameters after an update of optional of a data
	 * edge.
	 * 
	 * @param processGraph
	 *            to be changed
	 * @param startNode
	 *            true, if the data edge is adjacent to the start node
	 * @param endNode
	 *            true, if the data edge is adjacent to the end node
	 * @param dataElement
	 *            the data element associated to the data edge
	 * @param isOptional
	 *            the new optional flag of the data edge
	 * @param updateManager
	 *            to be notified about updates
	 */
	private static void updateProcessParameters(SessionToken session, ChangePrimitives processGraph,
			boolean startNode, boolean endNode, DataElement dataElement,
			boolean isOptional, UpdateManager updateManager) {

		Template template;
		boolean isInstance = false;
		// isInstance later chooses between UpdateInstance and UpdateTemplate.
		if (processGraph instanceof ChangeableInstance) {
			template = ((ChangeableInstance) processGraph).getTemplate();
			isInstance = true;
		} else {
			template = (ChangeableTemplate) processGraph;
		}
		// Stays null unless the start-node branch runs. The dispatch below passes it on only when
		// startNode is true.
		Set<ProcessModelParameter> newProcessInputParameters = null;

		if (startNode) {
			Set<ProcessModelParameter> processInputParameters = template
					.getParameters(AccessType.READ);
			newProcessInputParameters = new HashSet<ProcessModelParameter>();
			ProcessModelParameter oldParam = null;

			// Parameters are matched to the data element by name only. Every other read parameter
			// is copied unchanged. The matching one is held back so that its name, type, UDT name
			// and identifier ID can be carried over to its replacement.
			for (ProcessModelParameter processInputParameter : processInputParameters) {
				if (!processInputParameter.getName()
						.equals(dataElement.getName())) {
					newProcessInputParameters.add(processInputParameter);
				} else {
					oldParam = processInputParameter;
				}
			}
			//fixed input for instance is always just optional flag
			boolean isPIN = false;
			// Precondition: a read parameter named like the data element must exist. Otherwise
			// oldParam is still null here and this call throws a NullPointerException.
			String newName = oldParam.getName();
			AdeptDataType newType = oldParam.getDataType();
			String newUDTName = oldParam.getUDTName();
			UUID newIdentifierID = oldParam.getIdentifierID();

			ProcessModelFactory pmf;
			try {
				// The lookup's checked ServiceNotKnownException is rethrown unchecked so
				// performOperation declares nothing. By this point the edge itself has already
				// been updated.
				pmf = ModelFactoryRegistry
						.getModelFactoryRegistry().getProcessModelFactory(
								MY_INSTANCE_NAME);
			} catch (ServiceNotKnownException snke) {
				throw new RTServiceNotKnownException(snke);
			}

			String description = "Process input parameter to supply data element '";
			description += newName;
			description += "'";

			// The replacement differs from the old parameter only in the optional flag and the
			// regenerated description. The virtual flag is kept, the failure flag is false, and the
			// last four arguments are null.
			ProcessModelParameter newProcessInputParameter = pmf
					.createProcessModelParameter(newName, description,
							newType, newUDTName, newIdentifierID, isOptional, oldParam.isVirtual(),
							isPIN, null, null, null, null);

			// A HashSet holds the result. The order of the rebuilt parameters is not kept.
			newProcessInputParameters.add(newProcessInputParameter);
		}

		// Likewise stays null unless endNode is true.
		Set<ProcessModelParameter> newProcessOutputParameters = null;
		if (endNode) {
			Set<ProcessModelParameter> processOutputParameters = template
					.getParameters(AccessType.WRITE);
			newProcessOutputParameters = new HashSet<ProcessModelParameter>();
			ProcessModelParameter oldParam = null;
			// Same name matching as for inputs, applied to the write parameters of the end node.
			for (ProcessModelParameter processOutputParameter : processOutputParameters) {
				if (!processOutputParameter.getName().equals(
						dataElement.getName())) {
					newProcessOutputParameters.add(processOutputParameter);
				} else {
					oldParam = processOutputParameter;
				}
			}
			//fixed output for instance is always just optional flag
			boolean isPON = false;
			// Same precondition: a write parameter named like the data element must exist, or
			// oldParam is null here.
			String newName = oldParam.getName();
			AdeptDataType newType = oldParam.getDataType();
			String newUDTName = oldParam.getUDTName();
			UUID newIdentifierID = oldParam.getIdentifierID();

			ProcessModelFactory pmf;
			try {
				pmf = ModelFactoryRegistry
						.getModelFactoryRegistry().getProcessModelFactory(
								MY_INSTANCE_NAME);
			} catch (ServiceNotKnownException snke) {
				throw new RTServiceNotKnownException(snke);
			}

			String description = "Process output parameter to supply data element '";
			description += newName;
			description += "'";

			// Mirrors the input case: the virtual flag is kept and isPON (false) is the failure
			// flag, so only optional changes.
			ProcessModelParameter newProcessOutputParameter = pmf
					.createProcessModelParameter(newName, description,
							newType, newUDTName, newIdentifierID, isOptional, oldParam.isVirtual(), isPON,
							null, null, null, null);

			newProcessOutputParameters.add(newProcessOutputParameter);

		}
		// Instances go through UpdateInstance with InstanceProperty values, templates through
		// UpdateTemplate with TemplateProperty values. Only the rebuilt parameter sets are passed
		// and named; the other arguments stay null.
		if (isInstance){
			if (startNode) {
				if (endNode) {
					UpdateInstance.performOperation((ChangeableInstance) processGraph,
							null, null,
							newProcessInputParameters,
							newProcessOutputParameters,
							updateManager,
							InstanceProperty.INPUT_PARAMETER,
							InstanceProperty.OUTPUT_PARAMETER);
				} else {
					UpdateInstance.performOperation((ChangeableInstance) processGraph,
							null, null,
							newProcessInputParameters,
							null, updateManager,
							InstanceProperty.INPUT_PARAMETER);
				}
			} else {
				// Reached only with endNode true, because the caller invokes this method only when
				// one of the flags is set.
				UpdateInstance.performOperation((ChangeableInstance) processGraph,
						null, 
						null, null,
						newProcessOutputParameters,
						updateManager,
						InstanceProperty.OUTPUT_PARAMETER);
			}
		}else{
			if (startNode) {
				if (endNode) {
					// template is the same object as processGraph in this branch, so the cast
					// cannot fail.
					UpdateTemplate.performOperation((ChangeableTemplate) template,
							null, 
							null,
							null, 
							newProcessInputParameters,
							newProcessOutputParameters,
							updateManager,
							TemplateProperty.INPUT_PARAMETER,
							TemplateProperty.OUTPUT_PARAMETER);
				} else {
					UpdateTemplate.performOperation((ChangeableTemplate) template,
							null, 
							null,
							null, 
							newProcessInputParameters,
							null, updateManager,
							TemplateProperty.INPUT_PARAMETER);
				}
			} else {
				UpdateTemplate.performOperation((ChangeableTemplate) template,
						null, 
						null,
						null, 
						null,
						newProcessOutputParameters,
						updateManager,
						TemplateProperty.OUTPUT_PARAMETER);
			}
		}
	}

	/**
	 * Checks node, data element and edge in that order and stops at the first one missing. The
	 * entries carry no affected-element URIs because the element does not exist, only the raw ID.
	 */
	private static boolean enoughParameter(int nodeID, int dataElementID,
			AccessType type, Template template, CheckReport checkReport) {
		if (template.getNode(nodeID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						ResultType.FAILURE, new URI[] {},
						"TemplateNotContainNodeWithGivenId", BUNDLE,
						UpdateDataEdge.class, NonLocalisedString.nonLoc(nodeID));
			}

			return false;
		}
		if (template.getDataElement(dataElementID) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						ResultType.FAILURE, new URI[] {},
						"TemplateNotContainDataElementWithGivenId", BUNDLE,
						UpdateDataEdge.class,
						NonLocalisedString.nonLoc(dataElementID));
			}
			return false;
		}
		// An edge is keyed by node, data element and access type. The same node and element with
		// READ and with WRITE are two different edges.
		if (template.getDataEdge(nodeID, dataElementID, type) == null) {
			if (checkReport != null) {
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID,
						ResultType.FAILURE, new URI[] {},
						"TemplateNotContainDataEdge", BUNDLE,
						UpdateDataEdge.class);
			}
			return false;
		}
		return true;
	}

}
