package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A serialisable {@link PluginDataContainer} that holds its plug-in data in maps.
 */
public class SerialisablePluginDataContainer
implements PluginDataContainer, Serializable {

	private static final long serialVersionUID = 1L;

	/** The supported plug-ins: plug-in data IDs per extension point ID. */
	protected final Map<String, Set<String>> supportedPlugins = new HashMap<>();

	/** The plug-in data per plug-in data ID. */
	protected final Map<String, PluginData> pluginDatas = new HashMap<>();

	/** Creates an empty container. */
	public SerialisablePluginDataContainer() {
	}

	/**
	 * Creates a container holding copies of the given maps.
	 *
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 */
	public SerialisablePluginDataContainer(final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas) {
		if (supportedPlugins != null) {
			for (final Map.Entry<String, Set<String>> entry : supportedPlugins.entrySet()) {
				this.supportedPlugins.put(entry.getKey(), new HashSet<>(entry.getValue()));
			}
		}
		if (pluginDatas != null) {
			this.pluginDatas.putAll(pluginDatas);
		}
	}

	@Override
	public PluginData getPluginData(final String pluginDataID) {
		return this.pluginDatas.get(pluginDataID);
	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		return this.pluginDatas;
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		return this.supportedPlugins;
	}
}
