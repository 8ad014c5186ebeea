package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * A data element of a process: a variable that nodes read and write.
 */
public interface DataElement
extends LocalisedString, UserAttributeContainer, PluginDataContainer {

	/** @return the data element ID */
	int getID();

	/** @return the name */
	String getName();

	/** @return the data type */
	AdeptDataType getDataType();

	/** @return the description */
	String getDescription();

	/** @return the name of the user-defined type, or {@code null} */
	String getUDTName();

	/** @return the ID of the icon */
	UUID getIconID();

	/** @return the identifier ID that the element is bound to */
	UUID getIdentifierID();

	/** @return whether the element is public */
	boolean isPublic();

	/** @return whether the element is virtual */
	boolean isVirtual();
}
