package de.bellero.adept2.base.configuration;

import org.apache.commons.configuration2.Configuration;

/**
 * Checks a component's configuration as a whole, beyond its single keys. Named in the component's
 * {@link ConfigurationDescription}; a subclass needs a constructor without arguments. This base class
 * accepts every configuration.
 */
public class ConfigurationValidator
{
	/**
	 * Checks the configuration.
	 *
	 * @throws ConfigurationException if the configuration is not valid
	 */
	protected void validate( Configuration configuration ) throws ConfigurationException
	{
	}

	/**
	 * Runs the check of {@link #validate(Configuration)}; called by the configuration manager.
	 */
	public final void check( Configuration configuration ) throws ConfigurationException
	{
		validate( configuration );
	}
}
