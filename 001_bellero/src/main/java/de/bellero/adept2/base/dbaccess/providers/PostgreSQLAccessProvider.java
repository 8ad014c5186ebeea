package de.bellero.adept2.base.dbaccess.providers;

import de.bellero.adept2.base.dbaccess.DBAccessProvider;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration2.Configuration;

/**
 * The SQL dialect of PostgreSQL. Unquoted names are kept in lower case by PostgreSQL; names given to this provider
 * are used unquoted. Tables, columns and sequences are those of the connection's current schema. Waiting for locks
 * uses PostgreSQL's <code>lock_timeout</code>, so {@link DBAccessProvider#CONF_LOCK_TABLE_POLL_TIME} is not needed.
 * Foreign keys and recursion tables are not made by this provider: no caller in this repository describes them yet
 * ({@link ForeignKey} and {@link ParentToChildConnection} have no members).
 */
public class PostgreSQLAccessProvider implements DBAccessProvider
{
	private static final String NOT_SUPPORTED = "The PostgreSQL access provider does not support %s.";

	private int maxSequenceCount = Integer.MAX_VALUE;

	@Override
	public DatabaseName getDatabaseName()
	{
		return DatabaseName.POSTGRES;
	}

	/**
	 * Reads {@link DBAccessProvider#CONF_MAX_SEQ_COUNT} (no limit when missing).
	 */
	@Override
	public void init( Configuration configuration, String dataSourceName )
	{
		maxSequenceCount = configuration.getInt( CONF_MAX_SEQ_COUNT, Integer.MAX_VALUE );
	}

	@Override
	public boolean isSupportedConnectionURL( String conUrl, String dataSourceName )
	{
		return conUrl != null && conUrl.startsWith( "jdbc:postgresql:" );
	}

	/**
	 * PostgreSQL needs no adapted connection properties.
	 */
	@Override
	public void adaptProperties( Properties props )
	{
	}

	@Override
	public String getCurrentSchema( Connection con ) throws SQLException
	{
		return queryString( con, "SELECT current_schema()" );
	}

	private static String queryString( Connection con, String sql ) throws SQLException
	{
		try ( Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery( sql ) )
		{
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	private static void execute( Connection con, String sql ) throws SQLException
	{
		try ( Statement stmt = con.createStatement() )
		{
			stmt.execute( sql );
		}
	}

	@Override
	public String getEXCEPTKeyword()
	{
		return "EXCEPT";
	}

	@Override
	public String toUpperCase( String name )
	{
		return name.toUpperCase( Locale.ENGLISH );
	}

	@Override
	public boolean supportsIntersect()
	{
		return true;
	}

	/**
	 * Not supported: nothing in this repository calls it, and its comparison is not described.
	 */
	@Override
	public String getStringComparison( int conjunction, String value1, String value2, String postfix, int length,
			boolean assumeNull )
	{
		throw new UnsupportedOperationException( String.format( NOT_SUPPORTED, "string comparisons" ) );
	}

	@Override
	public String getTimeDifference( String columnName, long durationInMilliSeconds )
	{
		return String.format( "(CURRENT_TIMESTAMP - %s) >= INTERVAL '%d milliseconds'", columnName, durationInMilliSeconds );
	}

	@Override
	public String getDropForeignKeyConstraintKeyword()
	{
		return "CONSTRAINT";
	}

	/**
	 * Not supported (see the class description).
	 */
	@Override
	public String getAddForeignKey( ExtendedConnection con, ForeignKey fk, boolean active ) throws SQLException
	{
		throw new UnsupportedOperationException( String.format( NOT_SUPPORTED, "foreign keys" ) );
	}

	@Override
	public String getCorrespondingDBType( int jdbcType )
	{
		switch ( jdbcType )
		{
			case Types.BIT:
			case Types.BOOLEAN:
				return "BOOLEAN";
			case Types.TINYINT:
			case Types.SMALLINT:
				return "SMALLINT";
			case Types.INTEGER:
				return "INTEGER";
			case Types.BIGINT:
				return "BIGINT";
			case Types.REAL:
				return "REAL";
			case Types.FLOAT:
			case Types.DOUBLE:
				return "DOUBLE PRECISION";
			case Types.NUMERIC:
			case Types.DECIMAL:
				return "NUMERIC";
			case Types.CHAR:
				return "CHAR";
			case Types.VARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				return "TEXT";
			case Types.DATE:
				return "DATE";
			case Types.TIME:
				return "TIME";
			case Types.TIMESTAMP:
				return "TIMESTAMP";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return "BYTEA";
			default:
				throw new IllegalArgumentException( "No PostgreSQL type for the JDBC type " + jdbcType + "." );
		}
	}

	@Override
	public String getCorrespondingDBType( int jdbcType, int length )
	{
		switch ( jdbcType )
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.NVARCHAR:
				return String.format( "%s(%d)", jdbcType == Types.CHAR ? "CHAR" : "VARCHAR", length );
			case Types.NUMERIC:
			case Types.DECIMAL:
				return String.format( "NUMERIC(%d)", length );
			default:
				return getCorrespondingDBType( jdbcType );
		}
	}

	/**
	 * @param optional
	 *            the scale of a numeric type
	 */
	@Override
	public String getCorrespondingDBType( int jdbcType, int length, int optional )
	{
		return jdbcType == Types.NUMERIC || jdbcType == Types.DECIMAL ? String.format( "NUMERIC(%d, %d)", length, optional )
				: getCorrespondingDBType( jdbcType, length );
	}

	/**
	 * Numbers and booleans are written as they are, <code>null</code> as NULL, everything else as a quoted string.
	 */
	@Override
	public String formatValue( Object value, int sqlType )
	{
		if ( value == null )
		{
			return "NULL";
		}
		if ( value instanceof Number || value instanceof Boolean )
		{
			return value.toString();
		}
		return "'" + value.toString().replace( "'", "''" ) + "'";
	}

	@Override
	public void renameTable( ExtendedConnection con, String oldName, String newName ) throws SQLException
	{
		execute( con, String.format( "ALTER TABLE %s RENAME TO %s", oldName, newName ) );
	}

	@Override
	public void addColumn( ExtendedConnection con, String tablename, String columnName, String columnType )
			throws SQLException
	{
		execute( con, String.format( "ALTER TABLE %s ADD COLUMN %s %s", tablename, columnName, columnType ) );
	}

	@Override
	public void updateColumnType( ExtendedConnection con, String tablename, String columnName, String newColumnType )
			throws SQLException
	{
		execute( con, String.format( "ALTER TABLE %s ALTER COLUMN %s TYPE %s", tablename, columnName, newColumnType ) );
	}

	@Override
	public void updateColumnsNullable( ExtendedConnection con, String tablename, boolean nullable, String... columnNames )
			throws SQLException
	{
		for ( String column : columnNames )
		{
			execute( con, String.format( "ALTER TABLE %s ALTER COLUMN %s %s NOT NULL", tablename, column,
					nullable ? "DROP" : "SET" ) );
		}
	}

	@Override
	public void renameColumn( ExtendedConnection con, String tablename, String oldColumnName, String newColumnName )
			throws SQLException
	{
		execute( con, String.format( "ALTER TABLE %s RENAME COLUMN %s TO %s", tablename, oldColumnName, newColumnName ) );
	}

	@Override
	public void dropColumn( ExtendedConnection con, String tablename, String columnName ) throws SQLException
	{
		execute( con, String.format( "ALTER TABLE %s DROP COLUMN %s", tablename, columnName ) );
	}

	/**
	 * PostgreSQL has no result sets that see changes of others, so a scroll-sensitive one becomes scroll-insensitive.
	 */
	@Override
	public int adaptResultSetType( int resultSetType, int concurrency )
	{
		return resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE ? ResultSet.TYPE_SCROLL_INSENSITIVE : resultSetType;
	}

	// Whether the exception or one of its causes has the SQL state (PostgreSQL error code).
	private static boolean hasState( SQLException causedBy, String sqlState )
	{
		for ( Throwable t = causedBy; t != null; t = t.getCause() )
		{
			if ( t instanceof SQLException && sqlState.equals( ( (SQLException) t ).getSQLState() ) )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isTableMissing( SQLException causedBy )
	{
		return hasState( causedBy, "42P01" );
	}

	@Override
	public boolean isUniqueViolation( SQLException causedBy )
	{
		return hasState( causedBy, "23505" );
	}

	@Override
	public boolean isForeignKeyViolation( SQLException causedBy )
	{
		return hasState( causedBy, "23503" );
	}

	@Override
	public boolean isLockTimeout( SQLException causedBy )
	{
		return hasState( causedBy, "55P03" );
	}

	@Override
	public boolean isSyntaxError( SQLException causedBy )
	{
		return hasState( causedBy, "42601" );
	}

	@Override
	public Timestamp getCurrentTime( ExtendedConnection con ) throws SQLException
	{
		try ( Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery( "SELECT CURRENT_TIMESTAMP" ) )
		{
			rs.next();
			return rs.getTimestamp( 1 );
		}
	}

	/**
	 * @throws SQLException
	 *             also if the current schema already has {@link DBAccessProvider#CONF_MAX_SEQ_COUNT} sequences
	 */
	@Override
	public void createSequence( ExtendedConnection con, String seqName, long startvalue, long increment )
			throws SQLException
	{
		int count = Integer.parseInt( queryString( con,
				"SELECT COUNT(*) FROM information_schema.sequences WHERE sequence_schema = current_schema()" ) );
		if ( count >= maxSequenceCount )
		{
			throw new SQLException( String.format( "No more than %d sequences may be created.", maxSequenceCount ) );
		}
		execute( con, String.format( "CREATE SEQUENCE %s START WITH %d INCREMENT BY %d", seqName, startvalue, increment ) );
	}

	@Override
	public void dropSequence( ExtendedConnection con, String seqName ) throws SQLException
	{
		execute( con, "DROP SEQUENCE " + seqName );
	}

	@Override
	public boolean sequenceExists( ExtendedConnection con, String seqName ) throws SQLException
	{
		try ( PreparedStatement stmt = con.prepareStatement(
				"SELECT 1 FROM information_schema.sequences WHERE sequence_schema = current_schema() AND sequence_name = ?" ) )
		{
			stmt.setString( 1, seqName.toLowerCase( Locale.ENGLISH ) );
			try ( ResultSet rs = stmt.executeQuery() )
			{
				return rs.next();
			}
		}
	}

	@Override
	public long nextID( ExtendedConnection con, String seqName ) throws SQLException
	{
		try ( PreparedStatement stmt = con.prepareStatement( "SELECT nextval(?)" ) )
		{
			stmt.setString( 1, seqName );
			try ( ResultSet rs = stmt.executeQuery() )
			{
				rs.next();
				return rs.getLong( 1 );
			}
		}
	}

	/**
	 * Locks the table exclusively for the current transaction (so the connection must not commit automatically).
	 */
	@Override
	public void lockTable( ExtendedConnection con, String tableName, long waitTimeout ) throws SQLException, TimeoutException
	{
		try
		{
			execute( con, useLockTimeout( con, "LOCK TABLE " + tableName + " IN EXCLUSIVE MODE", waitTimeout ) );
		}
		catch ( SQLException sqle )
		{
			if ( !isLockTimeout( sqle ) )
			{
				throw sqle;
			}
			TimeoutException te = new TimeoutException( String.format( "The table %s was not locked within %d ms.",
					tableName, waitTimeout ) );
			te.initCause( sqle );
			throw te;
		}
	}

	/**
	 * Sets the lock wait time for the current transaction; the statement stays as it is.
	 */
	@Override
	public String useLockTimeout( ExtendedConnection con, String statement, long waitTimeout ) throws SQLException
	{
		try ( PreparedStatement stmt = con.prepareStatement( "SELECT set_config('lock_timeout', ?, true)" ) )
		{
			stmt.setString( 1, Long.toString( waitTimeout ) );
			stmt.executeQuery().close();
		}
		return statement;
	}

	/**
	 * @return the lock wait time before, in milliseconds (0: no limit)
	 */
	@Override
	public long setLockTimeout( ExtendedConnection con, long waitTimeout ) throws SQLException
	{
		long ret = Long.parseLong( queryString( con, "SELECT setting FROM pg_settings WHERE name = 'lock_timeout'" ) );
		try ( PreparedStatement stmt = con.prepareStatement( "SELECT set_config('lock_timeout', ?, false)" ) )
		{
			stmt.setString( 1, Long.toString( waitTimeout ) );
			stmt.executeQuery().close();
		}
		return ret;
	}

	@Override
	public void setDefaultLockTimeout( ExtendedConnection con ) throws SQLException
	{
		execute( con, "SET lock_timeout TO DEFAULT" );
	}

	/**
	 * Not supported (see the class description).
	 */
	@Override
	public String createRecursionTable( ExtendedConnection con, String[] columns, String tableName, String alias,
			ParentToChildConnection[] recursionSteps, int maxDeepness ) throws SQLException
	{
		throw new UnsupportedOperationException( String.format( NOT_SUPPORTED, "recursion tables" ) );
	}

	/**
	 * Not supported (see the class description).
	 */
	@Override
	public String createRecursionTable( ExtendedConnection con, String[] columns, String[] dynamicConditionIndices,
			String tableName, String alias, ParentToChildConnection[] recursionSteps ) throws SQLException
	{
		throw new UnsupportedOperationException( String.format( NOT_SUPPORTED, "recursion tables" ) );
	}

	/**
	 * This provider makes no recursion tables, so there are none to drop.
	 */
	@Override
	public void dropAllRecursionTables( ExtendedConnection con ) throws SQLException
	{
	}

	@Override
	public void dropRecursionTable( ExtendedConnection con, String tableName ) throws SQLException
	{
		execute( con, "DROP TABLE IF EXISTS " + tableName );
	}

	/**
	 * A PostgreSQL server is not shut down by its clients, so there is nothing to do.
	 */
	@Override
	public void terminate( ExtendedConnection con )
	{
	}
}
