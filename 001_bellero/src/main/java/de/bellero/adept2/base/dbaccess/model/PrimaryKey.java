package de.bellero.adept2.base.dbaccess.model;

import java.util.List;

/**
 * The primary key constraint of a table, as the database's meta data describe it.
 */
public class PrimaryKey
{
	private final String schema;

	private final String table;

	private final String name;

	private final List<String> columns;

	/**
	 * @param schema
	 *            the schema of the table, may be <code>null</code>
	 * @param name
	 *            the name of the constraint, may be <code>null</code>
	 * @param columns
	 *            the columns of the key in their order
	 */
	public PrimaryKey( String schema, String table, String name, List<String> columns )
	{
		this.schema = schema;
		this.table = table;
		this.name = name;
		this.columns = List.copyOf( columns );
	}

	/**
	 * @return the schema of the table, may be <code>null</code>
	 */
	public String getSchema()
	{
		return schema;
	}

	public String getTable()
	{
		return table;
	}

	/**
	 * @return the name of the constraint, may be <code>null</code>
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the columns of the key in their order
	 */
	public List<String> getColumns()
	{
		return columns;
	}
}
