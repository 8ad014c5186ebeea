package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.UUID;

/**
 * A subprocess given by a reference to a stored template.
 */
public interface ReferencedProcess
extends LightWeightProcess, PluginDataContainer, UserAttributeContainer {

	/** @return the ID of the referenced template */
	UUID getTemplateID();
}
