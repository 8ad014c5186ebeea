package de.bellero.adept2.base.licensing;

/**
 * Thrown when a licence, its activation or its use is not valid. The code tells where the check failed.
 */
public class InvalidLicenceException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int code;

	public InvalidLicenceException( String message, int code )
	{
		super( String.format( "%s (licence error %d)", message, code ) );
		this.code = code;
	}

	public InvalidLicenceException( int code )
	{
		super( String.format( "The licence is not valid (licence error %d).", code ) );
		this.code = code;
	}

	public InvalidLicenceException( String message )
	{
		super( message );
		this.code = 0;
	}

	/**
	 * @return the code of the failed check, 0 if none was given
	 */
	public int getCode()
	{
		return code;
	}
}
