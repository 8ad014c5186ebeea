package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * A parameter as one layer of the activity repository (operation or activity template definition)
 * stores it; an attribute the layer does not set is inherited from the earlier layer.
 */
public interface StorageActivityModelParameter
extends PluginDataContainer, UserAttributeContainer {

	/** @return the parameter name */
	String getName();

	/** @return the description, or {@code null} if inherited */
	String getDescription();

	/** @return whether the description is inherited */
	boolean isDescriptionInherited();

	/** @return the developer description, or {@code null} if inherited */
	String getDeveloperDescription();

	/** @return whether the developer description is inherited */
	boolean isDeveloperDescriptionInherited();

	/** @return the data type, or {@code null} if inherited */
	AdeptDataType getDataType();

	/** @return the name of the user-defined type, or {@code null} */
	String getUDTName();

	/** @return whether the data type is inherited */
	boolean isDataTypeInherited();

	/** @return the identifier ID, or {@code null} if inherited */
	UUID getIdentifierID();

	/** @return whether the identifier ID is inherited */
	boolean isIdentifierIDInherited();

	/** @return whether the parameter is optional; {@code false} if inherited */
	boolean isOptional();

	/** @return whether the optional flag is inherited */
	boolean isOptionalInherited();

	/** @return whether the parameter is virtual */
	boolean isVirtual();

	/** @return whether the virtual flag is inherited; it is always set, so never */
	boolean isVirtualInherited();

	/** @return whether a missing value fails the process */
	boolean isFailure();

	/** @return whether the failure flag is inherited; it is always set, so never */
	boolean isFailureInherited();

	/** @return the default value, or {@code null} if inherited */
	String getDefaultValue();

	/** @return whether the default value is inherited */
	boolean isDefaultValueInherited();

	/** @return the description of the parameter's configuration, or {@code null} */
	StorageConfigurationDescription getConfigurationDescription();

	/** @return the parameter's configuration, or {@code null} */
	StorageActivityConfiguration getConfiguration();
}
