package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The rows of a query's result, read into memory as texts. Rows and columns are counted from 1, as
 * in JDBC; columns are found by their label in any case.
 */
public class CachedQueryResult implements Iterable<CachedQueryResult.Row> {

	private final List<String> columns;

	private final List<Row> rows = new ArrayList<>();

	/**
	 * An empty result, without columns.
	 */
	public CachedQueryResult() {
		columns = Collections.emptyList();
	}

	/**
	 * Reads the remaining rows of a result set.
	 *
	 * @param rs the result set, left open
	 * @throws SQLException if it cannot be read
	 */
	public CachedQueryResult(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		columns = new ArrayList<>();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			columns.add(meta.getColumnLabel(i));
		}
		while (rs.next()) {
			List<String> values = new ArrayList<>();
			for (int i = 1; i <= columns.size(); i++) {
				values.add(rs.getString(i));
			}
			rows.add(new Row(values));
		}
	}

	/** @return the number of rows */
	public int getRowCount() {
		return rows.size();
	}

	/** @return the number of columns */
	public int getColumnCount() {
		return columns.size();
	}

	/**
	 * @param column the label of a column
	 * @return its number, or -1 if there is none of that label
	 */
	public int indexOfColumn(String column) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).equalsIgnoreCase(column)) {
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * @param row the number of a row
	 * @return the row
	 */
	public Row getRow(int row) {
		return rows.get(row - 1);
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.iterator();
	}

	/**
	 * A row of the result.
	 */
	public class Row {

		private final List<String> values;

		Row(List<String> values) {
			this.values = values;
		}

		/**
		 * @param column the label of a column
		 * @return its value, or {@code null} (also if there is no such column)
		 */
		public String getString(String column) {
			int index = indexOfColumn(column);
			return index < 0 ? null : getString(index);
		}

		/**
		 * @param column the number of a column
		 * @return its value, or {@code null}
		 */
		public String getString(int column) {
			return values.get(column - 1);
		}
	}
}
