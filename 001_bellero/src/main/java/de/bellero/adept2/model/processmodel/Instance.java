package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

import java.util.UUID;

/**
 * A process instance: a template being executed, with a state per node.
 */
public interface Instance {

	/** @return the ID of the instance */
	UUID getID();

	/** @return the ID of the log of the instance, which keys the data it keeps, or {@code null} if it keeps none */
	UUID getLogID();

	/** @return the name of the instance */
	String getName();

	/** @return the template of the instance, including the changes made to the instance */
	Template getTemplate();

	/**
	 * @param nodeID a node ID
	 * @return the state of the node
	 */
	NodeState getNodeState(int nodeID);
}
