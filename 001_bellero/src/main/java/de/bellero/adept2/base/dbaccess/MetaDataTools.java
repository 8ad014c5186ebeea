package de.bellero.adept2.base.dbaccess;

import de.bellero.adept2.base.dbaccess.model.PrimaryKey;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the structure of tables from the meta data of a database.
 */
public final class MetaDataTools
{
	private MetaDataTools()
	{
	}

	/**
	 * @param catalog
	 *            the catalog of the table, may be <code>null</code>
	 * @param schema
	 *            the schema of the table, may be <code>null</code>
	 * @param table
	 *            the name of the table as the database keeps it
	 * @return the primary key of the table, <code>null</code> if it has none
	 */
	public static PrimaryKey readPrimaryKey( DatabaseMetaData md, String catalog, String schema, String table )
			throws SQLException
	{
		Map<Short, String> columns = new TreeMap<>();
		String name = null;
		try ( ResultSet rs = md.getPrimaryKeys( catalog, schema, table ) )
		{
			while ( rs.next() )
			{
				columns.put( rs.getShort( "KEY_SEQ" ), rs.getString( "COLUMN_NAME" ) );
				name = rs.getString( "PK_NAME" );
			}
		}
		List<String> ordered = new ArrayList<>( columns.values() );
		return ordered.isEmpty() ? null : new PrimaryKey( schema, table, name, ordered );
	}
}
