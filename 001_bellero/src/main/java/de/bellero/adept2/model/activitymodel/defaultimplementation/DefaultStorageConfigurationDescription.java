package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.defaultimplementation.DefaultConfigurationDescription;

import java.util.Map;

/**
 * A configuration description as a layer of the activity repository stores it, or inheriting from
 * a parent.
 */
public class DefaultStorageConfigurationDescription
extends DefaultConfigurationDescription
implements StorageConfigurationDescription, InheritedConfigurationDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * @param parent the description inherited from, or {@code null}
	 * @param entries the entries by name, may be {@code null}
	 */
	public DefaultStorageConfigurationDescription(final ConfigurationDescription parent,
		final Map<String, ConfigurationEntry> entries) {
		super(parent, entries);
	}
}
