package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The data of one plug-in, held in a map.
 */
public class DefaultPluginData
implements PluginData, Serializable {

	private static final long serialVersionUID = 1L;

	private final String pluginID;

	private final Map<String, String> pluginData = new HashMap<>();

	/**
	 * @param pluginID the ID of the plug-in data
	 * @param pluginData the values by name, copied; may be {@code null}
	 */
	public DefaultPluginData(final String pluginID, final Map<String, String> pluginData) {
		this.pluginID = pluginID;
		if (pluginData != null) {
			this.pluginData.putAll(pluginData);
		}
	}

	/** @return the ID of the plug-in data */
	public String getPluginID() {
		return this.pluginID;
	}

	@Override
	public Map<String, String> getPluginData() {
		return this.pluginData;
	}
}
