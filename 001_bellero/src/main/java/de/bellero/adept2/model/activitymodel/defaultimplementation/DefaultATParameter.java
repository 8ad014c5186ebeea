package de.bellero.adept2.model.activitymodel.defaultimplementation;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelParameter;

import java.util.Map;
import java.util.UUID;

/**
 * A parameter of an activity template: the values of a parameter, its developer description and
 * the description of its configuration.
 */
public class DefaultATParameter
extends DefaultProcessModelParameter
implements ATParameter {

	private static final long serialVersionUID = 1L;

	private final String developerDescription;

	private final ConfigurationDescription configurationDescription;

	/**
	 * @param name the name
	 * @param description the description
	 * @param developerDescription the developer description
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the identifier ID
	 * @param isOptional whether the parameter is optional
	 * @param isVirtual whether the parameter is virtual
	 * @param isFailure whether a missing value fails the process
	 * @param defaultValue the default value
	 * @param configurationDescription the description of the parameter's configuration
	 * @param configuration the parameter's configuration
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultATParameter(final String name, final String description, final String developerDescription,
		final AdeptDataType dataType, final String udtName, final UUID identifierID, final boolean isOptional,
		final boolean isVirtual, final boolean isFailure, final String defaultValue,
		final ConfigurationDescription configurationDescription, final ActivityConfiguration configuration,
		final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		super(name, description, dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue, configuration,
			pluginData, userAttributes);
		this.developerDescription = developerDescription;
		this.configurationDescription = configurationDescription;
	}

	/** @return the developer description */
	public String getDeveloperDescription() {
		return this.developerDescription;
	}

	/** @return the description of the parameter's configuration */
	public ConfigurationDescription getConfigurationDescription() {
		return this.configurationDescription;
	}
}
