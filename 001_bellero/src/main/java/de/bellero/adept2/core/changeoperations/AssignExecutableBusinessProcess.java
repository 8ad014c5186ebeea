/*
 * Rebinds a node of a template or instance to an executable business process. The steps run in
 * this order. It finds the first connector number above every connector the node or its data edges
 * use. It builds a new connector mapping that keeps the system-related entries and numbers the
 * activity parameters from that point. It updates the node with this mapping. Only then does it
 * bind each parameter to a data element, either by moving an existing data edge or by inserting
 * new elements and edges. If an update manager is given, change events follow.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Assigns an executable business process to a node: each of the given parameters gets a connector of
 * the node and is bound to a data element, an existing one (a data edge the node already has to it
 * moves to the parameter's connector) or a new one named and typed like the parameter.
 */
public class AssignExecutableBusinessProcess {

	private static final String MY_INSTANCE_NAME = "AssignExecutableBusinessProcess";

	protected static final Logger logger = LoggerTools.getLogger(AssignExecutableBusinessProcess.class);

	/**
	 * @param session the session
	 * @param processGraph the template or instance
	 * @param node the node
	 * @param ebp the executable business process
	 * @param paramsWithoutDEs the parameters that get new data elements, per access type
	 * @param paramsWithExistingDEs the parameters bound to existing data elements (by ID), per access
	 *          type
	 * @param updateManager the update manager, may be {@code null}
	 */
	protected static void performOperation(final SessionToken session, final ChangePrimitives processGraph, final Node node,
		final ExecutableBusinessProcess ebp, final Map<AccessType, Map<ProcessModelParameter, DataMappingType>> paramsWithoutDEs,
		final Map<AccessType, Map<ProcessModelParameter, Integer>> paramsWithExistingDEs, final UpdateManager updateManager) {
		// The process graph must be a ChangeableInstance or a ChangeableTemplate, or this cast
		// throws a ClassCastException.
		final Template template = processGraph instanceof ChangeableInstance ? ((ChangeableInstance) processGraph).getTemplate()
			: (ChangeableTemplate) processGraph;
		final ProcessModelFactory pmf;
		try {
			pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		} catch (final ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}

		// The connectors of the new parameters come after every connector the node uses now.
		int nextConnector = 0;
		final Map<AccessType, Map<String, Integer>> mapping = new EnumMap<>(AccessType.class);
		// One counter covers all access types. Example: the node maps READ connectors 0 and 2, and
		// one of its data edges uses connector 3. nextConnector becomes 4, and three new
		// parameters get 4, 5 and 6.
		for (final AccessType type : AccessType.values()) {
			for (final int connector : node.getConnectorMapping(type).values()) {
				nextConnector = Math.max(nextConnector, connector + 1);
			}
			for (final int dataElementID : template.getDataElementsForNode(node.getID(), type)) {
				nextConnector = Math.max(nextConnector, template.getConnector(node.getID(), dataElementID, type) + 1);
			}
			// A LinkedHashMap keeps connectors in the order in which the parameters are added.
			mapping.put(type, new LinkedHashMap<>());
		}
		for (final AccessType type : AccessType.systemRelatedValues()) {
			mapping.get(type).putAll(node.getConnectorMapping(type));
		}
		// Activity-related mappings start out empty, so earlier parameter names of the node are
		// dropped. Parameters with existing data elements are numbered first, then those that get
		// new ones.
		for (final AccessType type : AccessType.activityRelatedValues()) {
			for (final ProcessModelParameter parameter : parameters(paramsWithExistingDEs, type).keySet()) {
				mapping.get(type).put(parameter.getName(), nextConnector++);
			}
			for (final ProcessModelParameter parameter : parameters(paramsWithoutDEs, type).keySet()) {
				mapping.get(type).put(parameter.getName(), nextConnector++);
			}
		}
		// Copies the node's values and changes only the process and the connector mapping.
		final Node values = pmf.createNode(node.getID(), node.getName(), node.getDescription(), node.getStaffAssignmentRule(), ebp,
			node.isAutoStartEnabled(), node.getIconID(), node.getGroupName(), node.getGroupExecutionContext(), mapping, null, null,
			null, null);
		logger.info("calling ChangePrimitive updateNode");
		// Only these two properties are taken from the copy.
		processGraph.updateNode(values, NodeProperty.EXECUTABLE_BUSINESS_PROCESS, NodeProperty.CONNECTOR_PARAMETER_MAPPING);
		// The node is read back after the update, and this node is the one the new data edges
		// attach to and the events name.
		final Node updated = template.getNode(node.getID());

		for (final AccessType type : AccessType.activityRelatedValues()) {
			for (final Map.Entry<ProcessModelParameter, Integer> entry : parameters(paramsWithExistingDEs, type).entrySet()) {
				final ProcessModelParameter parameter = entry.getKey();
				final DataElement dataElement = template.getDataElement(entry.getValue().intValue());
				// The node has no edge of this type to the element yet, so a new edge is inserted,
				// and the remapping below is skipped.
				if (template.getDataEdge(node.getID(), dataElement.getID(), type) == null) {
					InsertDataEdge.performOperation(session, processGraph, updated, dataElement, parameter, type, updateManager);
					continue;
				}
				// The existing edge moves to the connector of the parameter's name, and then only
				// its optional flag is taken from the parameter.
				processGraph.reMapDataElement(dataElement.getID(), node.getID(), type, parameter.getName());
				processGraph.updateDataEdge(node.getID(), dataElement.getID(), type,
					pmf.createDataEdge(type, parameter.isOptional(), null), DataEdgeProperty.OPTIONAL);
				// An identifier that is already set is kept. Otherwise it is set from the
				// parameter, and all other values are copied over unchanged.
				if (dataElement.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET)) {
					UpdateDataElement.performOperation(session, processGraph,
						pmf.createDataElement(dataElement.getID(), dataElement.getName(), dataElement.getDataType(),
							dataElement.getDescription(), dataElement.getUDTName(), dataElement.getIconID(), parameter.getIdentifierID(),
							dataElement.isPublic(), dataElement.isVirtual(), null, null, null),
						updateManager, DataElementProperty.IDENTIFIER);
				}
			}
			for (final ProcessModelParameter parameter : parameters(paramsWithoutDEs, type).keySet()) {
				DataElement dataElement = pmf.createDataElement(Integer.MIN_VALUE, parameter.getName(), parameter.getDataType(),
					parameter.getDescription(), parameter.getUDTName(), null, parameter.getIdentifierID(), false,
					parameter.isVirtual(), null, null, null);
				// The edge is attached to the element that the insertion returns, not to the
				// object built above.
				dataElement = InsertDataElement.performOperation(session, processGraph, dataElement, updateManager);
				InsertDataEdge.performOperation(session, processGraph, updated, dataElement, parameter, type, updateManager);
			}
		}

		// With no update manager, no events are fired.
		if (updateManager != null) {
			updateManager.firePropertyChange(updated, UpdateManager.NodeProperties.NODE_IN_DATA);
			updateManager.firePropertyChange(updated, UpdateManager.NodeProperties.NODE_OUT_DATA);
			updateManager.firePropertyChange(template, UpdateManager.ProcessProperties.PROCESS);
		}
	}

	private static <V> Map<ProcessModelParameter, V> parameters(final Map<AccessType, Map<ProcessModelParameter, V>> map,
		final AccessType type) {
		// A null outer map or a missing access type gives an empty map, so the callers' loops run
		// zero times.
		final Map<ProcessModelParameter, V> ret = map == null ? null : map.get(type);
		return ret == null ? Collections.emptyMap() : ret;
	}
}
