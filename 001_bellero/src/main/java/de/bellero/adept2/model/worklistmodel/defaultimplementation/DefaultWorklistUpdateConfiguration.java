package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.io.Serializable;
import java.util.Map;

/**
 * How a client worklist of the in-memory worklist model is kept up to date.
 *
 * @param updateModeThreshold the number of items from which the update mode changes
 * @param updateIntervals the update intervals in milliseconds by priority
 * @param incrementalUpdateThreshold the number of changes up to which updates are incremental, -1 for always
 * @param filter the filter of the items shown, or {@code null}
 * @param userAttributes the user attributes
 */
public record DefaultWorklistUpdateConfiguration(int updateModeThreshold, Map<Integer, Long> updateIntervals,
	int incrementalUpdateThreshold, Filter filter, Map<String, String> userAttributes)
implements WorklistUpdateConfiguration, Serializable {
}
