package de.bellero.adept2.core.updatemanager;

/**
 * Receives the changes made to process models, so that views of them (editors) can follow. The
 * change operations call it after each change; a {@code null} update manager means no events.
 */
public interface UpdateManager {

	/** Properties of a node that can change. */
	enum NodeProperties {
		/** The outgoing edges. */
		NODE_OUT_EDGES,
		/** The incoming edges. */
		NODE_IN_EDGES,
		/** The data elements read. */
		NODE_IN_DATA,
		/** The data elements written. */
		NODE_OUT_DATA,
		/** The node state. */
		NODE_STATE,
		/** The user attributes. */
		NODE_USER_ATTRIB,
		/** The system parameters read. */
		NODE_SYSTEM_READ_PARAMS,
		/** The system parameters written. */
		NODE_SYSTEM_WRITE_PARAMS,
		/** The plug-in data. */
		NODE_PLUG_IN_DATA
	}

	/** Properties of a process (template or instance) that can change. */
	enum ProcessProperties {
		/** The process as a whole. */
		PROCESS,
		/** Its data elements. */
		PROCESS_DATA_ELEMENT,
		/** Its user attributes. */
		PROCESS_USER_ATTRIB,
		/** Its plug-in data. */
		PROCESS_PLUG_IN_DATA
	}

	/** Properties of a data element that can change. */
	enum DataElementProperties {
		/** The nodes reading it. */
		DE_READERS,
		/** The nodes writing it. */
		DE_WRITERS,
		/** The nodes reading it as system data. */
		DE_SYSTEM_READERS,
		/** The nodes writing it as system data. */
		DE_SYSTEM_WRITERS,
		/** The identifier. */
		DE_IDENTIFIER,
		/** The user attributes. */
		DE_USER_ATTRIB,
		/** The plug-in data. */
		DE_PLUG_IN_DATA
	}

	/** Properties of a data edge that can change. */
	enum DataEdgeProperties {
		/** Whether it is optional. */
		DATA_EDGE_OPTIONAL,
		/** The user attributes. */
		DATA_EDGE_USER_ATTRIB
	}

	/** Properties of an edge that can change. */
	enum EdgeProperties {
		/** The label (edge code). */
		EDGE_LABEL
	}

	/** Properties of an activity that can change. */
	enum ActivityProperties {
		/** The user attributes. */
		ACTIVITY_USER_ATTRIB
	}

	/**
	 * Announces a change.
	 *
	 * @param element the changed model element (node, edge, data element, data edge, template,
	 *          instance or attribute container)
	 * @param property the changed property, one of the constants of the nested enums
	 */
	void firePropertyChange(Object element, Object property);
}
