package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.ActivityConfiguration;

/**
 * An activity configuration that inherits the entries it does not hold itself from a parent configuration.
 */
public interface InheritedActivityConfiguration
extends ActivityConfiguration, InheritedConfiguration {
}
