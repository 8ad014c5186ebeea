package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * An identifier of the activity repository: it names the kind of value that a parameter or a data
 * element holds.
 */
public interface Identifier
extends PluginDataContainer, UserAttributeContainer {
}
