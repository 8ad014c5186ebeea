/*
 * Holds one parameter template's attributes in package-private fields; getters return them as
 * held, and each isXInherited method is true exactly when its field is null. Unlike
 * DefaultStorageParameter, the flags optional, virtual and failure are Boolean and their getters
 * return the Boolean unchanged, null included. The UDT name also has its own inherited check here.
 * The template name has no inherited check, and neither does the configuration description or the
 * configuration. The configuration is typed StorageConfiguration rather than an activity
 * configuration.
 */
package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.defaultimplementation.AbstractModelElement;

import java.util.Map;
import java.util.UUID;

/**
 * A parameter template of a stored layer of the activity repository. An attribute held as
 * {@code null} is inherited.
 */
public class DefaultStorageParameterTemplate
extends AbstractModelElement
implements StorageParameterTemplate {

	private static final long serialVersionUID = 1L;

	String templateName;

	String templateDescription;

	/**
	 * Null means the access type is inherited; getAccessType then returns null too.
	 */
	AccessType accessType;

	String name;

	String description;

	AdeptDataType dataType;

	String udtName;

	UUID identifierID;

	Boolean optional;

	Boolean virtual;

	Boolean failure;

	String defaultValue;

	StorageConfigurationDescription configurationDescription;

	StorageConfiguration configuration;

	/**
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	DefaultStorageParameterTemplate(final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
	}

	@Override
	public String getTemplateName() {
		// Has no inherited check and is returned as held, null included.
		return this.templateName;
	}

	@Override
	public String getTemplateDescription() {
		return this.templateDescription;
	}

	@Override
	public boolean isTemplateDescriptionInherited() {
		return this.templateDescription == null;
	}

	@Override
	public AccessType getAccessType() {
		return this.accessType;
	}

	@Override
	public boolean isAccessTypeInherited() {
		return this.accessType == null;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isNameInherited() {
		return this.name == null;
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
	public AdeptDataType getDataType() {
		return this.dataType;
	}

	@Override
	public boolean isDataTypeInherited() {
		return this.dataType == null;
	}

	@Override
	public String getUDTName() {
		return this.udtName;
	}

	@Override
	public boolean isUDTNameInherited() {
		// Checked on its own, unlike in DefaultStorageParameter, so a template can inherit the UDT
		// name while setting the data type.
		return this.udtName == null;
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
	public Boolean isOptional() {
		// Returns null when inherited, so a caller that unboxes the result into a boolean must
		// first check isOptionalInherited or test for null; isVirtual and isFailure below behave
		// the same way.
		return this.optional;
	}

	@Override
	public boolean isOptionalInherited() {
		return this.optional == null;
	}

	@Override
	public Boolean isVirtual() {
		return this.virtual;
	}

	@Override
	public boolean isVirtualInherited() {
		return this.virtual == null;
	}

	@Override
	public Boolean isFailure() {
		return this.failure;
	}

	@Override
	public boolean isFailureInherited() {
		return this.failure == null;
	}

	@Override
	public String getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public boolean isDefaultValueInherited() {
		// Null means inherited, so only a non-null value overrides the earlier layer's default.
		return this.defaultValue == null;
	}

	@Override
	public StorageConfigurationDescription getConfigurationDescription() {
		return this.configurationDescription;
	}

	@Override
	public StorageConfiguration getConfiguration() {
		return this.configuration;
	}
}
