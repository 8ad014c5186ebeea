/*
 * Wraps a JDBC connection so it can answer the extended-connection calls. connection() supplies
 * the wrapped connection to the delegating base class. Dialect work such as types, comparisons,
 * column changes, sequences, locks and recursion tables goes to the provider, with this wrapper
 * passed as the connection. Table and column lookups read the connection's metadata, within the
 * schema the provider reports as current. Schema versions are read and written with plain SQL. An
 * iterator counter and a close-requested flag, both guarded by the object's lock, decide whether
 * close() closes the wrapped connection at once or leaves that to deregisterIterator().
 */
package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.DBAccessProvider;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.util.ArgChecks;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link ExtendedConnection} of a JDBC connection and the access provider of its database. The dialect
 * operations are the provider's; table and column information comes from the connection's metadata, within the
 * connection's current schema. Schema versions are kept in the table {@value #SCHEMA_VERSION_TABLE}, which is
 * created when a version is first set. While iterators are registered, closing the connection is put off until the
 * last one is deregistered.
 */
public class DefaultExtendedConnection extends DelegatingConnection implements ExtendedConnection
{
	/** The table of the schema versions (columns <code>schemaName</code>, <code>version</code>). */
	public static final String SCHEMA_VERSION_TABLE = "DB_SchemaVersions";

	/**
	 * The wrapped JDBC connection. Only close() and deregisterIterator() close it, and the
	 * metadata and schema-version statements run on it directly.
	 */
	private final Connection con;

	/**
	 * The dialect provider. Most methods pass it this wrapper rather than the raw connection, so
	 * the provider works through the extended interface.
	 */
	private final DBAccessProvider provider;

	/**
	 * The three limits are stored as given, with no range check, and returned unchanged by their
	 * getters.
	 */
	private final int maxStatementLength;

	private final int maxParameterCount;

	private final int maxInOperatorParameterCount;

	private final Logger logger;

	// guarded by this
	private int iterators;

	// guarded by this
	private boolean closeRequested;

	/**
	 * @param con
	 *            the JDBC connection
	 * @param provider
	 *            the access provider of its database
	 * @param logger
	 *            the logger of the data source
	 */
	public DefaultExtendedConnection( Connection con, DBAccessProvider provider, int maxStatementLength,
			int maxParameterCount, int maxInOperatorParameterCount, Logger logger )
	{
		// con and provider are checked for null; the limits and the logger are taken as they are.
		this.con = ArgChecks.notNull( con, "con" );
		this.provider = ArgChecks.notNull( provider, "provider" );
		this.maxStatementLength = maxStatementLength;
		this.maxParameterCount = maxParameterCount;
		this.maxInOperatorParameterCount = maxInOperatorParameterCount;
		this.logger = logger;
	}

	/**
	 * Returns the same wrapped connection every time, with no closed check, even after a close has
	 * been requested.
	 */
	@Override
	protected Connection connection()
	{
		return con;
	}

	@Override
	public void close() throws SQLException
	{
		// closeRequested is set even while iterators remain, so isClosed() reports true at once
		// and deregisterIterator() knows a close is due. Example: with two iterators registered,
		// close() only logs; the first deregister leaves one; the second reaches zero and closes.
		synchronized ( this )
		{
			closeRequested = true;
			if ( iterators > 0 )
			{
				// The lambda runs inside the lock, so it reads the same count that was just
				// tested.
				logger.fine( () -> String.format( "Closing the connection waits for %d iterator(s).", iterators ) );
				return;
			}
		}
		// The real close runs outside the lock, so a slow driver close does not hold up register
		// or deregister calls.
		con.close();
	}

	@Override
	public synchronized boolean isClosed() throws SQLException
	{
		// Reports closed as soon as close was requested, even while the raw connection stays open
		// for pending iterators.
		return closeRequested || con.isClosed();
	}

	@Override
	public synchronized void registerIterator()
	{
		// The counter has no upper bound. Each register is meant to be matched by one
		// deregisterIterator() call.
		iterators++;
	}

	@Override
	public void deregisterIterator()
	{
		synchronized ( this )
		{
			iterators--;
			// The connection is closed only when this was the last iterator and close() had
			// already been requested; otherwise nothing happens.
			if ( iterators > 0 || !closeRequested )
			{
				return;
			}
		}
		try
		{
			// This is the close that close() put off. A failure is logged instead of thrown,
			// because the caller only ended an iterator.
			con.close();
		}
		catch ( SQLException sqle )
		{
			logger.log( Level.WARNING, "The connection cannot be closed after its last iterator.", sqle );
		}
	}

	/**
	 * The dialect methods from here on hand their arguments to the provider unchanged.
	 */
	@Override
	public DatabaseName getDatabaseName()
	{
		return provider.getDatabaseName();
	}

	@Override
	public String getEXCEPTKeyword()
	{
		return provider.getEXCEPTKeyword();
	}

	@Override
	public String toUpperCase( String name )
	{
		return provider.toUpperCase( name );
	}

	@Override
	public boolean supportsIntersect()
	{
		return provider.supportsIntersect();
	}

	@Override
	public String getStringComparison( String value1, String value2, String postfix, int length, int conjunction,
			boolean assumeNull )
	{
		// the provider takes the conjunction first
		return provider.getStringComparison( conjunction, value1, value2, postfix, length, assumeNull );
	}

	@Override
	public String getTimeDifference( String columnName, long durationInMilliSeconds )
	{
		return provider.getTimeDifference( columnName, durationInMilliSeconds );
	}

	@Override
	public String getDropForeignKeyConstraintKeyword()
	{
		return provider.getDropForeignKeyConstraintKeyword();
	}

	@Override
	public String getAddForeignKey( ForeignKey fk, boolean active ) throws SQLException
	{
		// Passes this wrapper, so whatever the provider runs for the key uses this connection.
		return provider.getAddForeignKey( this, fk, active );
	}

	@Override
	public String getCorrespondingDBType( int jdbcType )
	{
		return provider.getCorrespondingDBType( jdbcType );
	}

	@Override
	public String getCorrespondingDBType( int jdbcType, int length )
	{
		return provider.getCorrespondingDBType( jdbcType, length );
	}

	@Override
	public String getCorrespondingDBType( int jdbcType, int length, int optional )
	{
		return provider.getCorrespondingDBType( jdbcType, length, optional );
	}

	@Override
	public String formatValue( Object value, int sqlType )
	{
		return provider.formatValue( value, sqlType );
	}

	// An identifier as the database keeps it when it was written unquoted.
	private String identifier( DatabaseMetaData md, String name ) throws SQLException
	{
		// Locale.ENGLISH keeps case mapping independent of the default locale. Example: "orders"
		// becomes "ORDERS" on a database that stores upper case, and is left as it is when the
		// database keeps mixed case.
		return md.storesLowerCaseIdentifiers() ? name.toLowerCase( Locale.ENGLISH )
				: md.storesUpperCaseIdentifiers() ? name.toUpperCase( Locale.ENGLISH ) : name;
	}

	@Override
	public boolean tableExists( String tableName ) throws SQLException
	{
		DatabaseMetaData md = con.getMetaData();
		// A null catalog means the lookup is not narrowed by catalog, and the "TABLE" type leaves
		// out views. Per JDBC, the name is a pattern, so _ and % in it match other characters.
		try ( ResultSet rs = md.getTables( null, provider.getCurrentSchema( this ), identifier( md, tableName ),
				new String[] { "TABLE" } ) )
		{
			return rs.next();
		}
	}

	@Override
	public void renameTable( String oldName, String newName ) throws SQLException
	{
		provider.renameTable( this, oldName, newName );
	}

	@Override
	public Collection<String> getAllTableNames() throws SQLException
	{
		List<String> ret = new ArrayList<>();
		// The "%" pattern lists every table of the current schema, with names in the case the
		// database stores them.
		try ( ResultSet rs = con.getMetaData().getTables( null, provider.getCurrentSchema( this ), "%",
				new String[] { "TABLE" } ) )
		{
			while ( rs.next() )
			{
				ret.add( rs.getString( "TABLE_NAME" ) );
			}
		}
		return ret;
	}

	// The metadata of the table's columns with the name pattern.
	private ResultSet columns( String tablename, String columnPattern ) throws SQLException
	{
		// The caller must close the returned result set; both callers do so with
		// try-with-resources.
		DatabaseMetaData md = con.getMetaData();
		return md.getColumns( null, provider.getCurrentSchema( this ), identifier( md, tablename ), columnPattern );
	}

	@Override
	public boolean columnExists( String tablename, String columnName ) throws SQLException
	{
		// The column name is adjusted to the stored case in the same way as the table name.
		try ( ResultSet rs = columns( tablename, identifier( con.getMetaData(), columnName ) ) )
		{
			return rs.next();
		}
	}

	@Override
	public void addColumn( String tablename, String columnName, String dbType ) throws SQLException
	{
		provider.addColumn( this, tablename, columnName, dbType );
	}

	@Override
	public void updateColumnType( String tablename, String columnName, String newDBType ) throws SQLException
	{
		provider.updateColumnType( this, tablename, columnName, newDBType );
	}

	@Override
	public void updateColumnsNullable( String tablename, boolean nullable, String... columnNames ) throws SQLException
	{
		provider.updateColumnsNullable( this, tablename, nullable, columnNames );
	}

	@Override
	public void renameColumn( String tablename, String oldColumnName, String newColumnName ) throws SQLException
	{
		provider.renameColumn( this, tablename, oldColumnName, newColumnName );
	}

	@Override
	public void dropColumn( String tablename, String columnName ) throws SQLException
	{
		provider.dropColumn( this, tablename, columnName );
	}

	@Override
	public String[] getColumnNames( String tablename ) throws SQLException
	{
		List<String> ret = new ArrayList<>();
		try ( ResultSet rs = columns( tablename, "%" ) )
		{
			while ( rs.next() )
			{
				ret.add( rs.getString( "COLUMN_NAME" ) );
			}
		}
		// An unknown table yields an empty array rather than an exception.
		return ret.toArray( new String[ 0 ] );
	}

	@Override
	public int getColumnType( String tablename, String columnName ) throws SQLException
	{
		try ( ResultSet rs = columns( tablename, identifier( con.getMetaData(), columnName ) ) )
		{
			if ( !rs.next() )
			{
				// A missing column raises an SQLException instead of returning a sentinel type.
				throw new SQLException( String.format( "The table '%s' has no column '%s'.", tablename, columnName ) );
			}
			// DATA_TYPE holds a java.sql.Types code; if the pattern matches several columns, the
			// first row wins.
			return rs.getInt( "DATA_TYPE" );
		}
	}

	@Override
	public int getMaxStatementLength()
	{
		return maxStatementLength;
	}

	@Override
	public int getMaxParameterCount()
	{
		return maxParameterCount;
	}

	@Override
	public int getMaxInOperatorParameterCount()
	{
		return maxInOperatorParameterCount;
	}

	/**
	 * The classification of driver errors is left wholly to the provider.
	 */
	@Override
	public boolean isTableMissing( SQLException causedBy )
	{
		return provider.isTableMissing( causedBy );
	}

	@Override
	public boolean isUniqueViolation( SQLException causedBy )
	{
		return provider.isUniqueViolation( causedBy );
	}

	@Override
	public boolean isForeignKeyViolation( SQLException causedBy )
	{
		return provider.isForeignKeyViolation( causedBy );
	}

	@Override
	public boolean isLockTimeout( SQLException causedBy )
	{
		return provider.isLockTimeout( causedBy );
	}

	@Override
	public boolean isSyntaxError( SQLException causedBy )
	{
		return provider.isSyntaxError( causedBy );
	}

	@Override
	public Timestamp getCurrentTime() throws SQLException
	{
		return provider.getCurrentTime( this );
	}

	@Override
	public void createSequence( String seqName, long startvalue, long increment ) throws SQLException
	{
		provider.createSequence( this, seqName, startvalue, increment );
	}

	@Override
	public void dropSequence( String seqName ) throws SQLException
	{
		provider.dropSequence( this, seqName );
	}

	@Override
	public boolean sequenceExists( String seqName ) throws SQLException
	{
		return provider.sequenceExists( this, seqName );
	}

	@Override
	public long nextID( String seqName ) throws SQLException
	{
		return provider.nextID( this, seqName );
	}

	@Override
	public void lockTable( String tableName, long waitTimeout ) throws SQLException, TimeoutException
	{
		provider.lockTable( this, tableName, waitTimeout );
	}

	@Override
	public String useLockTimeout( String statement, long waitTimeout ) throws SQLException
	{
		return provider.useLockTimeout( this, statement, waitTimeout );
	}

	@Override
	public long setLockTimeout( long waitTimeout ) throws SQLException
	{
		return provider.setLockTimeout( this, waitTimeout );
	}

	@Override
	public void setDefaultLockTimeout() throws SQLException
	{
		provider.setDefaultLockTimeout( this );
	}

	/**
	 * @return the version of the schema, -1 if none is kept
	 */
	@Override
	public int getSchemaVersion( String schema ) throws SQLException
	{
		// The result is -1 both when the version table does not exist and when it has no row for
		// the schema, so callers cannot tell the two apart.
		if ( !tableExists( SCHEMA_VERSION_TABLE ) )
		{
			return -1;
		}
		// Only the constant table name is concatenated; the schema name is bound as a parameter.
		try ( PreparedStatement stmt = con.prepareStatement( "SELECT version FROM " + SCHEMA_VERSION_TABLE
				+ " WHERE schemaName = ?" ) )
		{
			stmt.setString( 1, schema );
			try ( ResultSet rs = stmt.executeQuery() )
			{
				return rs.next() ? rs.getInt( 1 ) : -1;
			}
		}
	}

	@Override
	public void setSchemaVersion( String schema, int version ) throws SQLException
	{
		if ( !tableExists( SCHEMA_VERSION_TABLE ) )
		{
			try ( Statement stmt = con.createStatement() )
			{
				// The table is created with unquoted names, so the database stores them in its
				// usual case, which is the case identifier() looks for in tableExists(). The
				// column types come from the provider, and schemaName is the primary key.
				stmt.executeUpdate( String.format( "CREATE TABLE %s (schemaName %s NOT NULL PRIMARY KEY, version %s NOT NULL)",
						SCHEMA_VERSION_TABLE, getCorrespondingDBType( Types.VARCHAR, 255 ), getCorrespondingDBType( Types.INTEGER ) ) );
			}
		}
		// This is an update-then-insert. Example: for a schema with no row, setting 1 updates 0
		// rows, so (schema, 1) is inserted; setting 2 later updates that one row.
		int rows;
		try ( PreparedStatement stmt = con.prepareStatement( "UPDATE " + SCHEMA_VERSION_TABLE
				+ " SET version = ? WHERE schemaName = ?" ) )
		{
			stmt.setInt( 1, version );
			stmt.setString( 2, schema );
			rows = stmt.executeUpdate();
		}
		if ( rows == 0 )
		{
			try ( PreparedStatement stmt = con.prepareStatement( "INSERT INTO " + SCHEMA_VERSION_TABLE
					+ " (schemaName, version) VALUES (?, ?)" ) )
			{
				stmt.setString( 1, schema );
				stmt.setInt( 2, version );
				stmt.executeUpdate();
			}
		}
	}

	@Override
	public void dropSchemaVersion( String schema ) throws SQLException
	{
		// With no version table, or no row for the schema, nothing changes and no error is raised.
		if ( tableExists( SCHEMA_VERSION_TABLE ) )
		{
			try ( PreparedStatement stmt = con.prepareStatement( "DELETE FROM " + SCHEMA_VERSION_TABLE
					+ " WHERE schemaName = ?" ) )
			{
				stmt.setString( 1, schema );
				stmt.executeUpdate();
			}
		}
	}

	@Override
	public String createRecursionTable( String[] columns, String tableName, String alias,
			ParentToChildConnection[] recursionSteps, int maxDeepness ) throws SQLException
	{
		// The recursion-table calls go to the provider, which receives this wrapper as the
		// connection.
		return provider.createRecursionTable( this, columns, tableName, alias, recursionSteps, maxDeepness );
	}

	@Override
	public String createRecursionTable( String[] columns, String[] dynamicConditionIndices, String tableName,
			String alias, ParentToChildConnection[] recursionSteps ) throws SQLException
	{
		return provider.createRecursionTable( this, columns, dynamicConditionIndices, tableName, alias, recursionSteps );
	}

	@Override
	public void dropAllRecursionTables() throws SQLException
	{
		provider.dropAllRecursionTables( this );
	}

	@Override
	public void dropRecursionTable( String tableName ) throws SQLException
	{
		provider.dropRecursionTable( this, tableName );
	}
}
