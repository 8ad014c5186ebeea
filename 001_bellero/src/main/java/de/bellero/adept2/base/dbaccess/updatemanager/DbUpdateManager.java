package de.bellero.adept2.base.dbaccess.updatemanager;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Brings the tables of a component to their latest version. The version is kept in the database under the
 * component's class name ({@link ExtendedConnection#getSchemaVersion(String)}); -1 stands for tables that have no
 * version yet (none, or made before versions were kept). Each registered update goes from one version to another;
 * starting at the kept version, the update from it is run and the new version kept, in one transaction, until no
 * update goes on.
 */
public class DbUpdateManager
{
	/**
	 * An update of the tables from one version to another.
	 */
	public abstract static class Update
	{
		private final int fromVersion;

		private final int toVersion;

		public Update( int fromVersion, int toVersion )
		{
			this.fromVersion = fromVersion;
			this.toVersion = toVersion;
		}

		/**
		 * Changes the tables; the update manager commits.
		 */
		public abstract void performUpdate( ExtendedConnection con ) throws SQLException, IOException;
	}

	private final String schema;

	private final Logger logger;

	private final List<Update> updates = new ArrayList<>();

	/**
	 * @param component
	 *            the component whose tables are updated; its name names the kept version
	 */
	public DbUpdateManager( Class<?> component, Logger logger )
	{
		this.schema = component.getName();
		this.logger = logger;
	}

	/**
	 * Adds an update; of two updates from the same version, the one added first is run.
	 */
	public void registerUpdate( Update update )
	{
		updates.add( update );
	}

	/**
	 * @return the highest version an update goes to, 0 when none is registered
	 */
	public int getLatestVersion()
	{
		int ret = 0;
		for ( Update update : updates )
		{
			ret = Math.max( ret, update.toVersion );
		}
		return ret;
	}

	/**
	 * Runs the updates from the kept version on. The connection must not commit automatically.
	 *
	 * @throws UpdateException
	 *             if an update fails (it is rolled back, the updates before it stay)
	 */
	public void performUpdates( ExtendedConnection con ) throws UpdateException
	{
		try
		{
			for ( Update update = next( con.getSchemaVersion( schema ) ); update != null; update = next( update.toVersion ) )
			{
				logger.info( String.format( "Updating the tables of %s from version %d to %d.", schema, update.fromVersion,
						update.toVersion ) );
				try
				{
					update.performUpdate( con );
					con.setSchemaVersion( schema, update.toVersion );
					con.commit();
				}
				catch ( SQLException | IOException | RuntimeException e )
				{
					con.rollback();
					throw new UpdateException( String.format( "The tables of %s cannot be updated from version %d to %d.",
							schema, update.fromVersion, update.toVersion ), e );
				}
			}
		}
		catch ( SQLException sqle )
		{
			throw new UpdateException( "The version of the tables of " + schema + " cannot be read or kept.", sqle );
		}
	}

	// The first update from the version, null if there is none.
	private Update next( int version )
	{
		for ( Update update : updates )
		{
			if ( update.fromVersion == version && update.toVersion != version )
			{
				return update;
			}
		}
		return null;
	}
}
