package de.bellero.adept2.base.communication;

/**
 * Thrown when a message cannot be carried or processed by a communication stack.
 */
public class CommunicationStackException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CommunicationStackException( String message )
	{
		super( message );
	}

	public CommunicationStackException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
