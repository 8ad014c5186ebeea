package de.bellero.adept2.model.common;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;

/**
 * Describes the entries a configuration may hold.
 */
public interface ConfigurationDescription {

	/**
	 * Describes one entry of a configuration.
	 */
	interface ConfigurationEntry
	extends PluginDataContainer, UserAttributeContainer {

		/** @return the data type of the value */
		AdeptDataType getDataType();

		/** @return whether the entry may be left without value */
		boolean isOptional();
	}

	/** @return the entries by name; an entry may map to {@code null} when it is only named */
	Map<String, ConfigurationEntry> getEntries();
}
