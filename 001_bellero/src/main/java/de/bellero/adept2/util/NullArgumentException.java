package de.bellero.adept2.util;

/**
 * Thrown when an argument is <code>null</code> where a value is required.
 */
public class NullArgumentException extends IllegalArgumentException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param argumentName the name of the argument that is <code>null</code>
	 */
	public NullArgumentException( String argumentName )
	{
		super( "The argument '" + argumentName + "' must not be null." );
	}
}
