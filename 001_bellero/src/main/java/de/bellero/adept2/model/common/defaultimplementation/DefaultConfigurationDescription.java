package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ConfigurationDescription;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A configuration description held in a map. It may inherit from a parent description: the
 * entries it does not hold itself are those of the parent.
 */
public class DefaultConfigurationDescription
implements ConfigurationDescription, Serializable {

	private static final long serialVersionUID = 1L;

	private final ConfigurationDescription parent;

	private final Map<String, ConfigurationEntry> entries = new HashMap<>();

	/**
	 * @param parent the description inherited from, or {@code null}
	 * @param entries the entries by name, copied; may be {@code null}
	 */
	public DefaultConfigurationDescription(final ConfigurationDescription parent, final Map<String, ConfigurationEntry> entries) {
		this.parent = parent;
		if (entries != null) {
			this.entries.putAll(entries);
		}
	}

	@Override
	public Map<String, ConfigurationEntry> getEntries() {
		if (this.parent == null) {
			return this.entries;
		}
		final Map<String, ConfigurationEntry> ret = new HashMap<>(this.parent.getEntries());
		ret.putAll(this.entries);
		return ret;
	}
}
