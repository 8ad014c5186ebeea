package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;

/**
 * An activity as it is executed at a node.
 */
public interface ActivityInstance
extends ExecutableBusinessProcessInstance, AbstractActivity {

	/** @return the configuration of the activity */
	@Override
	ActivityConfiguration getConfiguration();

	/** @return the name of the node */
	String getName();

	/** @return the description of the activity at its node */
	String getDescription();

	/** @return the name of the process instance the activity runs in */
	String getProcessInstanceName();
}
