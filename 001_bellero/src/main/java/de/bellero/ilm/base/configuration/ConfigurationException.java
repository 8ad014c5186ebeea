package de.bellero.ilm.base.configuration;

import de.bellero.ilm.util.IlmException;

/**
 * A configuration value was refused, e.g. because the key cannot be changed or the value is not valid for it.
 */
public class ConfigurationException extends IlmException
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException()
	{
		super();
	}

	/**
	 * @param ce
	 *            the refusal of the service
	 */
	public ConfigurationException( de.bellero.adept2.base.configuration.ConfigurationException ce )
	{
		super( ce.getMessage(), ce );
	}
}
