package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * The description of an icon of the activity repository, as it is stored and changed there.
 */
public interface ChangeableIconDescriptor
extends IconDescriptor, PluginDataContainer, UserAttributeContainer {
}
