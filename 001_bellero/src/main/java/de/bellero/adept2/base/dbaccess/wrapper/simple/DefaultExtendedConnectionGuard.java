/*
 * Wraps an extended connection in a handle whose first close ends its transaction. That close
 * marks the handle closed and logs the closing stack when traceClose is set. It then commits, or
 * rolls back, if the inner connection is open and does not commit automatically, and always closes
 * the inner connection. Calls that may throw SQLException go through extended(), which fails once
 * the handle is closed. Dialect, limit and error-classification calls read the inner connection
 * directly, so they keep working after close. The closed flag is volatile because extended() reads
 * it without the lock that close() holds.
 */
package de.bellero.adept2.base.dbaccess.wrapper.simple;

import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.ParentToChildConnection;
import de.bellero.adept2.base.dbaccess.model.ForeignKey;
import de.bellero.adept2.util.ArgChecks;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The connection a data source hands out. Closing it ends its transaction: a connection that does not commit
 * automatically commits what it has written (or, if so created, rolls it back) and is then closed. After that, a call
 * that may fail with an {@link SQLException} fails, and closing it again does nothing.
 */
public class DefaultExtendedConnectionGuard extends DelegatingConnection implements ExtendedConnection
{
	/**
	 * Never replaced. The calls that cannot fail still reach it after close.
	 */
	private final ExtendedConnection inner;

	private final boolean rollbackOnClose;

	private final boolean traceClose;

	private final Logger logger;

	/**
	 * Set once, in close(), and read by extended() and isClosed() without locking.
	 */
	private volatile boolean closed;

	/**
	 * @param con
	 *            the guarded connection
	 * @param rollbackOnClose
	 *            whether closing rolls back instead of committing
	 * @param traceClose
	 *            whether closing is logged with the stack of the closing call (level FINE)
	 * @param logger
	 *            the logger of the data source
	 */
	public DefaultExtendedConnectionGuard( ExtendedConnection con, boolean rollbackOnClose, boolean traceClose,
			Logger logger )
	{
		this.inner = ArgChecks.notNull( con, "con" );
		this.rollbackOnClose = rollbackOnClose;
		this.traceClose = traceClose;
		this.logger = logger;
	}

	/**
	 * Routing through extended() makes every delegated JDBC call of the base class fail after
	 * close.
	 */
	@Override
	protected Connection connection() throws SQLException
	{
		return extended();
	}

	private ExtendedConnection extended() throws SQLException
	{
		if ( closed )
		{
			throw new SQLException( "The connection has been closed." );
		}
		return inner;
	}

	@Override
	public synchronized void close() throws SQLException
	{
		if ( closed )
		{
			return;
		}
		// The flag is set before the commit or rollback, so the handle stays closed even if that
		// step throws, and a second close() returns at once.
		closed = true;
		if ( traceClose )
		{
			// The Throwable only carries the stack of the caller. It is built whenever traceClose
			// is set, whatever the logger level.
			logger.log( Level.FINE, "Connection closed.", new Throwable( "stack trace of the closing call" ) );
		}
		try
		{
			// In auto-commit mode each statement has already ended its own transaction, and a
			// closed inner connection has none left. In both cases the handle neither commits nor
			// rolls back.
			if ( !inner.isClosed() && !inner.getAutoCommit() )
			{
				if ( rollbackOnClose )
				{
					inner.rollback();
				}
				else
				{
					inner.commit();
				}
			}
		}
		finally
		{
			// The finally block closes the inner connection even when commit or rollback fails. If
			// that close also throws, its exception replaces the earlier one.
			inner.close();
		}
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		// Reports closed either after this handle's close() or when the inner connection reports
		// closed by itself.
		return closed || inner.isClosed();
	}

	/**
	 * The methods that return dialect strings need no open connection and go to the inner
	 * connection even after close.
	 */
	@Override
	public DatabaseName getDatabaseName()
	{
		return inner.getDatabaseName();
	}

	@Override
	public String getEXCEPTKeyword()
	{
		return inner.getEXCEPTKeyword();
	}

	@Override
	public String toUpperCase( String name )
	{
		return inner.toUpperCase( name );
	}

	@Override
	public boolean supportsIntersect()
	{
		return inner.supportsIntersect();
	}

	@Override
	public String getStringComparison( String value1, String value2, String postfix, int length, int conjunction,
			boolean assumeNull )
	{
		// The arguments keep the interface's order; any reordering for the dialect is left to the
		// inner connection.
		return inner.getStringComparison( value1, value2, postfix, length, conjunction, assumeNull );
	}

	@Override
	public String getTimeDifference( String columnName, long durationInMilliSeconds )
	{
		return inner.getTimeDifference( columnName, durationInMilliSeconds );
	}

	@Override
	public String getDropForeignKeyConstraintKeyword()
	{
		return inner.getDropForeignKeyConstraintKeyword();
	}

	@Override
	public String getAddForeignKey( ForeignKey fk, boolean active ) throws SQLException
	{
		// From here on, each call that may throw SQLException first passes the closed check in
		// extended().
		return extended().getAddForeignKey( fk, active );
	}

	@Override
	public String getCorrespondingDBType( int jdbcType )
	{
		return inner.getCorrespondingDBType( jdbcType );
	}

	@Override
	public String getCorrespondingDBType( int jdbcType, int length )
	{
		return inner.getCorrespondingDBType( jdbcType, length );
	}

	@Override
	public String getCorrespondingDBType( int jdbcType, int length, int optional )
	{
		return inner.getCorrespondingDBType( jdbcType, length, optional );
	}

	@Override
	public String formatValue( Object value, int sqlType )
	{
		return inner.formatValue( value, sqlType );
	}

	@Override
	public boolean tableExists( String tableName ) throws SQLException
	{
		return extended().tableExists( tableName );
	}

	@Override
	public void renameTable( String oldName, String newName ) throws SQLException
	{
		extended().renameTable( oldName, newName );
	}

	@Override
	public Collection<String> getAllTableNames() throws SQLException
	{
		return extended().getAllTableNames();
	}

	@Override
	public boolean columnExists( String tablename, String columnName ) throws SQLException
	{
		return extended().columnExists( tablename, columnName );
	}

	@Override
	public void addColumn( String tablename, String columnName, String dbType ) throws SQLException
	{
		extended().addColumn( tablename, columnName, dbType );
	}

	@Override
	public void updateColumnType( String tablename, String columnName, String newDBType ) throws SQLException
	{
		extended().updateColumnType( tablename, columnName, newDBType );
	}

	@Override
	public void updateColumnsNullable( String tablename, boolean nullable, String... columnNames ) throws SQLException
	{
		extended().updateColumnsNullable( tablename, nullable, columnNames );
	}

	@Override
	public void renameColumn( String tablename, String oldColumnName, String newColumnName ) throws SQLException
	{
		extended().renameColumn( tablename, oldColumnName, newColumnName );
	}

	@Override
	public void dropColumn( String tablename, String columnName ) throws SQLException
	{
		extended().dropColumn( tablename, columnName );
	}

	@Override
	public String[] getColumnNames( String tablename ) throws SQLException
	{
		return extended().getColumnNames( tablename );
	}

	@Override
	public int getColumnType( String tablename, String columnName ) throws SQLException
	{
		return extended().getColumnType( tablename, columnName );
	}

	/**
	 * The limits are read from the inner connection without a closed check.
	 */
	@Override
	public int getMaxStatementLength()
	{
		return inner.getMaxStatementLength();
	}

	@Override
	public int getMaxParameterCount()
	{
		return inner.getMaxParameterCount();
	}

	@Override
	public int getMaxInOperatorParameterCount()
	{
		return inner.getMaxInOperatorParameterCount();
	}

	/**
	 * The error-classification calls go to the inner connection without a closed check, so they
	 * still work on exceptions caught after close.
	 */
	@Override
	public boolean isTableMissing( SQLException causedBy )
	{
		return inner.isTableMissing( causedBy );
	}

	@Override
	public boolean isUniqueViolation( SQLException causedBy )
	{
		return inner.isUniqueViolation( causedBy );
	}

	@Override
	public boolean isForeignKeyViolation( SQLException causedBy )
	{
		return inner.isForeignKeyViolation( causedBy );
	}

	@Override
	public boolean isLockTimeout( SQLException causedBy )
	{
		return inner.isLockTimeout( causedBy );
	}

	@Override
	public boolean isSyntaxError( SQLException causedBy )
	{
		return inner.isSyntaxError( causedBy );
	}

	@Override
	public Timestamp getCurrentTime() throws SQLException
	{
		return extended().getCurrentTime();
	}

	@Override
	public void createSequence( String seqName, long startvalue, long increment ) throws SQLException
	{
		extended().createSequence( seqName, startvalue, increment );
	}

	@Override
	public void dropSequence( String seqName ) throws SQLException
	{
		extended().dropSequence( seqName );
	}

	@Override
	public boolean sequenceExists( String seqName ) throws SQLException
	{
		return extended().sequenceExists( seqName );
	}

	@Override
	public long nextID( String seqName ) throws SQLException
	{
		return extended().nextID( seqName );
	}

	@Override
	public void lockTable( String tableName, long waitTimeout ) throws SQLException, TimeoutException
	{
		extended().lockTable( tableName, waitTimeout );
	}

	@Override
	public String useLockTimeout( String statement, long waitTimeout ) throws SQLException
	{
		return extended().useLockTimeout( statement, waitTimeout );
	}

	@Override
	public long setLockTimeout( long waitTimeout ) throws SQLException
	{
		return extended().setLockTimeout( waitTimeout );
	}

	@Override
	public void setDefaultLockTimeout() throws SQLException
	{
		extended().setDefaultLockTimeout();
	}

	@Override
	public int getSchemaVersion( String schema ) throws SQLException
	{
		return extended().getSchemaVersion( schema );
	}

	@Override
	public void setSchemaVersion( String schema, int version ) throws SQLException
	{
		extended().setSchemaVersion( schema, version );
	}

	@Override
	public void dropSchemaVersion( String schema ) throws SQLException
	{
		extended().dropSchemaVersion( schema );
	}

	@Override
	public String createRecursionTable( String[] columns, String tableName, String alias,
			ParentToChildConnection[] recursionSteps, int maxDeepness ) throws SQLException
	{
		return extended().createRecursionTable( columns, tableName, alias, recursionSteps, maxDeepness );
	}

	@Override
	public String createRecursionTable( String[] columns, String[] dynamicConditionIndices, String tableName,
			String alias, ParentToChildConnection[] recursionSteps ) throws SQLException
	{
		return extended().createRecursionTable( columns, dynamicConditionIndices, tableName, alias, recursionSteps );
	}

	@Override
	public void dropAllRecursionTables() throws SQLException
	{
		extended().dropAllRecursionTables();
	}

	@Override
	public void dropRecursionTable( String tableName ) throws SQLException
	{
		extended().dropRecursionTable( tableName );
	}

	/**
	 * Registering and deregistering skip the closed check, so an iterator that ends after this
	 * handle was closed can still deregister with the inner connection.
	 */
	@Override
	public void registerIterator()
	{
		inner.registerIterator();
	}

	@Override
	public void deregisterIterator()
	{
		inner.deregisterIterator();
	}
}
