package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration2.Configuration;

/**
 * Database-specific SQL dialect, DDL and locking operations. DatabaseName maps each supported
 * product to the class name of its implementation. Every operation takes the connection to act on
 * as an argument, unlike the connection-bound methods of ExtendedConnection.
 */
public interface DBAccessProvider {

	/**
	 * Specifies for how long the data source should try to acquire a lock on a table.
	 */
	public static String CONF_LOCK_TABLE_POLL_TIME = "LockTablePollTime";

	/**
	 * Specifies the maximum number of sequences that can be created for each data source.
	 */
	public static String CONF_MAX_SEQ_COUNT = "MaxSequenceCount";

	/**
	 * Retrieves the name of the database handled by this provider.
	 * 
	 * @return The name of the database handled by this provider.
	 */
	public DatabaseName getDatabaseName();

	/**
	 * Initialises the access provider with the given configuration and data source name.
	 * Implement this method for all required tasks.
	 * 
	 * @param configuration
	 *            The configuration of the related manager.
	 * @param dataSourceName
	 *            optional, may be null
	 * 
	 * @throws RuntimeException
	 *             May be any runtime exception that leads to an unrecoverable state of the
	 *             manager.
	 */
	public void init(Configuration configuration, String dataSourceName);

	/**
	 * tests whether the given data source can be handled by this provider.
	 * Usually, the data source is identified by a connection string and this is being tested.
	 * Furthermore, some data sources may be supported only up to certain version or above, which can be tested here as well.
	 * 
	 * @param conUrl
	 *            the connection string that identifies the data source
	 * @param dataSourceName
	 *            the name of the data source
	 * @return true iff the data source can be handled by this provider.
	 */
	public boolean isSupportedConnectionURL(String conUrl, String dataSourceName);

	/**
	 * Adjusts the given properties in place for this database. Nothing is returned, so every
	 * change must be made on props itself.
	 */
	public void adaptProperties(Properties props);

	/**
	 * 
	 * @param con
	 * @return The name of the currently used schema or null.
	 * @throws SQLException
	 */
	public String getCurrentSchema(Connection con) throws SQLException;

	/**
	 * 
	 * @return the keyword to use in SQL queries to express the EXCEPT operator.
	 */
	public String getEXCEPTKeyword();

	/**
	 * 
	 * @param name
	 * @return name.toUpperCase(), or s.th. similar. Some databases, e.g. MS Access modify sql
	 *         queries internally in order to execute them. This changes the case of SQL
	 *         keywords but also the case of identifieres. Since identifieres are typically
	 *         case sensitive in Java, prepared statements fail. Since in this case
	 *         identifieres should not be converted into upper case, this method is
	 *         implemented.
	 */
	public String toUpperCase(String name);

	/**
	 * INTERSECT only has a support flag, while EXCEPT has a keyword method. Queries must not use
	 * INTERSECT when this returns false.
	 */
	public boolean supportsIntersect();

	/**
	 * @return Code that can be used within SQL statements for comparison of strings. The
	 *         comparison only applies on the specified length.
	 * @param value1
	 *            the first string of the comparison.
	 * @param value2
	 *            optional, second string of the comparison. If null, a fixed String is
	 *            used.
	 * @param postfix
	 *            optional, postfix to add to strings of value2.
	 * @param conjunction
	 *            the conjunction to use if the value2 has to be constructed of a fixed
	 *            string (some providers dont allow to concatenate fixed strings with
	 *            variables).
	 */
	public String getStringComparison(int conjunction, String value1, String value2, String postfix, int length,
			boolean assumeNull);

	/**
	 * @param columnName
	 *            The name of a timeline whose elements contain DateTimes.
	 * @param durationInMilliSeconds
	 *            The duration in milli seconds.
	 * @return The provider specific SQL that checks if the difference between the given
	 *         dateValue and the current time is equal or higher than the given duration.
	 */
	public String getTimeDifference(String columnName, long durationInMilliSeconds);

	/**
	 * Returns only the dialect's keyword for dropping a foreign key constraint, not a complete
	 * statement.
	 */
	public String getDropForeignKeyConstraintKeyword();

	/**
	 * Returns the SQL text that adds fk; the caller runs it. It takes the connection and may throw
	 * SQLException, so building the text can already touch the database.
	 */
	public String getAddForeignKey(ExtendedConnection con, ForeignKey fk, boolean active)
			throws SQLException;

	// direct JDBC equivalency, e.g. "Types.VARCHAR"
	public String getCorrespondingDBType(int jdbcType);

	// direct JDBC equivalency, e.g. "Types.VARCHAR" with a length
	public String getCorrespondingDBType(int jdbcType, int length);

	// direct JDBC equivalency, e.g. "Types.VARCHAR" with a length
	public String getCorrespondingDBType(int jdbcType, int length, int optional);

	/**
	 * Renders value as SQL text for the given JDBC type code.
	 */
	public String formatValue(Object value, int sqlType);

	public void renameTable(ExtendedConnection con, String oldName, String newName) throws SQLException;

	public void addColumn(ExtendedConnection con, String tablename, String columnName, String columnType)
			throws SQLException;

	public void updateColumnType(ExtendedConnection con, String tablename, String columnName, String newColumnType)
			throws SQLException;

	public void updateColumnsNullable(ExtendedConnection con, String tablename, boolean nullable, String... columnNames)
			throws SQLException;

	public void renameColumn(ExtendedConnection con, String tablename, String oldColumnName, String newColumnName)
			throws SQLException;

	public void dropColumn(ExtendedConnection con, String tablename, String columnName) throws SQLException;

	/**
	 * Returns the result set type to use for the requested type and concurrency. Callers must use
	 * the returned value, which may differ from the one requested.
	 */
	public int adaptResultSetType(int resultSetType, int concurrency);

	/**
	 * These classify an SQLException in terms of this database, since vendors report missing
	 * tables, constraint violations, lock timeouts and syntax errors differently.
	 */
	public boolean isTableMissing(SQLException causedBy);

	public boolean isUniqueViolation(SQLException causedBy);

	public boolean isForeignKeyViolation(SQLException causedBy);

	public boolean isLockTimeout(SQLException causedBy);

	public boolean isSyntaxError(SQLException causedBy);

	/**
	 * Reads the time through con rather than from the local clock.
	 */
	public Timestamp getCurrentTime(ExtendedConnection con) throws SQLException;

	/**
	 * CONF_MAX_SEQ_COUNT limits how many sequences may be created for each data source.
	 */
	public void createSequence(ExtendedConnection con, String seqName, long startvalue, long increment) throws SQLException;

	public void dropSequence(ExtendedConnection con, String seqName) throws SQLException;

	public boolean sequenceExists(ExtendedConnection con, String seqName) throws SQLException;

	public long nextID(ExtendedConnection con, String seqName) throws SQLException;

	/**
	 * Tries for up to waitTimeout to lock the table. CONF_LOCK_TABLE_POLL_TIME governs the
	 * polling. TimeoutException means the lock was not acquired in time; SQLException means any
	 * other database failure.
	 */
	public void lockTable(ExtendedConnection con, String tableName, long waitTimeout) 
			throws SQLException, TimeoutException;

	/**
	 * Returns statement adapted to wait at most waitTimeout for locks. Execute the returned text,
	 * not the original.
	 */
	public String useLockTimeout(ExtendedConnection con, String statement, long waitTimeout)
			throws SQLException;

	/**
	 * Changes the lock wait time for con itself. setDefaultLockTimeout undoes such a change.
	 */
	public long setLockTimeout(ExtendedConnection con, long waitTimeout) throws SQLException;

	public void setDefaultLockTimeout(ExtendedConnection con) throws SQLException;

	/**
	 * 
	 * @param con
	 *            The connection to be used.
	 * @param columns
	 *            The relevant columns of the source table. Usually, all columns of the
	 *            source table that are to be used within the query are to be included
	 *            here.
	 * @param tableName
	 *            The name of the temporary table to create.
	 * @param alias
	 *            The alias to be used for the source table.
	 * @param recursionSteps
	 *            The antecedents to be used.
	 * @param maxDeepness
	 *            The maximum depth of the recursion.
	 * 
	 * @return The temporarily table identifier to be used within queries.
	 * 
	 * @throws SQLException
	 */
	public String createRecursionTable(ExtendedConnection con, String[] columns, String tableName, String alias,
			ParentToChildConnection[] recursionSteps, int maxDeepness)
			throws SQLException;

    /**
     * Variant of the recursion table creation for statements with dynamically generated
     * conditions.
     */
    public String createRecursionTable(ExtendedConnection con,
    		String[] columns, String[] dynamicConditionIndices, 
    		String tableName, String alias, ParentToChildConnection[] recursionSteps)
    				throws SQLException;
	
	/**
	 * Drops all recursion tables that have been created by {@link #createRecursionTable(ExtendedConnection, String[], String, String, ParentToChildConnection[], int)}
	 * for the given connection.
	 */
	public void dropAllRecursionTables(ExtendedConnection con) throws SQLException;
	
	/**
	 * Drops the specified recursion table (created previously by 
	 * {@link #createRecursionTable(ExtendedConnection, String[], String, String, ParentToChildConnection[], int)} or its
	 * variants). If the table does not exist, nothing will be done.
	 * 
	 * @param tableName
	 * 		The name of the table to be dropped. 
	 * @throws SQLException
	 */
	public void dropRecursionTable(ExtendedConnection con, String tableName) throws SQLException;

	/**
	 * Shuts the data source down.
	 */
	public void terminate(ExtendedConnection con);

}
