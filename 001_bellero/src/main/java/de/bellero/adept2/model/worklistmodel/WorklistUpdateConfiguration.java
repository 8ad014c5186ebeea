package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.filter.Filter;

import java.util.Map;

/**
 * How a client worklist is kept up to date: the intervals of updates by priority and when updates
 * are sent incrementally.
 */
public interface WorklistUpdateConfiguration {

	/** @return the number of items from which the update mode changes */
	int updateModeThreshold();

	/** @return the update intervals in milliseconds by priority */
	Map<Integer, Long> updateIntervals();

	/**
	 * @return the number of changes up to which updates are sent with their items, -1 for always;
	 *         beyond it the client is only told that an update is available
	 */
	int incrementalUpdateThreshold();

	/** @return the filter of the items shown, or {@code null} */
	Filter filter();

	/** @return the user attributes */
	Map<String, String> userAttributes();
}
