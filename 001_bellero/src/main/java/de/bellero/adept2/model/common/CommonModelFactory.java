package de.bellero.adept2.model.common;

import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;
import java.util.Set;

/**
 * Creates the parts that the process model and the activity model share: configurations, their
 * descriptions and plug-in data.
 */
public interface CommonModelFactory {

	/**
	 * @param pluginID the ID of the plug-in data
	 * @param pluginData the values of the plug-in, by name
	 * @return the plug-in data
	 */
	PluginData createPluginData(String pluginID, Map<String, String> pluginData);

	/**
	 * @param supportedPlugins the plug-in data IDs per extension point ID, may be {@code null}
	 * @param pluginDatas the plug-in data by ID, may be {@code null}
	 * @return the container
	 */
	PluginDataContainer createPluginDataContainer(Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas);

	/**
	 * @param values the values by entry name; a {@code null} value is an entry without value
	 * @return the configuration
	 */
	Configuration createConfiguration(Map<String, String> values);

	/**
	 * @param values the values by entry name; a {@code null} value is an entry without value
	 * @param fromInputParameter the entries taken from an input parameter: the parameter name by
	 *          entry name
	 * @param fromProcessConfiguration the entries taken from an entry of the process configuration:
	 *          that entry's name by entry name
	 * @param fixedForChildren the names of the entries that later layers must not change
	 * @return the configuration
	 */
	ActivityConfiguration createActivityConfiguration(Map<String, String> values, Map<String, String> fromInputParameter,
		Map<String, String> fromProcessConfiguration, Set<String> fixedForChildren);

	/**
	 * @param entries the entries by name
	 * @return the configuration description
	 */
	ConfigurationDescription createConfigurationDescription(Map<String, ConfigurationEntry> entries);

	/**
	 * @param name the entry name
	 * @param description the description
	 * @param dataType the data type of the value
	 * @param isOptional whether the entry may be left without value
	 * @param restrictions the values allowed, empty for any
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the entry
	 */
	ConfigurationEntry createConfigurationEntry(String name, String description, AdeptDataType dataType,
		boolean isOptional, String[] restrictions, PluginDataContainer pluginData, Map<String, String> userAttributes);
}
