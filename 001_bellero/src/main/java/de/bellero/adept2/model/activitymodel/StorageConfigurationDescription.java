package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;

import java.util.Map;

/**
 * A configuration description as one layer of the activity repository stores it.
 */
public interface StorageConfigurationDescription {

	/**
	 * @return the entries by name; a name mapped to {@code null} removes the entry of an earlier layer
	 */
	Map<String, ConfigurationEntry> getEntries();
}
