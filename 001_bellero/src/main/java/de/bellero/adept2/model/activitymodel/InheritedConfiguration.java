package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.Configuration;

/**
 * A configuration that inherits the entries it does not hold itself from a parent configuration.
 */
public interface InheritedConfiguration
extends Configuration {
}
