package de.bellero.adept2.base.configuration;

/**
 * Thrown when a service cannot be initialised or started and has to abort.
 */
public class AbortServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AbortServiceException( String message )
	{
		super( message );
	}

	public AbortServiceException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public AbortServiceException( Throwable cause )
	{
		super( cause );
	}
}
