package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.processmodel.Instance;

import java.util.UUID;

/**
 * A process instance as the execution manager executes it.
 */
public interface ExecutableInstance
extends Instance {

	/** @return the instance ID */
	UUID getID();

	/** @return the ID of the instance's log */
	UUID getLogID();

	/** @return the name */
	String getName();
}
