package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.processmodel.Instance;

import java.util.UUID;

/**
 * An instance as it is executed.
 */
public interface ExecutableInstance
extends Instance {

	/** @return the instance ID */
	UUID getID();

	/** @return the instance name */
	String getName();
}
