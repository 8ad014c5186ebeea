package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A configuration held in a map. It may inherit from a parent configuration: an entry it does not
 * hold itself is looked up in the parent.
 */
public class DefaultConfiguration
implements Configuration, Serializable {

	private static final long serialVersionUID = 1L;

	/** The configuration inherited from, or {@code null}. */
	protected final DefaultConfiguration parent;

	/** The values by entry name; a {@code null} value is an entry without value. */
	protected final Map<String, String> values = new HashMap<>();

	/** The names of the entries that later layers must not change. */
	protected final Set<String> fixedForChildren = new HashSet<>();

	/**
	 * @param parent the configuration inherited from, or {@code null}
	 * @param values the values by entry name, copied; may be {@code null}
	 * @param fixedForChildren the entries later layers must not change, copied; may be {@code null}
	 */
	public DefaultConfiguration(final Configuration parent, final Map<String, String> values,
		final Set<String> fixedForChildren) {
		this.parent = (DefaultConfiguration) parent;
		if (values != null) {
			this.values.putAll(values);
		}
		if (fixedForChildren != null) {
			this.fixedForChildren.addAll(fixedForChildren);
		}
	}

	/**
	 * @param name an entry name
	 * @return whether this configuration holds the entry itself, not through its parent
	 */
	protected boolean holdsLocally(final String name) {
		return this.values.containsKey(name);
	}

	/**
	 * @param name an entry name
	 * @return the value held here or, if the entry is not held here, in the parent
	 */
	protected String getValue(final String name) {
		if (this.parent == null || holdsLocally(name)) {
			return this.values.get(name);
		}
		return this.parent.getValue(name);
	}

	@Override
	public Collection<String> getAllEntries() {
		final Set<String> ret = new LinkedHashSet<>();
		if (this.parent != null) {
			ret.addAll(this.parent.getAllEntries());
		}
		ret.addAll(this.values.keySet());
		return ret;
	}

	/** @return the values held here, by entry name */
	public Map<String, String> getValues() {
		return this.values;
	}

	/** @return the names of the entries that later layers must not change */
	public Set<String> getFixedForChildren() {
		return this.fixedForChildren;
	}
}
