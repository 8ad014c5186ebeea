package de.bellero.adept2.util;

/**
 * Thrown when a data source cannot deliver or store data.
 */
public class DataSourceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataSourceException( String message )
	{
		super( message );
	}

	public DataSourceException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
