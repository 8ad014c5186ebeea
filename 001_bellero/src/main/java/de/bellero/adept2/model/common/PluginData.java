package de.bellero.adept2.model.common;

import java.util.Map;

/**
 * The data of one plug-in: name-value pairs.
 */
public interface PluginData {

	/** @return the ID of the plug-in the data belongs to */
	String getPluginID();

	/** @return the values of the plug-in, by name */
	Map<String, String> getPluginData();
}
