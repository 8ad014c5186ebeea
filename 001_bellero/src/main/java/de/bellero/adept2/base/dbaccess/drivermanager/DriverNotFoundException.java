package de.bellero.adept2.base.dbaccess.drivermanager;

/**
 * A JDBC driver class named by an application cannot be loaded.
 */
public class DriverNotFoundException
extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param driverClassName the name of the driver class
	 * @param cause why it cannot be loaded
	 */
	public DriverNotFoundException( String driverClassName, Throwable cause )
	{
		super( "The JDBC driver '" + driverClassName + "' was not found.", cause );
	}
}
