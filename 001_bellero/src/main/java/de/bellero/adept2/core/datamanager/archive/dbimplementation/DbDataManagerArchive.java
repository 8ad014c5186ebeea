package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.core.datamanager.dbimplementation.DbDataAccess;
import de.bellero.adept2.core.datamanager.dbimplementation.DbDataManager;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * Moves the data elements of process instances with their values to the archive tables of the data manager's
 * database: <code>dataElementsArchive</code> holds each data element with its latest validated value and its newest
 * external value, <code>dataValuesArchive</code> all values written by activities and
 * <code>externalDataValuesArchive</code> all external values. The values are kept in the columns the data manager
 * uses ({@link DbDataAccess}).
 */
public class DbDataManagerArchive {

	private final JDBCDataSource dataSource;

	private final DbDataManager dataManager;

	/**
	 * @param dataSource the data source of the archive
	 * @param dataManager the data manager whose data is archived
	 */
	public DbDataManagerArchive(final JDBCDataSource dataSource, final DbDataManager dataManager) {
		this.dataSource = dataSource;
		this.dataManager = dataManager;
	}

	/**
	 * Writes the data elements with their values to the archive, in one transaction.
	 *
	 * @param dataElements the data elements
	 * @throws SQLException if they cannot be written
	 */
	public void archiveDataElements(final List<DbArchiveDataElement> dataElements) throws SQLException {
		ExtendedConnection con = null;
		PreparedStatement elements = null;
		PreparedStatement values = null;
		PreparedStatement externals = null;
		try {
			con = this.dataSource.getConnection(false);
			elements = con.prepareStatement("INSERT INTO dataElementsArchive(instanceID_hi, instanceID_lo, dataElementID, type, "
				+ "isNull_, latestBooleanValue, latestIntegerValue, latestFloatValue, latestStringValue, latestBLOBValue, "
				+ "externalBooleanValue, externalIntegerValue, externalFloatValue, externalStringValue, externalBLOBValue) "
				+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			values = con.prepareStatement("INSERT INTO dataValuesArchive(instanceID_hi, instanceID_lo, dataElementID, nodeID, "
				+ "iteration, createTime, agent, orgPosition, valid, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, "
				+ "BLOBValue) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			externals = con.prepareStatement("INSERT INTO externalDataValuesArchive(instanceID_hi, instanceID_lo, dataElementID, "
				+ "createTime, agent, orgPosition, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue) "
				+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			for (final DbArchiveDataElement de : dataElements) {
				// the values are ordered newest first
				DbArchiveDataValue latest = null;
				for (final DbArchiveDataValue value : de.dataValues) {
					if (value.valid) {
						latest = value;
						break;
					}
				}
				final DbArchiveExternalValue external = de.externalValues.isEmpty() ? null : de.externalValues.get(0);

				setElement(elements, de);
				elements.setString(4, de.userDefinedType != null ? de.userDefinedType : DbDataAccess.getTypeRepresentation(de.type));
				if (latest != null) {
					elements.setBoolean(5, latest.isNull);
				} else {
					elements.setNull(5, Types.BOOLEAN);
				}
				setValue(elements, 6, de.type, latest);
				setValue(elements, 11, de.type, external);
				elements.addBatch();

				for (final DbArchiveDataValue value : de.dataValues) {
					setElement(values, de);
					values.setInt(4, value.nodeID);
					values.setInt(5, value.iteration);
					setWriter(values, 6, value);
					values.setBoolean(9, value.valid);
					values.setBoolean(10, value.isNull);
					setValue(values, 11, de.type, value);
					values.addBatch();
				}
				for (final DbArchiveExternalValue value : de.externalValues) {
					setElement(externals, de);
					setWriter(externals, 4, value);
					externals.setBoolean(7, value.isNull);
					setValue(externals, 8, de.type, value);
					externals.addBatch();
				}
			}
			elements.executeBatch();
			values.executeBatch();
			externals.executeBatch();

			elements = JDBCTools.close(elements);
			values = JDBCTools.close(values);
			externals = JDBCTools.close(externals);
			con = JDBCTools.close(con);
			this.dataManager.getLogger().fine(() -> String.format("%d data elements archived.", dataElements.size()));
		} finally {
			JDBCTools.closeQuietly(elements, values, externals);
			JDBCTools.closeQuietly(con);
		}
	}

	private static void setElement(final PreparedStatement stmt, final DbArchiveDataElement de) throws SQLException {
		stmt.setLong(1, de.instanceLogID.getMostSignificantBits());
		stmt.setLong(2, de.instanceLogID.getLeastSignificantBits());
		stmt.setInt(3, de.dataElementID);
	}

	// createTime, agent and orgPosition
	private static void setWriter(final PreparedStatement stmt, final int first, final DbArchiveExternalValue value)
		throws SQLException {
		stmt.setTimestamp(first, value.createTime, JDBCTools.createUTCCalendar());
		stmt.setLong(first + 1, value.agent);
		stmt.setLong(first + 2, value.orgPosition);
	}

	// The five value columns from first on; all NULL for no value or a null one.
	private static void setValue(final PreparedStatement stmt, final int first, final AdeptDataType type,
		final DbArchiveExternalValue value) throws SQLException {
		final int[] sqlTypes = { Types.BOOLEAN, Types.BIGINT, Types.DOUBLE, Types.VARCHAR, Types.BINARY };
		for (int i = 0; i < sqlTypes.length; i++) {
			stmt.setNull(first + i, sqlTypes[i]);
		}
		if (value == null || value.isNull || value.value == null) {
			return;
		}
		switch (type) {
			case BOOLEAN:
				stmt.setBoolean(first, (Boolean) value.value);
				break;
			case INTEGER:
			case DATE:
				stmt.setLong(first + 1, (Long) value.value);
				break;
			case FLOAT:
				stmt.setDouble(first + 2, (Double) value.value);
				break;
			case STRING:
				stmt.setString(first + 3, (String) value.value);
				break;
			case URI:
				try {
					stmt.setBytes(first + 4, StreamTools.toByteArray((URI) value.value));
				} catch (final IOException ioe) {
					throw new SQLException("A URI cannot be serialised.", ioe);
				}
				break;
			default:
				stmt.setBytes(first + 4, (byte[]) value.value);
		}
	}
}
