package de.bellero.adept2.model.activitymodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.UUID;

/**
 * A parameter template as one layer of the activity repository stores it; an attribute the layer does
 * not set ({@code null}) is inherited from the earlier layer.
 */
public interface StorageParameterTemplate
extends PluginDataContainer, UserAttributeContainer {

	/** @return the name of the template */
	String getTemplateName();

	/** @return the description of the template */
	String getTemplateDescription();

	/** @return whether the description of the template is inherited */
	boolean isTemplateDescriptionInherited();

	/** @return the access type of the parameters made from the template */
	AccessType getAccessType();

	/** @return whether the access type is inherited */
	boolean isAccessTypeInherited();

	/** @return the name of the parameters made from the template */
	String getName();

	/** @return whether the name is inherited */
	boolean isNameInherited();

	/** @return the description of the parameters */
	String getDescription();

	/** @return whether the description is inherited */
	boolean isDescriptionInherited();

	/** @return the data type of the parameters */
	AdeptDataType getDataType();

	/** @return whether the data type is inherited */
	boolean isDataTypeInherited();

	/** @return the name of the user-defined type */
	String getUDTName();

	/** @return whether the name of the user-defined type is inherited */
	boolean isUDTNameInherited();

	/** @return the identifier ID of the parameters */
	UUID getIdentifierID();

	/** @return whether the identifier ID is inherited */
	boolean isIdentifierIDInherited();

	/** @return whether the parameters are optional, {@code null} if inherited */
	Boolean isOptional();

	/** @return whether the optional flag is inherited */
	boolean isOptionalInherited();

	/** @return whether the parameters are virtual, {@code null} if inherited */
	Boolean isVirtual();

	/** @return whether the virtual flag is inherited */
	boolean isVirtualInherited();

	/** @return whether a missing value fails the process, {@code null} if inherited */
	Boolean isFailure();

	/** @return whether the failure flag is inherited */
	boolean isFailureInherited();

	/** @return the default value of the parameters */
	String getDefaultValue();

	/** @return whether the default value is inherited */
	boolean isDefaultValueInherited();

	/** @return the description of the parameters' configuration, or {@code null} */
	StorageConfigurationDescription getConfigurationDescription();

	/** @return the parameters' configuration, or {@code null} */
	StorageConfiguration getConfiguration();
}
