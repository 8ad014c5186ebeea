package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.util.LoggerTools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Helpers for JDBC resources. A connection of a {@link JDBCDataSource} commits what it has written when it is
 * closed: {@link #close(AutoCloseable)} is the close of the successful path, {@link #closeQuietly(AutoCloseable...)}
 * the clean-up of the failed one, which rolls back first.
 */
public final class JDBCTools
{
	private static final Logger LOGGER = LoggerTools.getLogger( JDBCTools.class );

	private JDBCTools()
	{
	}

	/**
	 * Closes a statement, result set or connection.
	 *
	 * @return <code>null</code>, to be assigned to the closed variable
	 * @throws SQLException
	 *             if it cannot be closed (for a connection: if what it has written cannot be committed)
	 */
	public static <T extends AutoCloseable> T close( T resource ) throws SQLException
	{
		if ( resource != null )
		{
			try
			{
				resource.close();
			}
			catch ( SQLException sqle )
			{
				throw sqle;
			}
			catch ( Exception e )
			{
				throw new SQLException( "The resource cannot be closed.", e );
			}
		}
		return null;
	}

	/**
	 * Closes the resources that are not <code>null</code> in their order, ignoring failures. A connection that does
	 * not commit automatically is rolled back first, so nothing of a failed work is kept.
	 */
	public static void closeQuietly( AutoCloseable... resources )
	{
		for ( AutoCloseable resource : resources )
		{
			if ( resource == null )
			{
				continue;
			}
			try
			{
				if ( resource instanceof Connection )
				{
					Connection con = (Connection) resource;
					if ( !con.isClosed() && !con.getAutoCommit() )
					{
						con.rollback();
					}
				}
			}
			catch ( SQLException sqle )
			{
				LOGGER.log( Level.FINE, "The connection cannot be rolled back.", sqle );
			}
			try
			{
				resource.close();
			}
			catch ( Exception e )
			{
				LOGGER.log( Level.FINE, "The resource cannot be closed.", e );
			}
		}
	}

	/**
	 * Turns an exception of a JDBC driver into a plain {@link SQLException} with the same message, SQL state, error
	 * code and stack, so that it can be handed to a caller that does not have the driver's classes.
	 *
	 * @param logger
	 *            logs the original exception (level FINE)
	 */
	public static SQLException generalise( SQLException ex, Logger logger )
	{
		if ( logger != null )
		{
			logger.log( Level.FINE, "A database access failed.", ex );
		}
		SQLException ret = plain( ex );
		SQLException last = ret;
		for ( SQLException next = ex.getNextException(); next != null; next = next.getNextException() )
		{
			SQLException plainNext = plain( next );
			last.setNextException( plainNext );
			last = plainNext;
		}
		return ret;
	}

	// The exception without its driver class; its cause is generalised too.
	private static SQLException plain( SQLException ex )
	{
		SQLException ret = new SQLException( ex.getMessage(), ex.getSQLState(), ex.getErrorCode() );
		ret.setStackTrace( ex.getStackTrace() );
		if ( ex.getCause() instanceof SQLException && ex.getCause() != ex )
		{
			ret.initCause( plain( (SQLException) ex.getCause() ) );
		}
		return ret;
	}

	/**
	 * @return a calendar of the time zone UTC, for reading and writing timestamps kept in UTC
	 */
	public static Calendar createUTCCalendar()
	{
		return Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
	}

	/**
	 * Creates the data source of a PostgreSQL database from its settings, as it is handed to a data source service
	 * (see <code>AppServerJDBCDataSource</code>).
	 *
	 * @param url
	 *            the JDBC URL, e.g. <code>jdbc:postgresql://127.0.0.1:5432/test</code>
	 * @param user
	 *            the user name, may be <code>null</code> (a password, if needed, is given in the URL)
	 */
	public static DataSource createDataSource( String url, String user )
	{
		PGSimpleDataSource ret = new PGSimpleDataSource();
		ret.setURL( url );
		ret.setUser( user );
		return ret;
	}
}
