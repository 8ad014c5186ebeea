package de.bellero.adept2.core.globalprovider.defaultimplementation.sql;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager.Update;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.globalprovider.GlobalConfiguration;
import de.bellero.adept2.core.globalprovider.defaultimplementation.DefaultGlobalProvider;
import de.bellero.adept2.core.globalprovider.defaultimplementation.sql.Constants.Columns;
import de.bellero.adept2.core.globalprovider.defaultimplementation.sql.Constants.Queries;
import de.bellero.adept2.core.globalprovider.defaultimplementation.storage.GlobalConfigurationStorage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.StreamTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * <p>
 * The global configuration in the table {@value Constants#TABLE} of the data source <code>JDBCDataSource</code>. A
 * row holds the configuration and the test configuration of one level: a namespace, an endpoint configuration in it,
 * an operation of that or an activity of that; the names below the level are NULL. The configurations are kept
 * serialised, so they must be serialisable. A level is given by its names from the namespace on; an empty name at
 * the end stands for the level above (e.g. an empty endpoint configuration name for the namespace), and the empty
 * namespace is that of the global configuration. A row whose configurations are both removed (set to
 * <code>null</code>) is deleted.
 * </p>
 * <p>
 * The table and its sequence are created on the first start (script <code>sqlscripts/gc-create.sql</code> beside this
 * class, version 1 of the tables of {@link GlobalConfiguration}).
 * </p>
 */
public class SQLGlobalConfigurationStorage implements GlobalConfigurationStorage
{
	private static final String[] GET = { Queries.getConfiguration, Queries.getConfiguration_ecd,
			Queries.getConfiguration_op, Queries.getConfiguration_act };

	private static final String[] SET = { Queries.setConfiguration, Queries.setConfiguration_ecd,
			Queries.setConfiguration_op, Queries.setConfiguration_act };

	private static final String[] NAME_COLUMNS = { Columns.NAMESPACE, Columns.EC_NAME, Columns.OP_NAME,
			Columns.ACTIVITY_NAME };

	private final JDBCDataSource dataSource;

	private final long aliveTime;

	private final Logger logger;

	/**
	 * Gets the data source and creates the table if it is missing.
	 *
	 * @param aliveTime
	 *            the time in milliseconds an unused iterator of namespaces stays alive
	 * @throws AbortServiceException
	 *             if there is no data source or the table cannot be created
	 */
	public SQLGlobalConfigurationStorage( Registry registry, SessionToken session, long aliveTime,
			DefaultGlobalProvider provider ) throws AbortServiceException
	{
		this.dataSource = registry.getServiceOfType( session, "JDBCDataSource", JDBCDataSource.class );
		this.aliveTime = aliveTime;
		this.logger = provider.getClassSpecificJulLogger( SQLGlobalConfigurationStorage.class );
		ExtendedConnection con = null;
		try
		{
			con = dataSource.getConnection( false );
			DbUpdateManager um = new DbUpdateManager( GlobalConfiguration.class, logger );
			um.registerUpdate( new Update( -1, 1 )
			{
				@Override
				public void performUpdate( ExtendedConnection eCon ) throws SQLException, IOException
				{
					logger.warning( "Creating the tables of the global configuration." );
					SQLTools.runSQLScript( eCon, SQLGlobalConfigurationStorage.class.getResourceAsStream( "sqlscripts/gc-create.sql" ) );
					eCon.createSequence( Constants.ID_SEQ, 1, 1 );
				}
			} );
			um.performUpdates( con );
			con = JDBCTools.close( con );
		}
		catch ( SQLException | UpdateException e )
		{
			throw new AbortServiceException( "The tables of the global configuration cannot be created.", e );
		}
		finally
		{
			JDBCTools.closeQuietly( con );
		}
	}

	// The names up to the last one that is not empty (at least the namespace).
	private static String[] level( String... names )
	{
		int length = names.length;
		while ( length > 1 && ( names[ length - 1 ] == null || names[ length - 1 ].isEmpty() ) )
		{
			length--;
		}
		return Arrays.copyOf( names, length );
	}

	private static void setNames( PreparedStatement stmt, String[] names ) throws SQLException
	{
		for ( int i = 0; i < names.length; i++ )
		{
			stmt.setString( i + 1, names[ i ] );
		}
	}

	// The configuration or test configuration of the level, null if there is none.
	private Configuration get( boolean test, String... levelNames )
	{
		String[] names = level( levelNames );
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = dataSource.getConnection( true );
			stmt = con.prepareStatement( GET[ names.length - 1 ] );
			stmt.setFetchSize( Constants.RS_FETCH_SIZE_CONFIGURATIONS );
			setNames( stmt, names );
			rs = stmt.executeQuery();
			byte[] data = rs.next() ? rs.getBytes( test ? Columns.TEST_CONFIGURATION : Columns.CONFIGURATION ) : null;
			rs = JDBCTools.close( rs );
			stmt = JDBCTools.close( stmt );
			con = JDBCTools.close( con );
			return data == null ? null : (Configuration) StreamTools.fromByteArray( data );
		}
		catch ( SQLException | IOException | ClassNotFoundException e )
		{
			throw new InternalServiceException( "The configuration of " + Arrays.toString( names ) + " cannot be read.", e );
		}
		finally
		{
			JDBCTools.closeQuietly( rs, stmt, con );
		}
	}

	// Stores the configuration or test configuration of the level; null removes it.
	private void set( boolean test, Configuration configuration, String... levelNames )
	{
		String[] names = level( levelNames );
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Statement clean = null;
		try
		{
			byte[] data = null;
			if ( configuration != null )
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try ( ObjectOutputStream out = new ObjectOutputStream( bytes ) )
				{
					out.writeObject( configuration );
				}
				data = bytes.toByteArray();
			}
			String column = test ? Columns.TEST_CONFIGURATION : Columns.CONFIGURATION;
			con = dataSource.getConnection( false );
			stmt = con.prepareStatement( SET[ names.length - 1 ], ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE );
			stmt.setFetchSize( Constants.RS_FETCH_SIZE_CONFIGURATIONS );
			setNames( stmt, names );
			rs = stmt.executeQuery();
			if ( rs.next() )
			{
				rs.updateBytes( column, data );
				rs.updateRow();
			}
			else if ( data != null )
			{
				rs.moveToInsertRow();
				rs.updateLong( Columns.ID, con.nextID( Constants.ID_SEQ ) );
				for ( int i = 0; i < names.length; i++ )
				{
					rs.updateString( NAME_COLUMNS[ i ], names[ i ] );
				}
				rs.updateBytes( column, data );
				rs.insertRow();
			}
			rs = JDBCTools.close( rs );
			stmt = JDBCTools.close( stmt );
			clean = con.createStatement();
			clean.executeUpdate( Queries.CLEAN );
			clean = JDBCTools.close( clean );
			con = JDBCTools.close( con );
		}
		catch ( SQLException | IOException e )
		{
			throw new InternalServiceException( "The configuration of " + Arrays.toString( names ) + " cannot be stored.", e );
		}
		finally
		{
			JDBCTools.closeQuietly( rs, stmt, clean, con );
		}
	}

	/**
	 * @return the empty namespace (of the global configuration) and the namespaces that have configurations, in their
	 *         order
	 */
	@Override
	public Set<String> getNamespaces( SessionToken sst )
	{
		Set<String> ret = new LinkedHashSet<>();
		ret.add( "" );
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = dataSource.getConnection( true );
			stmt = con.prepareStatement( Queries.getNamespaces );
			stmt.setFetchSize( Constants.RS_FETCH_SIZE_NAMESPACES );
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				ret.add( rs.getString( 1 ) );
			}
			rs = JDBCTools.close( rs );
			stmt = JDBCTools.close( stmt );
			con = JDBCTools.close( con );
			return ret;
		}
		catch ( SQLException sqle )
		{
			throw new InternalServiceException( "The namespaces cannot be read.", sqle );
		}
		finally
		{
			JDBCTools.closeQuietly( rs, stmt, con );
		}
	}

	/**
	 * @return an iterator of the namespaces of {@link #getNamespaces(SessionToken)}; it holds its result set open
	 *         until it is dropped or has not been used for its alive time
	 */
	@Override
	public RemoteIterator<List<String>> getNamespacesIterator( SessionToken sst )
	{
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			con = dataSource.getConnection( true );
			stmt = con.prepareStatement( Queries.getNamespaces );
			stmt.setFetchSize( Constants.RS_FETCH_SIZE_NAMESPACES );
			rs = stmt.executeQuery();
			NamespacesIterator ret = new NamespacesIterator( con, stmt, rs, aliveTime );
			rs = null;
			stmt = null;
			// closed when the iterator is dropped
			con = JDBCTools.close( con );
			return ret;
		}
		catch ( SQLException sqle )
		{
			throw new InternalServiceException( "The namespaces cannot be read.", sqle );
		}
		finally
		{
			JDBCTools.closeQuietly( rs, stmt, con );
		}
	}

	@Override
	public Configuration getConfiguration( SessionToken sst, String m )
	{
		return get( false, m );
	}

	@Override
	public void setConfiguration( SessionToken sst, String m, Configuration conf )
	{
		set( false, conf, m );
	}

	@Override
	public Configuration getTestConfiguration( SessionToken sst, String m )
	{
		return get( true, m );
	}

	@Override
	public void setTestConfiguration( SessionToken sst, String m, Configuration conf )
	{
		set( true, conf, m );
	}

	@Override
	public Configuration getConfiguration( SessionToken sst, String m, String area )
	{
		return get( false, m, area );
	}

	@Override
	public void setConfiguration( SessionToken sst, String m, String area, Configuration conf )
	{
		set( false, conf, m, area );
	}

	@Override
	public Configuration getTestConfiguration( SessionToken sst, String m, String area )
	{
		return get( true, m, area );
	}

	@Override
	public void setTestConfiguration( SessionToken sst, String m, String area, Configuration conf )
	{
		set( true, conf, m, area );
	}

	@Override
	public Configuration getConfiguration( SessionToken sst, String m, String area, String group )
	{
		return get( false, m, area, group );
	}

	@Override
	public void setConfiguration( SessionToken sst, String m, String area, String group, Configuration conf )
	{
		set( false, conf, m, area, group );
	}

	@Override
	public Configuration getTestConfiguration( SessionToken sst, String m, String area, String group )
	{
		return get( true, m, area, group );
	}

	@Override
	public void setTestConfiguration( SessionToken sst, String m, String area, String group, Configuration conf )
	{
		set( true, conf, m, area, group );
	}

	@Override
	public Configuration getConfiguration( SessionToken sst, String m, String area, String group, String module )
	{
		return get( false, m, area, group, module );
	}

	@Override
	public void setConfiguration( SessionToken sst, String m, String area, String group, String module, Configuration conf )
	{
		set( false, conf, m, area, group, module );
	}

	@Override
	public Configuration getTestConfiguration( SessionToken sst, String m, String area, String group, String module )
	{
		return get( true, m, area, group, module );
	}

	@Override
	public void setTestConfiguration( SessionToken sst, String m, String area, String group, String module,
			Configuration conf )
	{
		set( true, conf, m, area, group, module );
	}

	/**
	 * The namespaces from an open result set: first the empty one, then those of the rows. It only goes forward.
	 */
	private static final class NamespacesIterator implements RemoteIterator<List<String>>
	{
		private final ExtendedConnection con;

		private final Statement stmt;

		private final ResultSet rs;

		// the number of namespaces handed out
		private int position;

		private boolean dropped;

		private volatile long aliveTime;

		private volatile long deadline;

		NamespacesIterator( ExtendedConnection con, Statement stmt, ResultSet rs, long aliveTime )
		{
			this.con = con;
			this.stmt = stmt;
			this.rs = rs;
			con.registerIterator();
			keepAlive( aliveTime );
		}

		@Override
		public synchronized List<String> getNext( int count ) throws DataSourceException
		{
			if ( dropped )
			{
				throw new DataSourceException( "The iterator of the namespaces has been dropped." );
			}
			deadline = System.currentTimeMillis() + aliveTime;
			List<String> ret = new ArrayList<>();
			try
			{
				if ( position == 0 && count > 0 )
				{
					ret.add( "" );
					position++;
				}
				while ( ret.size() < count && rs.next() )
				{
					String namespace = rs.getString( 1 );
					if ( !namespace.isEmpty() )
					{
						ret.add( namespace );
						position++;
					}
				}
			}
			catch ( SQLException sqle )
			{
				throw new DataSourceException( "The namespaces cannot be read.", sqle );
			}
			return ret.isEmpty() ? null : ret;
		}

		@Override
		public synchronized List<String> getNext( int count, int start ) throws DataSourceException
		{
			if ( start < position )
			{
				throw new DataSourceException( "The iterator of the namespaces only goes forward." );
			}
			if ( start > position )
			{
				getNext( start - position );
			}
			return getNext( count );
		}

		@Override
		public List<String> getPrevious( int count ) throws DataSourceException
		{
			throw new DataSourceException( "The iterator of the namespaces only goes forward." );
		}

		@Override
		public List<String> getAll() throws DataSourceException
		{
			List<String> ret = getNext( Integer.MAX_VALUE );
			return ret == null ? new ArrayList<>() : ret;
		}

		@Override
		public boolean isForwardOnly()
		{
			return true;
		}

		/**
		 * @return <code>true</code>: a query sees the state at its start
		 */
		@Override
		public boolean isSnapshot()
		{
			return true;
		}

		@Override
		public long keepAlive( long aliveTime )
		{
			this.aliveTime = aliveTime;
			deadline = System.currentTimeMillis() + aliveTime;
			CompletableFuture.delayedExecutor( aliveTime, TimeUnit.MILLISECONDS ).execute( this::expire );
			return aliveTime;
		}

		// Drops the iterator when it has not been used for its alive time, else looks again then.
		private void expire()
		{
			long left = deadline - System.currentTimeMillis();
			if ( left > 0 )
			{
				CompletableFuture.delayedExecutor( left, TimeUnit.MILLISECONDS ).execute( this::expire );
			}
			else
			{
				drop();
			}
		}

		@Override
		public synchronized void drop()
		{
			if ( !dropped )
			{
				dropped = true;
				JDBCTools.closeQuietly( rs, stmt );
				con.deregisterIterator();
			}
		}
	}
}
