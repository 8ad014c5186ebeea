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

	/**
	 * Rejects the configuration.
	 *
	 * @throws ConfigurationException always, with the message
	 */
	protected void rebuke( String message ) throws ConfigurationException
	{
		throw new ConfigurationException( message );
	}

	/**
	 * Rejects the value of a key.
	 *
	 * @throws ConfigurationException always, naming the key, its value and the reason
	 */
	protected void rebukeIllegalValue( Configuration configuration, String key, String reason ) throws ConfigurationException
	{
		rebuke( String.format( "The value '%s' of the configuration key '%s' is not valid: %s", configuration.getProperty( key ), key, reason ) );
	}

	/**
	 * Rejects the configuration for a missing key.
	 *
	 * @throws ConfigurationException always, naming the key
	 */
	protected void rebukeMissingValue( String key ) throws ConfigurationException
	{
		rebuke( String.format( "The configuration key '%s' is required but has no value.", key ) );
	}
}
