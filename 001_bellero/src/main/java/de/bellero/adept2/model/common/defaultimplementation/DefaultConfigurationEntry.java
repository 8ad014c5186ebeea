package de.bellero.adept2.model.common.defaultimplementation;

import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.defaultimplementation.AbstractModelElement;

import java.util.Map;

/**
 * One entry of a configuration description.
 */
public class DefaultConfigurationEntry
extends AbstractModelElement
implements ConfigurationEntry, UserAttributeContainer {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final String description;

	private final AdeptDataType dataType;

	private final boolean optional;

	private final String[] restrictions;

	/**
	 * @param name the entry name
	 * @param description the description
	 * @param dataType the data type of the value
	 * @param isOptional whether the entry may be left without value
	 * @param restrictions the values allowed, empty for any
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultConfigurationEntry(final String name, final String description, final AdeptDataType dataType,
		final boolean isOptional, final String[] restrictions, final PluginDataContainer pluginData,
		final Map<String, String> userAttributes) {
		super(pluginData, userAttributes);
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.optional = isOptional;
		this.restrictions = restrictions == null ? new String[0] : restrictions.clone();
	}

	/** @return the entry name */
	public String getName() {
		return this.name;
	}

	/** @return the description */
	public String getDescription() {
		return this.description;
	}

	@Override
	public AdeptDataType getDataType() {
		return this.dataType;
	}

	@Override
	public boolean isOptional() {
		return this.optional;
	}

	/** @return the values allowed, empty for any */
	public String[] getRestrictions() {
		return this.restrictions.clone();
	}
}
