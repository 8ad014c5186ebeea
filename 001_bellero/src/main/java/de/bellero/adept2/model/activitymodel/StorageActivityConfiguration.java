package de.bellero.adept2.model.activitymodel;

import java.util.Map;

/**
 * An activity configuration as one layer of the activity repository stores it.
 */
public interface StorageActivityConfiguration
extends StorageConfiguration {

	/** @return the entries taken from input parameters: the parameter name by entry name */
	Map<String, String> getFromInputParameters();

	/** @return the entries taken from the process configuration: that entry's name by entry name */
	Map<String, String> getFromProcessConfigurations();
}
