package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;

import java.util.Map;
import java.util.Set;

/**
 * An activity configuration as a layer of the activity repository stores it, or inheriting from a
 * parent.
 */
public class DefaultStorageActivityConfiguration
extends DefaultActivityConfiguration
implements StorageActivityConfiguration, InheritedActivityConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * @param parent the configuration inherited from, or {@code null}
	 * @param values the values by entry name, may be {@code null}
	 * @param fromInputParameters the input parameter names by entry name, may be {@code null}
	 * @param fromProcessConfigurations the process configuration entry names by entry name, may be
	 *          {@code null}
	 * @param fixedForChildren the entries later layers must not change, may be {@code null}
	 */
	public DefaultStorageActivityConfiguration(final ActivityConfiguration parent, final Map<String, String> values,
		final Map<String, String> fromInputParameters, final Map<String, String> fromProcessConfigurations,
		final Set<String> fixedForChildren) {
		super(parent, values, fromInputParameters, fromProcessConfigurations, fixedForChildren);
	}
}
