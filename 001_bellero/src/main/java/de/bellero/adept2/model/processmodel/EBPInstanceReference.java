package de.bellero.adept2.model.processmodel;

import java.util.UUID;

/**
 * Identifies the execution of an executable business process: the node and iteration of a process
 * instance, with the services that execute it.
 */
public interface EBPInstanceReference {

	/** @return the ID of the process instance */
	UUID getInstanceID();

	/** @return the node ID */
	int getNodeID();

	/** @return the iteration of the node */
	int getNodeIteration();

	/** @return the ID of the instance's log, or {@code null} */
	UUID getInstanceLogId();

	/** @return the ID of the instance's base template */
	UUID getBaseTemplateID();
}
