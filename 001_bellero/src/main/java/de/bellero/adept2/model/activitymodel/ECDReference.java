package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * A reference to an executable component description in the activity repository.
 */
public interface ECDReference
extends PluginDataContainer, UserAttributeContainer {
}
