package de.bellero.adept2.base.security;

/**
 * Thrown when an agent or a service cannot be authenticated.
 */
public class AuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AuthenticationException( String message )
	{
		super( message );
	}

	public AuthenticationException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
