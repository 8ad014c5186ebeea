package de.bellero.adept2.util.xml;

/**
 * Thrown when an XML document cannot be parsed or does not match its schema.
 */
public class XMLFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XMLFormatException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public XMLFormatException( Throwable cause )
	{
		super( cause );
	}
}
