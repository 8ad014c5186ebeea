package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.List;
import java.util.Map;

/**
 * A service whose configuration can be read and changed while it runs.
 */
public interface ConfigurableService extends ADEPT2Service
{
	/**
	 * @return the current configuration values by key
	 */
	Map<String, String> getConfiguration( SessionToken session );

	/**
	 * @return the keys whose values can be changed with {@link #setConfigurationValue(SessionToken, String, String)}
	 */
	List<String> getChangeableConfigurationKeys( SessionToken session );

	/**
	 * Changes one configuration value.
	 *
	 * @throws ConfigurationException
	 *             if the key is not known or the value is not valid for it
	 */
	void setConfigurationValue( SessionToken session, String key, String value ) throws ConfigurationException;
}
