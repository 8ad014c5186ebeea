package de.bellero.adept2.base.configuration;

/**
 * Thrown when a configuration is missing, malformed or invalid.
 */
public class ConfigurationException extends AbortServiceException
{
	private static final long serialVersionUID = 1L;

	public ConfigurationException( String message )
	{
		super( message );
	}

	public ConfigurationException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
