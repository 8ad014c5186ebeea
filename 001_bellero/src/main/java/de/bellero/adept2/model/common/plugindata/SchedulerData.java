package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.viewer.UnresolvedParameterReferenceException;

/**
 * The view of the plug-in data {@code SchedulerData} of a node (keys {@code DueDate},
 * {@code Complexity}). Times are in milliseconds; a negative due date counts from the activation of
 * the node, a positive one is a point in time.
 */
public interface SchedulerData {

	/**
	 * @return the due date, 0 if there is none
	 * @throws UnresolvedParameterReferenceException if the due date is a parameter reference
	 */
	long getDueDate()
	throws UnresolvedParameterReferenceException;

	/** @return the time the work takes, 0 if not given */
	long getComplexity();
}
