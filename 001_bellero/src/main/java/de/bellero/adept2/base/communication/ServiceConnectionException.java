package de.bellero.adept2.base.communication;

/**
 * Thrown when a remote service cannot be reached.
 */
public class ServiceConnectionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ServiceConnectionException( String message )
	{
		super( message );
	}

	public ServiceConnectionException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
