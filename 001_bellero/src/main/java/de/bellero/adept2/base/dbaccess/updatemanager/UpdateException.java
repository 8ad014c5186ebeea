package de.bellero.adept2.base.dbaccess.updatemanager;

/**
 * Thrown when the tables of a component cannot be brought to their latest version.
 */
public class UpdateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UpdateException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
