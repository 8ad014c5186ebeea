package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * A reference to a configuration set in the activity repository.
 */
public interface CSReference
extends PluginDataContainer, UserAttributeContainer {
}
