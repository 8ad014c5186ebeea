package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * The base of the parts of the {@link DbDataManager} that read and write values. A value is kept in five columns,
 * <code>BooleanValue</code>, <code>IntegerValue</code> (also dates, as milliseconds), <code>FloatValue</code>,
 * <code>StringValue</code> and <code>BLOBValue</code> (URIs Java-serialised, values of user-defined types as their
 * bytes), of which the one of the value's type is set; all are NULL for <code>null</code>. The type of a data element
 * is kept as the name of its {@link AdeptDataType}, a user-defined type as the name of the user-defined type.
 */
public abstract class DbDataAccess {

	/** The data manager this is a part of. */
	protected final DbDataManager dataManager;

	protected final Logger logger;

	/**
	 * @param dataManager
	 *            the data manager this is a part of
	 */
	protected DbDataAccess(final DbDataManager dataManager) {
		this.dataManager = dataManager;
		this.logger = dataManager.getLogger();
	}

	/**
	 * @return the data source of the data manager
	 */
	protected JDBCDataSource getDataSource() {
		return dataManager.getDataSource();
	}

	/**
	 * @param type
	 *            the type of a data element as it is kept
	 * @return the data type; a name that is no data type names a user-defined type
	 */
	public static AdeptDataType getType(final String type) {
		for (final AdeptDataType adt : AdeptDataType.values()) {
			if (adt != AdeptDataType.USERDEFINED && getTypeRepresentation(adt).equals(type)) {
				return adt;
			}
		}
		return AdeptDataType.USERDEFINED;
	}

	/**
	 * @return how the data type of a data element is kept
	 */
	public static String getTypeRepresentation(final AdeptDataType type) {
		return type.name();
	}

	/**
	 * @return the column that keeps values of the type
	 */
	public static String getDBField(final AdeptDataType type) {
		switch (type) {
			case BOOLEAN:
				return "BooleanValue";
			case INTEGER:
			case DATE:
				return "IntegerValue";
			case FLOAT:
				return "FloatValue";
			case STRING:
				return "StringValue";
			default:
				return "BLOBValue";
		}
	}

	/**
	 * Reads a value from its column; for a user-defined type, its name from the column <code>type</code>.
	 *
	 * @return the value, <code>null</code> if the column is NULL
	 */
	public Serializable getValueFrom(final ResultSet rs, final AdeptDataType type) throws SQLException {
		final String column = getDBField(type);
		final Serializable ret;
		switch (type) {
			case BOOLEAN:
				ret = rs.getBoolean(column);
				break;
			case INTEGER:
				ret = rs.getLong(column);
				break;
			case DATE:
				ret = new Date(rs.getLong(column));
				break;
			case FLOAT:
				ret = rs.getDouble(column);
				break;
			case STRING:
				ret = rs.getString(column);
				break;
			default:
				final byte[] bytes = rs.getBytes(column);
				if (bytes == null) {
					return null;
				}
				if (type == AdeptDataType.USERDEFINED) {
					return new ADEPT2UDTValue(rs.getString("type"), bytes);
				}
				try {
					return (URI) StreamTools.fromByteArray(bytes);
				} catch (IOException | ClassNotFoundException | ClassCastException e) {
					throw new SQLException("The URI in column " + column + " cannot be read.", e);
				}
		}
		return rs.wasNull() ? null : ret;
	}

	/**
	 * Sets the value columns of a statement, in the order <code>BooleanValue, IntegerValue, FloatValue, StringValue,
	 * BLOBValue</code> and, if asked for, <code>udtType</code> (the name of a user-defined type).
	 *
	 * @param value
	 *            the value, may be <code>null</code>
	 * @param type
	 *            its type, may be <code>null</code> for a <code>null</code> value
	 * @param firstIndex
	 *            the index of the first of the columns
	 * @throws IOException
	 *             if a URI cannot be serialised
	 */
	public void setParametersForValue(final Object value, final AdeptDataType type, final PreparedStatement pstmt,
			final int firstIndex, final boolean withUdtTypeColumn) throws SQLException, IOException {
		final int[] sqlTypes = { Types.BOOLEAN, Types.BIGINT, Types.DOUBLE, Types.VARCHAR, Types.BINARY };
		for (int i = 0; i < sqlTypes.length; i++) {
			pstmt.setNull(firstIndex + i, sqlTypes[i]);
		}
		if (withUdtTypeColumn) {
			pstmt.setNull(firstIndex + 5, Types.VARCHAR);
		}
		if (value == null) {
			return;
		}
		switch (type) {
			case BOOLEAN:
				pstmt.setBoolean(firstIndex, (Boolean) value);
				break;
			case INTEGER:
				pstmt.setLong(firstIndex + 1, ((Number) value).longValue());
				break;
			case DATE:
				pstmt.setLong(firstIndex + 1, ((Date) value).getTime());
				break;
			case FLOAT:
				pstmt.setDouble(firstIndex + 2, ((Number) value).doubleValue());
				break;
			case STRING:
				pstmt.setString(firstIndex + 3, (String) value);
				break;
			case URI:
				pstmt.setBytes(firstIndex + 4, StreamTools.toByteArray((URI) value));
				break;
			default:
				final UDTValue udt = (UDTValue) value;
				pstmt.setBytes(firstIndex + 4, udt.getValueAsArray());
				if (withUdtTypeColumn) {
					pstmt.setString(firstIndex + 5, udt.getUserDefinedType());
				}
		}
	}

	/**
	 * @param instanceLogID
	 *            the log ID of the instance, <code>null</code> to look it up
	 * @return whether the instance has the data element with the type
	 */
	public boolean checkDataElementAndType(final ExtendedConnection con, final UUID instanceID, final UUID instanceLogID,
			final int dataElementID, final AdeptDataType expectedType) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(DbDataManagerSQLHelper.SelectDataElementType);
			final boolean ret = checkDataElementAndType(stmt, instanceID, instanceLogID, dataElementID, expectedType);
			stmt = JDBCTools.close(stmt);
			return ret;
		} finally {
			JDBCTools.closeQuietly(stmt);
		}
	}

	/**
	 * @param checkDe
	 *            the statement {@link DbDataManagerSQLHelper#SelectDataElementType}
	 * @param instanceLogID
	 *            the log ID of the instance, <code>null</code> to look it up
	 * @return whether the instance has the data element with the type
	 */
	public boolean checkDataElementAndType(final PreparedStatement checkDe, final UUID instanceID, UUID instanceLogID,
			final int dataElementID, final AdeptDataType expectedType) throws SQLException {
		if (instanceLogID == null) {
			instanceLogID = dataManager.getLogIDForInstanceID(checkDe.getConnection(), instanceID);
		}
		checkDe.setLong(1, instanceLogID.getMostSignificantBits());
		checkDe.setLong(2, instanceLogID.getLeastSignificantBits());
		checkDe.setInt(3, dataElementID);
		ResultSet rs = null;
		try {
			rs = checkDe.executeQuery();
			final boolean ret = rs.next() && getType(rs.getString(1)) == expectedType;
			rs = JDBCTools.close(rs);
			return ret;
		} finally {
			JDBCTools.closeQuietly(rs);
		}
	}
}
