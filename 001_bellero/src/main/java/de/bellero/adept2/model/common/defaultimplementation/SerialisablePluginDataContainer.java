package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A serialisable {@link PluginDataContainer} that holds its plug-in data in maps.
 */
public class SerialisablePluginDataContainer
implements PluginDataContainer, UserAttributeContainer, Serializable {

	private static final long serialVersionUID = 1L;

	/** The supported plug-ins: plug-in data IDs per extension point ID. */
	protected final Map<String, Set<String>> supportedPlugins = new HashMap<>();

	/** The plug-in data per plug-in data ID. */
	protected final Map<String, PluginData> pluginDatas = new HashMap<>();

	private final Map<String, String> userAttributes = new HashMap<>();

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

	@Override
	public Map<String, String> getUserAttributes() {
		return this.userAttributes;
	}

	/**
	 * Compares the values that a subclass adds. Containers are equal when this hook holds and
	 * their plug-in data are equal; the hook holds only for the same object unless a subclass
	 * compares its values.
	 *
	 * @param obj the object to compare with
	 * @return whether the subclass values are equal
	 */
	public boolean subEquals(final Object obj) {
		return this == obj;
	}

	/**
	 * @return the hash code of the values that a subclass adds, consistent with
	 *         {@link #subEquals(Object)}
	 */
	public int subHashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof SerialisablePluginDataContainer) || !subEquals(obj)) {
			return false;
		}
		final SerialisablePluginDataContainer other = (SerialisablePluginDataContainer) obj;
		return this.supportedPlugins.equals(other.supportedPlugins) && this.pluginDatas.equals(other.pluginDatas);
	}

	@Override
	public int hashCode() {
		return subHashCode();
	}
}
