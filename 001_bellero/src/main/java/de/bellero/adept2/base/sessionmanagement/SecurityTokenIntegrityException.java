package de.bellero.adept2.base.sessionmanagement;

/**
 * Thrown when a security token does not carry a valid signature of the expected key.
 */
public class SecurityTokenIntegrityException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SecurityTokenIntegrityException( String message )
	{
		super( message );
	}

	public SecurityTokenIntegrityException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
