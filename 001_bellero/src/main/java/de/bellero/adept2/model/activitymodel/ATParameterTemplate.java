package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.UUID;

/**
 * A parameter template of an activity template: the pattern of parameters that a process designer may
 * add to the activity.
 */
public interface ATParameterTemplate
extends PluginDataContainer, UserAttributeContainer {

	/** @return the name of the template */
	String getTemplateName();

	/** @return the identifier ID of the parameters made from the template, or {@code null} */
	UUID getIdentifierID();
}
