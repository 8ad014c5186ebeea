package de.bellero.adept2.model.activitymodel;

import java.util.Map;
import java.util.Set;

/**
 * A configuration as one layer of the activity repository stores it.
 */
public interface StorageConfiguration {

	/**
	 * @return the values of this layer by entry name; a {@code null} value is an entry without value
	 */
	Map<String, String> getValues();

	/** @return the names of the entries that later layers must not change */
	Set<String> getFixedForChildren();
}
