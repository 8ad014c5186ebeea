package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

/**
 * An activity template: an operation of an executable component as the layers of the activity
 * repository define it, ready to be put in a node.
 */
public interface ActivityTemplate
extends AbstractActivity, PluginDataContainer, UserAttributeContainer {
}
