package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.PrimaryKey;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Builds statements that change the structure of tables, in the dialect of the database.
 */
public final class StatementBuilder
{
	private StatementBuilder()
	{
	}

	/**
	 * @param qualified
	 *            whether the table is named with its schema (if the key has one)
	 * @return the statement dropping the primary key
	 */
	public static String dropPrimaryKey( DatabaseMetaData md, boolean qualified, PrimaryKey pk ) throws SQLException
	{
		DatabaseName db = DatabaseName.getDatabaseNameForProductName( md.getDatabaseProductName() );
		// Derby and DB2 drop the key itself; the others drop it as a named constraint
		boolean byName = pk.getName() != null && db != DatabaseName.DERBY && db != DatabaseName.DB2;
		return String.format( "ALTER TABLE %s DROP %s", table( qualified, pk ), byName ? "CONSTRAINT " + pk.getName() : "PRIMARY KEY" );
	}

	/**
	 * @param qualified
	 *            whether the table is named with its schema (if the key has one)
	 * @return the statement adding the primary key, under its name if it has one
	 */
	public static String addPrimaryKey( DatabaseMetaData md, boolean qualified, PrimaryKey pk ) throws SQLException
	{
		String constraint = pk.getName() == null ? "" : "CONSTRAINT " + pk.getName() + " ";
		return String.format( "ALTER TABLE %s ADD %sPRIMARY KEY (%s)", table( qualified, pk ), constraint,
				String.join( ", ", pk.getColumns() ) );
	}

	private static String table( boolean qualified, PrimaryKey pk )
	{
		return qualified && pk.getSchema() != null ? pk.getSchema() + "." + pk.getTable() : pk.getTable();
	}
}
