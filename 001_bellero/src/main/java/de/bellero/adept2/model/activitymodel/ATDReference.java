package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * A reference to an activity template definition in the activity repository.
 */
public interface ATDReference
extends PluginDataContainer, UserAttributeContainer {
}
