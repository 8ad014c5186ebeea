/*
 * Creates the shared model parts (plug-in data, their containers, configurations, activity
 * configurations, configuration descriptions and their entries) as the in-memory default classes.
 * Each create method passes its arguments straight to one constructor. Configurations and
 * descriptions get a null parent, so they inherit nothing and look entries up only in their own
 * maps.
 */
package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;
import java.util.Set;

/**
 * The part of the in-memory model factories that creates the shared model parts.
 */
public abstract class DefaultCommonModelFactory
implements CommonModelFactory {

	@Override
	public PluginData createPluginData(final String pluginID, final Map<String, String> pluginData) {
		return new DefaultPluginData(pluginID, pluginData);
	}

	@Override
	public PluginDataContainer createPluginDataContainer(final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas) {
		return new SerialisablePluginDataContainer(supportedPlugins, pluginDatas);
	}

	@Override
	public Configuration createConfiguration(final Map<String, String> values) {
		// With a null fixed set no entries are fixed, and a null values map gives an empty
		// configuration, since the constructor copies only non-null maps.
		return new DefaultConfiguration(null, values, null);
	}

	@Override
	public ActivityConfiguration createActivityConfiguration(final Map<String, String> values,
		final Map<String, String> fromInputParameter, final Map<String, String> fromProcessConfiguration,
		final Set<String> fixedForChildren) {
		// The constructor copies each map, so later changes to the caller's maps do not reach the
		// configuration.
		return new DefaultActivityConfiguration(null, values, fromInputParameter, fromProcessConfiguration, fixedForChildren);
	}

	@Override
	public ConfigurationDescription createConfigurationDescription(final Map<String, ConfigurationEntry> entries) {
		// With a null parent, getEntries returns the held map itself, not a merged copy.
		return new DefaultConfigurationDescription(null, entries);
	}

	@Override
	public ConfigurationEntry createConfigurationEntry(final String name, final String description,
		final AdeptDataType dataType, final boolean isOptional, final String[] restrictions,
		final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		// The entry clones the restrictions; a null array becomes an empty one, meaning any value
		// is allowed.
		return new DefaultConfigurationEntry(name, description, dataType, isOptional, restrictions, pluginData, userAttributes);
	}
}
