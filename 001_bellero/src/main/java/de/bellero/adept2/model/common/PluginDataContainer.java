package de.bellero.adept2.model.common;

import java.util.Map;
import java.util.Set;

/**
 * A model element that carries data of plug-ins: each plug-in data has an ID, and the supported
 * plug-ins list these IDs per extension point.
 */
public interface PluginDataContainer {

	/**
	 * @param pluginDataID the ID of a plug-in data
	 * @return the plug-in data stored under it, or {@code null}
	 */
	PluginData getPluginData(String pluginDataID);

	/** @return all plug-in data, by plug-in data ID */
	Map<String, PluginData> getPluginDatas();

	/** @return the supported plug-ins: the plug-in data IDs per extension point ID */
	Map<String, Set<String>> getSupportedPlugins();
}
