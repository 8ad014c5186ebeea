package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.ForeignKey;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.concurrent.TimeoutException;

/**
 * A JDBC Connection bound to one database. It offers the DBAccessProvider operations without the
 * connection argument, plus schema and column inspection, statement size limits, schema versions
 * and iterator tracking.
 */
public interface ExtendedConnection extends Connection {
	
	/** Default maximum length of a statement. */
	public static final int DEFAULT_MAX_STATEMENT_LENGTH = 2000000;

	/** Default maximum number of parameters of a statement. */
	public static final int DEFAULT_MAX_PARAMETER_COUNT = 2000;

	/** Default or maximum parameters for IN operator */
	public static final int DEFAULT_MAX_IN_OPERATOR_PARAMETER_COUNT = 1000;


	/**
	 * @return The name of the database of this connection.
	 */
	public DatabaseName getDatabaseName();

	/**
	 * @return the keyword to use in SQL queries to express the EXCEPT operator.
	 */
	public String getEXCEPTKeyword();

	/**
	 * 
	 * @param name
	 * @return name.toUpperCase(), or s.th. similar. Some databases, e.g. MS Access modify
	 *         sql queries internally in order to execute them. This changes the case of SQL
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
	public String getStringComparison(String value1, String value2, String postfix, int length, int conjunction,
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
	 * Returns the SQL text that adds fk; the caller runs it.
	 */
	public String getAddForeignKey(ForeignKey fk, boolean active) throws SQLException;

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

	/**
	 * These read table and column information of this connection's database.
	 */
	public boolean tableExists(String tableName) throws SQLException;

	public void renameTable(String oldName, String newName) throws SQLException;

	public Collection<String> getAllTableNames() throws SQLException;

	public boolean columnExists(String tablename, String columnName) throws SQLException;

	/**
	 * dbType is a database-specific type name of the kind getCorrespondingDBType returns, not a
	 * JDBC type code.
	 */
	public void addColumn(String tablename, String columnName, String dbType) throws SQLException;

	public void updateColumnType(String tablename, String columnName, String newDBType) throws SQLException;

	public void updateColumnsNullable(String tablename, boolean nullable, String... columnNames) throws SQLException;

	public void renameColumn(String tablename, String oldColumnName, String newColumnName) throws SQLException;

	public void dropColumn(String tablename, String columnName) throws SQLException;

	public String[] getColumnNames(String tablename) throws SQLException;

	public int getColumnType(String tablename, String columnName) throws SQLException;

	/**
	 * Get the maximum statement length.
	 * 
	 * @return The maximum length of a statement.
	 */
	public int getMaxStatementLength();

	/**
	 * Get the maximum parameter count.
	 * 
	 * @return The maximum number of parameters of a statement.
	 */
	public int getMaxParameterCount();

	/**
	 * Get the maximum parameter count for IN operator.
	 * 
	 * @return The maximum number of parameters of an IN operator.
	 */
	public int getMaxInOperatorParameterCount();

	/**
	 * 
	 * @param causedBy
	 * @return true iff the given SQLException indicates that the table is missing (i.e.
	 *         does not exist).
	 */
	public boolean isTableMissing(SQLException causedBy);

	/**
	 * These classify an SQLException in terms of this database, since vendors report constraint
	 * violations, lock timeouts and syntax errors differently.
	 */
	public boolean isUniqueViolation(SQLException causedBy);

	public boolean isForeignKeyViolation(SQLException causedBy);

	public boolean isLockTimeout(SQLException causedBy);

	public boolean isSyntaxError(SQLException causedBy);

	/**
	 * Reads the time through this connection rather than from the local clock.
	 */
	public Timestamp getCurrentTime() throws SQLException;

	/**
	 * The data source may limit how many sequences can be created.
	 */
	public void createSequence(String seqName, long startvalue, long increment) throws SQLException;

	public void dropSequence(String seqName) throws SQLException;

	public boolean sequenceExists(String seqName) throws SQLException;

	public long nextID(String seqName) throws SQLException;

	/**
	 * Tries for up to waitTimeout to lock the table. TimeoutException means the lock was not
	 * acquired in time; SQLException means any other database failure.
	 */
	public void lockTable(String tableName, long waitTimeout) throws SQLException, TimeoutException;

	/**
	 * Returns statement adapted to wait at most waitTimeout for locks. Execute the returned text,
	 * not the original.
	 */
	public String useLockTimeout(String statement, long waitTimeout) throws SQLException;

	/**
	 * Changes the lock wait time for this connection. setDefaultLockTimeout undoes such a change.
	 */
	public long setLockTimeout(long waitTimeout) throws SQLException;

	public void setDefaultLockTimeout() throws SQLException;

	/**
	 * A version number is kept for each schema name. dropSchemaVersion removes the entry for that
	 * schema.
	 */
	public int getSchemaVersion(String schema) throws SQLException;

	public void setSchemaVersion(String schema, int version) throws SQLException;

	public void dropSchemaVersion(String schema) throws SQLException;

	/**
	 * 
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
	public String createRecursionTable(String[] columns, String tableName, String alias,
			ParentToChildConnection[] recursionSteps, int maxDeepness) throws SQLException;

    /**
     * Variant of the recursion table creation for statements with dynamically generated
     * conditions.
     */
    public String createRecursionTable(String[] columns,
		    String[] dynamicConditionIndices, 
			String tableName, String alias, ParentToChildConnection[] recursionSteps)
					throws SQLException;
	
	/**
	 * Drops all recursion tables that have been created by {@link #createRecursionTable(String[], String, String, ParentToChildConnection[], int)}
	 * for this connection.
	 */
	public void dropAllRecursionTables() throws SQLException;
	
	/**
	 * Drops the specified recursion table (created previously by 
	 * {@link #createRecursionTable(String[], String, String, ParentToChildConnection[], int)} or its
	 * variants). If the table does not exist, nothing will be done.
	 * 
	 * @param tableName
	 * 		The name of the table to be dropped. 
	 * @throws SQLException
	 */
	public void dropRecursionTable(String tableName) throws SQLException;

    /**
     * Registers an iterator using this connection.
     * Call {@link #deregisterIterator()} to shutdown properly.
     */
    public void registerIterator();
    
    /**
     * Deregisters an iterator registered via {@link #registerIterator()}.
     */
    public void deregisterIterator();
}
