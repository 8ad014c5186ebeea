package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Helpers of the change operations: model objects with default values, and the mapping of changed
 * properties to the events of the {@link UpdateManager}.
 */
public final class ChangeOperationTools {

	private static final String MY_INSTANCE_NAME = "ChangeOperationTools";

	private ChangeOperationTools() {
	}

	private static ProcessModelFactory factory() {
		try {
			return ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
		} catch (final ServiceNotKnownException snke) {
			throw new RTServiceNotKnownException(snke);
		}
	}

	/**
	 * @param session the session
	 * @return a normal node without name, activity or parameters, to be added to a graph
	 */
	public static Node createSimpleNodeObject(final SessionToken session) {
		return factory().createNode(Integer.MIN_VALUE, "", "", "", null, false, null, "", null, null, null, null, null, null);
	}

	/**
	 * @param session the session
	 * @param type the edge type
	 * @return an edge of this type without edge code
	 */
	public static Edge createSimpleEdgeObject(final SessionToken session, final EdgeType type) {
		return factory().createEdge(type, Integer.MIN_VALUE, null);
	}

	/**
	 * @param session the session
	 * @param type the access type
	 * @return a mandatory data edge of this type
	 */
	public static DataEdge createSimpleDataEdgeObject(final SessionToken session, final AccessType type) {
		return factory().createDataEdge(type, false, null);
	}

	/**
	 * @param session the session
	 * @param name the name
	 * @param dataType the data type
	 * @return a data element, not public and not virtual, whose identifier is not set
	 */
	public static DataElement createSimpleDataElementObject(final SessionToken session, final String name,
		final AdeptDataType dataType) {
		return factory().createDataElement(Integer.MIN_VALUE, name, dataType, "", null, null,
			ProcessConstants.IDENTIFIER_NOT_SET, false, false, null, null, null);
	}

	/**
	 * @param session the session
	 * @param name the name, that of the data element the parameter supplies
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param isVirtual whether the parameter is virtual
	 * @param identifierID the identifier ID
	 * @param isInput whether it is a process input (else an output) parameter
	 * @return a mandatory process parameter
	 */
	public static ProcessModelParameter createSimpleProcessParameterObject(final SessionToken session, final String name,
		final AdeptDataType dataType, final String udtName, final boolean isVirtual, final UUID identifierID,
		final boolean isInput) {
		final String description = String.format("Process %s parameter to supply data element '%s'", isInput ? "input" : "output",
			name);
		return factory().createProcessModelParameter(name, description, dataType, udtName, identifierID, false, isVirtual, false,
			null, null, null, null);
	}

	/**
	 * Announces that the state of a node of an instance changed.
	 *
	 * @param updateManager the update manager
	 * @param instance the instance
	 * @param node the node
	 */
	public static void fireNodeStateChangedEvent(final UpdateManager updateManager, final ChangeableInstance instance,
		final Node node) {
		updateManager.firePropertyChange(node, UpdateManager.NodeProperties.NODE_STATE);
	}

	/**
	 * @param properties changed node properties
	 * @return the events for those that have one
	 */
	public static UpdateManager.NodeProperties[] getCorrespondingNodeProperties(final NodeProperty... properties) {
		final List<UpdateManager.NodeProperties> ret = new ArrayList<>();
		for (final NodeProperty property : properties) {
			switch (property) {
				case USER_ATTRIBUTE:
					ret.add(UpdateManager.NodeProperties.NODE_USER_ATTRIB);
					break;
				case SYSTEM_READ_PARAMS:
					ret.add(UpdateManager.NodeProperties.NODE_SYSTEM_READ_PARAMS);
					break;
				case SYSTEM_WRITE_PARAMS:
					ret.add(UpdateManager.NodeProperties.NODE_SYSTEM_WRITE_PARAMS);
					break;
				default:
					// no event for this property
					break;
			}
		}
		return ret.toArray(new UpdateManager.NodeProperties[ret.size()]);
	}

	/**
	 * @param properties changed data edge properties
	 * @return the events for those that have one
	 */
	public static UpdateManager.DataEdgeProperties[] getCorrespondingDataEdgeProperties(final DataEdgeProperty... properties) {
		final List<UpdateManager.DataEdgeProperties> ret = new ArrayList<>();
		for (final DataEdgeProperty property : properties) {
			if (property == DataEdgeProperty.OPTIONAL) {
				ret.add(UpdateManager.DataEdgeProperties.DATA_EDGE_OPTIONAL);
			} else if (property == DataEdgeProperty.USER_ATTRIBUTE) {
				ret.add(UpdateManager.DataEdgeProperties.DATA_EDGE_USER_ATTRIB);
			}
		}
		return ret.toArray(new UpdateManager.DataEdgeProperties[ret.size()]);
	}
}
