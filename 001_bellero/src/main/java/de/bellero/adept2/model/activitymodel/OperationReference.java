package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * A reference to an operation of an executable component in the activity repository.
 */
public interface OperationReference
extends PluginDataContainer, UserAttributeContainer {
}
