package de.bellero.adept2.base.dbaccess.drivermanager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connects applications to outside databases through JDBC drivers on the class path; the runtime
 * environment hands it out.
 */
public class DriverManager
{
	/**
	 * Loads a driver class, which registers the driver with JDBC.
	 *
	 * @param driverClassName the name of the driver class
	 * @throws DriverNotFoundException if the class cannot be loaded
	 */
	public void loadDriver( String driverClassName ) throws DriverNotFoundException
	{
		try
		{
			Class.forName( driverClassName, true, DriverManager.class.getClassLoader() );
		}
		catch ( ClassNotFoundException | LinkageError e )
		{
			throw new DriverNotFoundException( driverClassName, e );
		}
	}

	/**
	 * @param url the JDBC URL of the database
	 * @param user the user name
	 * @param password the password
	 * @return a new connection
	 * @throws SQLException if no driver takes the URL or the database refuses the connection
	 */
	public Connection getConnection( String url, String user, String password ) throws SQLException
	{
		return java.sql.DriverManager.getConnection( url, user, password );
	}
}
