package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;

/**
 * What an application is given to execute an activity: the agent, the executable business process
 * instance, its data and the mode of execution.
 */
public interface ExecutionContext {

	/** @return how the activity is executed */
	ExecutionMode executionMode();

	/** @return the open enquiry about the activity, or {@code null} */
	Enquiry currentEnquiry();
}
