package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

import java.util.Set;
import java.util.UUID;

/**
 * An instance that can be changed: its change primitives change its own copy of the template.
 */
public interface ChangeableInstance
extends Instance, ChangePrimitives {

	/** @return the instance ID */
	UUID getID();

	/** @return the instance name */
	String getName();

	/**
	 * @param nodeID a node ID
	 * @param state the new state of the node
	 */
	void setNodeState(int nodeID, NodeState state);

	/** @param name the new name */
	void setName(String name);

	/** @param supervisorAgent the new supervisor agent */
	void setSupervisorAgent(QualifiedAgent supervisorAgent);

	/** @param inputParameters the new process input parameters */
	void setInputParameters(Set<ProcessModelParameter> inputParameters);

	/** @param outputParameters the new process output parameters */
	void setOutputParameters(Set<ProcessModelParameter> outputParameters);
}
