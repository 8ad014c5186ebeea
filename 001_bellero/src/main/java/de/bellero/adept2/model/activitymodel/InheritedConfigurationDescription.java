package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ConfigurationDescription;

/**
 * A configuration description that inherits the entries it does not hold itself from a parent description.
 */
public interface InheritedConfigurationDescription
extends ConfigurationDescription {
}
