package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

/**
 * A process instance: a template being executed, with a state per node.
 */
public interface Instance {

	/** @return the template of the instance, including the changes made to the instance */
	Template getTemplate();

	/**
	 * @param nodeID a node ID
	 * @return the state of the node
	 */
	NodeState getNodeState(int nodeID);
}
