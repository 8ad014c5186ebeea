package de.bellero.adept2.base.service;

/**
 * Thrown when a service fails inside, for reasons the caller cannot mend.
 */
public class InternalServiceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public InternalServiceException( String message )
	{
		super( message );
	}

	public InternalServiceException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
