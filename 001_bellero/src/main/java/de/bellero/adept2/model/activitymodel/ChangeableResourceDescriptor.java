package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * The description of a resource file of the activity repository, as it is stored and changed there.
 */
public interface ChangeableResourceDescriptor
extends PluginDataContainer, UserAttributeContainer {
}
