package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.ActivityConfiguration;

/**
 * An activity as it is executed at a node.
 */
public interface ActivityInstance
extends ExecutableBusinessProcessInstance {

	/** @return the configuration of the activity */
	ActivityConfiguration getConfiguration();
}
