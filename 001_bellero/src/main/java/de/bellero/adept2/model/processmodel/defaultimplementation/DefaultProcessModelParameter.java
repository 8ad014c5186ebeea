package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Map;
import java.util.UUID;

/**
 * A parameter of the in-memory model.
 */
public class DefaultProcessModelParameter
extends AbstractModelElement
implements ProcessModelParameter {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final String description;

	private final AdeptDataType dataType;

	private final String udtName;

	private final UUID identifierID;

	private final boolean optional;

	private final boolean virtual;

	private final boolean failure;

	private final String defaultValue;

	private final ActivityConfiguration configuration;

	/**
	 * @param name the name
	 * @param description the description
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the identifier ID
	 * @param isOptional whether the parameter is optional
	 * @param isVirtual whether the parameter is virtual
	 * @param isFailure whether a missing value fails the process
	 * @param defaultValue the default value
	 * @param configuration the configuration the parameter belongs to
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultProcessModelParameter(final String name, final String description, final AdeptDataType dataType,
		final String udtName, final UUID identifierID, final boolean isOptional, final boolean isVirtual,
		final boolean isFailure, final String defaultValue, final ActivityConfiguration configuration,
		final PluginDataContainer pluginDataContainer, final Map<String, String> userAttributes) {
		super(pluginDataContainer, userAttributes);
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.udtName = udtName;
		this.identifierID = identifierID;
		this.optional = isOptional;
		this.virtual = isVirtual;
		this.failure = isFailure;
		this.defaultValue = defaultValue;
		this.configuration = configuration;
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
	public AdeptDataType getDataType() {
		return this.dataType;
	}

	@Override
	public String getUDTName() {
		return this.udtName;
	}

	@Override
	public UUID getIdentifierID() {
		return this.identifierID;
	}

	@Override
	public boolean isOptional() {
		return this.optional;
	}

	@Override
	public boolean isVirtual() {
		return this.virtual;
	}

	@Override
	public boolean isFailure() {
		return this.failure;
	}

	@Override
	public String getDefaultValue() {
		return this.defaultValue;
	}

	@Override
	public ActivityConfiguration getConfiguration() {
		return this.configuration;
	}

	/** @return the name, the text of the parameter in messages */
	@Override
	public String toString() {
		return "'" + this.name + "'";
	}
}
