package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfiguration;

import java.util.Map;
import java.util.Set;

/**
 * A configuration as a layer of the activity repository stores it, or inheriting from a parent.
 */
public class DefaultStorageConfiguration
extends DefaultConfiguration
implements StorageConfiguration, InheritedConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * @param parent the configuration inherited from, or {@code null}
	 * @param values the values by entry name, may be {@code null}
	 * @param fixedForChildren the entries later layers must not change, may be {@code null}
	 */
	public DefaultStorageConfiguration(final Configuration parent, final Map<String, String> values,
		final Set<String> fixedForChildren) {
		super(parent, values, fixedForChildren);
	}
}
