/*
 * Holds one parameter's attributes in package-private fields; getters return them as held, and
 * each isXInherited method for a reference field is true exactly when that field is null. Optional
 * is a Boolean so that it can be inherited, and isOptional turns null into false. Virtual and
 * failure are primitives, so they start false and their inherited methods always return false:
 * every layer states them.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.defaultimplementation.AbstractModelElement;

import java.util.Map;
import java.util.UUID;

/**
 * A parameter of a stored layer of the activity repository. An attribute held as {@code null} is
 * inherited; the virtual and failure flags are always set.
 */
public class DefaultStorageParameter
extends AbstractModelElement
implements StorageActivityModelParameter {

	private static final long serialVersionUID = 1L;

	String name;

	String description;

	String developerDescription;

	AdeptDataType dataType;

	String udtName;

	UUID identifierID;

	Boolean optional;

	/**
	 * Primitive, so it can never be null; isVirtualInherited returns false to match, and the same
	 * holds for failure.
	 */
	boolean virtual;

	boolean failure;

	String defaultValue;

	StorageConfigurationDescription configurationDescription;

	StorageActivityConfiguration configuration;

	/**
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	DefaultStorageParameter(final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public boolean isDescriptionInherited() {
		return this.description == null;
	}

	@Override
	public String getDeveloperDescription() {
		return this.developerDescription;
	}

	@Override
	public boolean isDeveloperDescriptionInherited() {
		return this.developerDescription == null;
	}

	@Override
	public AdeptDataType getDataType() {
		return this.dataType;
	}

	/**
	 * No inherited check exists for the UDT name alone; isDataTypeInherited looks only at
	 * dataType.
	 */
	@Override
	public String getUDTName() {
		return this.udtName;
	}

	@Override
	public boolean isDataTypeInherited() {
		return this.dataType == null;
	}

	@Override
	public UUID getIdentifierID() {
		return this.identifierID;
	}

	@Override
	public boolean isIdentifierIDInherited() {
		return this.identifierID == null;
	}

	@Override
	public boolean isOptional() {
		// With optional == null this returns false while isOptionalInherited returns true, so the
		// inherited check has to come first.
		return Boolean.TRUE.equals(this.optional);
	}

	@Override
	public boolean isOptionalInherited() {
		return this.optional == null;
	}

	@Override
	public boolean isVirtual() {
		return this.virtual;
	}

	@Override
	public boolean isVirtualInherited() {
		return false;
	}

	@Override
	public boolean isFailure() {
		return this.failure;
	}

	@Override
	public boolean isFailureInherited() {
		return false;
	}

	@Override
	public String getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public boolean isDefaultValueInherited() {
		// Null means inherited, so a layer cannot state "no default value" apart from inheriting
		// one.
		return this.defaultValue == null;
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		return this.configurationDescription;
	}

	@Override
	public StorageActivityConfiguration getConfiguration() {
		return this.configuration;
	}
}
