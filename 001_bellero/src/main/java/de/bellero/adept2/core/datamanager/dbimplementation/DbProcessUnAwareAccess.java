/*
 * Reads and writes the values of process instance data elements over JDBC, against two stores. One
 * store is the externalDataValues table, where each write inserts a new row and reads take the
 * newest row by createTime. The other is the savepoint store, DM_Savepoint joined to DM_DataValue,
 * where only valid savepoints count and the newest one wins. Each public typed method wraps a
 * private generic helper between dataManager.sessionActive and a sessionFinished in finally, then
 * checks the Java class of the returned object. Instance IDs are mapped to log IDs, whose two
 * halves fill the hi/lo key columns.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.ServerUDTInputStream;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.ArgChecks;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Subclass of {@link DbDataAccess} responsible for giving access to the data elements used by several instances (= external data).
 * 
 */
public class DbProcessUnAwareAccess extends DbDataAccess implements ProcessUnawareAccess {

	/** The Execution Factory. */
	protected final ExecutionFactory exFact;

	/**
	 * @param dataManager
	 *            The Data Manager.
	 * @param exFact
	 *            The Execution Factory.
	 */
	public DbProcessUnAwareAccess(final DbDataManager dataManager, final ExecutionFactory exFact) {
		// exFact is used only by getPublicDataContext, to build the returned context.
		super(dataManager);
		this.exFact = exFact;
	}

	@Override
	public boolean isExternalValueNull(final SessionToken session, final UUID instanceID, final int dataElementID) {
		// Every public method here pairs sessionActive with sessionFinished in a finally block, so
		// the session is released even when an exception is thrown.
		dataManager.sessionActive(session);

		boolean isNull;
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Read paths in this class pass true to getConnection and write paths pass false.
			con = getDataSource().getConnection(true);

			// Value rows are keyed by the instance's log ID, not by the instance ID the caller
			// passes in.
			final UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

			// Newest row first, so only the latest stored state, value or explicit NULL, decides
			// the answer.
			stmt = con.prepareStatement("SELECT isNull_ AS value "//
					+ "FROM externalDataValues ev "//
					+ "WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ? AND ev.dataElementID = ? "//
					+ "ORDER BY createTime DESC");

			// The 128-bit log ID is split into its two 64-bit halves to match the instanceID_hi
			// and instanceID_lo columns.
			stmt.setLong(1, instanceLogID.getMostSignificantBits());
			stmt.setLong(2, instanceLogID.getLeastSignificantBits());
			stmt.setInt(3, dataElementID);
			rs = stmt.executeQuery();

			// No row means nothing was ever stored for this element, not even an explicit NULL.
			// Unlike retrieveExternalValue, this does not consult dataElements to tell a missing
			// element from an unset one.
			if (rs.next()) {
				final boolean result = rs.getBoolean("value");

				// Resources are closed on the success path and the variables reassigned from
				// close's result, so closeQuietly in finally only deals with what is still held
				// after an exception.
				rs = JDBCTools.close(rs);
				stmt = JDBCTools.close(stmt);
				con = JDBCTools.close(con);

				isNull = result;
			} else {
				throw new InternalServiceException("Data element does not exist.");
			}

		} catch (final SQLException e) {
			final String msg = "Database access failed when retrieving external NULL.";
			throw new InternalServiceException(msg, e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
			dataManager.sessionFinished(session);
		}
		return isNull;
	}

	@Override
	public boolean retrieveExternalBooleanValue(final SessionToken session, final UUID instanceID,
			final int dataElementID) throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		Object obj;
		try {
			// retrieveExternalValue already throws on a missing row and on a declared-type
			// mismatch; the check below also rejects a null or differently typed object from the
			// column extraction.
			obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.BOOLEAN);

			if (null == obj || !(obj instanceof Boolean)) {

				throw new InternalServiceException("Value could not be retrieved.");
			}
		} finally {
			dataManager.sessionFinished(session);
		}

		// Unboxing cast; it is reached only after the instanceof check has passed.
		return (boolean) obj;
	}

	@Override
	public Date retrieveExternalDateValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		Object obj;
		try {

			// DATE values are expected back as java.util.Date.
			obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.DATE);

			if (null == obj || !(obj instanceof Date)) {

				throw new InternalServiceException("Value could not be retrieved.");

			}
		} finally {
			dataManager.sessionFinished(session);
		}

		return (Date) obj;
	}

	@Override
	public double retrieveExternalFloatValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {

		dataManager.sessionActive(session);

		Object obj;

		try {
			// FLOAT values come back boxed as Double, so that is the class checked here.
			obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.FLOAT);

			if (null == obj || !(obj instanceof Double)) {

				throw new InternalServiceException("Value could not be retrieved.");
			}
		} finally {
			dataManager.sessionFinished(session);
		}

		return (double) obj;
	}

	@Override
	public long retrieveExternalIntegerValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		Object obj;
		try {

			// INTEGER values come back boxed as Long, matching the long return type.
			obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.INTEGER);

			if (null == obj || !(obj instanceof Long)) {

				throw new InternalServiceException("Value could not be retrieved.");
			}
		} finally {
			dataManager.sessionFinished(session);
		}

		return (long) obj;
	}

	@Override
	public String retrieveExternalStringValue(final SessionToken session, final UUID instanceID,
			final int dataElementID) throws InvalidDataTypeException {

		dataManager.sessionActive(session);

		Object obj;
		try {
			// STRING values must come back as String; any other class is reported as not
			// retrievable.
			obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.STRING);

			if (null == obj || !(obj instanceof String)) {

				throw new InternalServiceException("Value could not be retrieved.");

			}
		} finally {
			dataManager.sessionFinished(session);
		}

		return (String) obj;
	}

	@Override
	public UDTValue retrieveExternalUDTValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {

		dataManager.sessionActive(session);

		Object obj;
		try {
			// USERDEFINED is the type constant for UDT values.
			obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.USERDEFINED);

			if (null == obj || !(obj instanceof UDTValue)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}
		} finally {
			dataManager.sessionFinished(session);
		}
		return (UDTValue) obj;
	}

	@Override
	public ServerUDTInputStream retrieveExternalUDTValueIncrementally(final SessionToken session,
			final UUID instanceID, final int dataElementID) throws InvalidDataTypeException {

		// The whole UDT value is loaded first and then wrapped in a stream. The session is opened
		// and closed by the inner call, so this method does not touch it.
		final UDTValue value = retrieveExternalUDTValue(session, instanceID, dataElementID);
		return new ServerUDTInputStream(value);
	}

	@Override
	public URI retrieveExternalURIValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {

		dataManager.sessionActive(session);

		Object obj;
		try {
			// URI values must come back as java.net.URI.
			obj = retrieveExternalValue(instanceID, dataElementID, AdeptDataType.URI);

			if (null == obj || !(obj instanceof URI)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}
		} finally {
			dataManager.sessionFinished(session);
		}

		return (URI) obj;
	}

	@Override
	public void setNullExternal(final SessionToken session, final UUID instanceID, final int dataElementID) {

		// Records an explicit NULL as a new history row instead of deleting earlier rows. Unlike
		// storeValueExternal, it does not check dataElements for the element or its type first.
		dataManager.sessionActive(session);
		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		try {
			con = getDataSource().getConnection(false);

			// The log ID is looked up on the same write connection that performs the insert.
			final UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

			stmt = con
					.prepareStatement("INSERT INTO externalDataValues(instanceID_hi, instanceID_lo, dataElementID, "
							+ "createTime, agent, orgPosition, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue) "
							+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			// Each history row records the top-level agent and org position of the session that
			// wrote it.
			final QualifiedAgent qa = dataManager.getTopLevelAgent(session);

			final Timestamp now = new Timestamp(System.currentTimeMillis());

			stmt.setLong(1, instanceLogID.getMostSignificantBits());
			stmt.setLong(2, instanceLogID.getLeastSignificantBits());

			stmt.setInt(3, dataElementID);
			// The creation time is written with a UTC calendar; every read in this class orders by
			// this column to find the latest row.
			stmt.setTimestamp(4, now, JDBCTools.createUTCCalendar());
			stmt.setLong(5, qa.getAgentID());
			stmt.setLong(6, qa.getOrgPositionID());
			// isNull_ true marks this row as NULL, so isExternalValueNull reports true until a
			// newer value row is inserted.
			stmt.setBoolean(7, true);

			// Every value column is set to SQL NULL, with a JDBC type chosen for each column kind.
			stmt.setNull(8, Types.BOOLEAN);
			stmt.setNull(9, Types.BIGINT);
			stmt.setNull(10, Types.DOUBLE);
			stmt.setNull(11, Types.VARCHAR);
			stmt.setNull(12, Types.BINARY);

			stmt.executeUpdate();

			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);

		} catch (final SQLException e) {
			// The message differs from the read path so that failures can be told apart in logs.
			final String msg = "Database access failed when setting external NULL.";
			throw new InternalServiceException(msg, e);
		} finally {
			JDBCTools.closeQuietly(con, stmt);
			dataManager.sessionFinished(session);
		}

	}

	@Override
	public void storeBooleanExternal(final SessionToken session, final UUID instanceID, final int dataElementID,
			final boolean value) throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		try {

			// The agent is resolved inside the try block, so sessionFinished still runs if that
			// lookup fails. The primitive value is autoboxed before it reaches the generic storer.
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session),
					AdeptDataType.BOOLEAN, value);
		} finally {
			dataManager.sessionFinished(session);
		}

	}

	@Override
	public void storeDateExternal(final SessionToken session, final UUID instanceID, final int dataElementID,
			final Date value) throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		try {

			// A null Date is rejected by storeValueExternal; an explicit NULL has to go through
			// setNullExternal.
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.DATE,
					value);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public void storeFloatExternal(final SessionToken session, final UUID instanceID, final int dataElementID,
			final double value) throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		try {
			// The double is boxed to Double; storeValueExternal picks the column from
			// expectedType.
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.FLOAT,
					value);
		} finally {
			dataManager.sessionFinished(session);
		}

	}

	@Override
	public void storeIntegerExternal(final SessionToken session, final UUID instanceID, final int dataElementID,
			final long value) throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		try {

			// The long is boxed to Long and stored under the INTEGER type.
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.INTEGER,
					value);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public void storeStringExternal(final SessionToken session, final UUID instanceID, final int dataElementID,
			final String value) throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		try {
			// A null String is rejected by the argument check in storeValueExternal.
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.STRING,
					value);
		} finally {
			dataManager.sessionFinished(session);
		}

	}

	@Override
	public void storeUDTExternal(final SessionToken session, final UUID instanceID, final int dataElementID,
			final UDTValue value) throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		try {
			// USERDEFINED routes the UDT to the column chosen by setParametersForValue.
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session),
					AdeptDataType.USERDEFINED, value);
		} finally {
			dataManager.sessionFinished(session);
		}

	}

	@Override
	public void storeURIExternal(final SessionToken session, final UUID instanceID, final int dataElementID,
			final URI value) throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		try {
			// Stored under the URI type after storeValueExternal has checked the element's
			// declared type.
			storeValueExternal(instanceID, dataElementID, dataManager.getTopLevelAgent(session), AdeptDataType.URI,
					value);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public boolean isLatestValueNull(final SessionToken session, final UUID instanceID, final int dataElementID) {
		// Reads the savepoint store, not externalDataValues, so it answers about the instance's
		// own saved values.
		dataManager.sessionActive(session);

		// Left null on purpose so that the helper looks up the log ID on the statement's own
		// connection.
		final UUID instanceLogID = null;
		boolean isNull;

		ExtendedConnection con = null;
		PreparedStatement isNullStmt = null;
		try {
			con = getDataSource().getConnection(true);
			// sp.Valid <> 0 leaves out invalidated savepoints, and the newest valid savepoint
			// comes first.
			isNullStmt = con.prepareStatement("SELECT dv.isNull_ AS value "//
					+ "FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "//
					+ "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid <> 0 "//
					+ "ORDER BY sp.createTime DESC");

			// The helper does not close the statement, so the statement is closed here.
			final boolean ret = isLatestValueNull(isNullStmt, instanceID, instanceLogID, dataElementID);

			isNullStmt = JDBCTools.close(isNullStmt);
			con = JDBCTools.close(con);
			isNull = ret;
		} catch (final SQLException e) {
			final String msg = "Database access failed when retrieving whether the latest value is NULL.";
			throw new InternalServiceException(msg, e);
		} finally {
			JDBCTools.closeQuietly(con, isNullStmt);
			dataManager.sessionFinished(session);
		}

		return isNull;

	}

	/**
	 * @param isNullStmt
	 *            Prepared statement for getting the corresponding value.
	 * @param instanceID
	 *            ID of the instance
	 * @param instanceLogID
	 *            Perhaps the log ID of the instance
	 * @param dataElementID
	 *            ID of the data element
	 * @return True if the value is null otherwise false.
	 * @throws SQLException
	 *             if the database access fails
	 */
	private boolean isLatestValueNull(final PreparedStatement isNullStmt, final UUID instanceID,
			UUID instanceLogID, final int dataElementID) throws SQLException {
		// The statement is owned by the caller and may be reused across many calls, for example
		// once per data element in getPublicDataContext. This method overwrites all three
		// parameters each time and closes only its own result set.
		ResultSet rs = null;
		try {
			// Callers holding an Instance pass its log ID to skip this lookup; a null triggers it.
			if (instanceLogID == null) {
				instanceLogID = dataManager.getLogIDForInstanceID(isNullStmt.getConnection(), instanceID);
			}
			isNullStmt.setLong(1, instanceLogID.getMostSignificantBits());
			isNullStmt.setLong(2, instanceLogID.getLeastSignificantBits());
			isNullStmt.setInt(3, dataElementID);
			rs = isNullStmt.executeQuery();

			// Defaults to true, so an element with no value in any valid savepoint counts as NULL.
			// For example, a never-written element returns true and callers skip reading it.
			boolean isNull = true;
			if (rs.next()) {
				isNull = rs.getBoolean("value");
			}
			rs = JDBCTools.close(rs);

			return isNull;
		} finally {
			JDBCTools.closeQuietly(rs);
		}
	}

	@Override
	public boolean retrieveLatestBooleanValue(final SessionToken session, final UUID instanceID,
			final int dataElementID) throws InvalidDataTypeException {
		dataManager.sessionActive(session);
		try {
			// Passing null for the connection and the checking statement makes the helper open and
			// close its own connection. The null log ID makes it look the log ID up.
			final Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.BOOLEAN);
			if (null == obj) {
				throw new InternalServiceException("Value could not be retrieved.");
			} else if (!(obj instanceof Boolean)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}
			return (boolean) obj;
		} catch (final SQLException e) {
			final String msg = "Database access failed when retrieving latest value.";
			throw new InternalServiceException(msg, e);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public Date retrieveLatestDateValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {
		dataManager.sessionActive(session);
		try {
			// A missing value makes retrieveLatestValue throw InternalServiceException, which
			// passes through this catch.
			final Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.DATE);
			if (null == obj) {
				throw new InternalServiceException("Value could not be retrieved.");
			} else if (!(obj instanceof Date)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}
			return (Date) obj;
		} catch (final SQLException e) {
			final String msg = "Database access failed when retrieving latest value.";
			throw new InternalServiceException(msg, e);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public double retrieveLatestFloatValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {
		dataManager.sessionActive(session);
		try {
			// FLOAT values are expected as Double, the same as in the external-table path.
			final Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.FLOAT);
			if (null == obj) {
				throw new InternalServiceException("Value could not be retrieved.");
			} else if (!(obj instanceof Double)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}
			return (double) obj;
		} catch (final SQLException e) {
			final String msg = "Database access failed when retrieving latest value.";
			throw new InternalServiceException(msg, e);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public long retrieveLatestIntegerValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {

		dataManager.sessionActive(session);

		try {
			// INTEGER values are expected as Long.
			final Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.INTEGER);

			if (null == obj) {
				throw new InternalServiceException("Value could not be retrieved.");
			} else if (!(obj instanceof Long)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}
			return (long) obj;
		} catch (final SQLException e) {
			final String msg = "Database access failed when retrieving latest value.";
			throw new InternalServiceException(msg, e);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public String retrieveLatestStringValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		try {
			// A declared-type mismatch surfaces as InvalidDataTypeException, which this method
			// declares and does not catch.
			final Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.STRING);
			if (null == obj) {
				throw new InternalServiceException("Value could not be retrieved.");
			} else if (!(obj instanceof String)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}
			return (String) obj;
		} catch (final SQLException e) {
			final String msg = "Database access failed when retrieving latest value.";
			throw new InternalServiceException(msg, e);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public UDTValue retrieveLatestUDTValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		try {
			// USERDEFINED values must come back as UDTValue instances.
			final Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID,
					AdeptDataType.USERDEFINED);
			if (null == obj) {
				throw new InternalServiceException("Value could not be retrieved.");
			} else if (!(obj instanceof UDTValue)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}
			return (UDTValue) obj;
		} catch (final SQLException e) {
			final String msg = "Database access failed when retrieving latest value.";
			throw new InternalServiceException(msg, e);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public ServerUDTInputStream retrieveLatestUDTValueIncrementally(final SessionToken session, final UUID instanceID,
			final int dataElementID) throws InvalidDataTypeException {

		// Session handling is left to retrieveLatestUDTValue; the fully loaded value is wrapped in
		// a stream.
		final UDTValue value = retrieveLatestUDTValue(session, instanceID, dataElementID);
		return new ServerUDTInputStream(value);
	}

	@Override
	public URI retrieveLatestURIValue(final SessionToken session, final UUID instanceID, final int dataElementID)
			throws InvalidDataTypeException {

		dataManager.sessionActive(session);
		try {
			// URI values must come back as java.net.URI.
			final Object obj = retrieveLatestValue(null, null, instanceID, null, dataElementID, AdeptDataType.URI);
			if (null == obj) {
				throw new InternalServiceException("Value could not be retrieved.");
			} else if (!(obj instanceof URI)) {
				throw new InternalServiceException("Value could not be retrieved.");
			}
			return (URI) obj;
		} catch (final SQLException e) {
			final String msg = "Database access failed when retrieving latest value.";
			throw new InternalServiceException(msg, e);
		} finally {
			dataManager.sessionFinished(session);
		}
	}

	@Override
	public ParameterDataContext getPublicDataContext(final SessionToken session, final Instance instance) {

		// Builds a parameter context from every public data element of the instance's template. It
		// takes values from the latest valid savepoint, over one connection and two statements
		// prepared once and reused for each element.
		dataManager.sessionActive(session);
		ParameterDataContext context;
		try {
			final Map<String, Serializable> parameters = new HashMap<String, Serializable>();
			final UUID instanceID = instance.getID();
			// The instance's own log ID is passed to the helpers; when it is null, they look it
			// up.
			final UUID instanceLogID = instance.getLogID();
			final Map<String, AdeptDataType> parameterTypes = new HashMap<String, AdeptDataType>();
			ExtendedConnection con = null;
			PreparedStatement checkDe = null;
			PreparedStatement isNull = null;
			try {
				con = getDataSource().getConnection(true);
				checkDe = con.prepareStatement("SELECT type "//
						+ "FROM dataElements de "//
						+ "WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?");

				isNull = con.prepareStatement("SELECT dv.isNull_ AS value " + "FROM DM_Savepoint sp "
						+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
						+ "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid <> 0 "
						+ "ORDER BY sp.createTime DESC");

				// Every public element gets a type entry, but only elements whose latest value is
				// not NULL get a value entry. An element with type but no value therefore means
				// NULL.
				for (final DataElement de1 : instance.getTemplate().getDataElements()) {
					if (de1.isPublic()) {
						final String paramName = de1.getName();
						parameterTypes.put(paramName, de1.getDataType());

						// Checking NULL first avoids the exception retrieveLatestValue throws when
						// no value row exists.
						if (!isLatestValueNull(isNull, instanceID, instanceLogID, de1.getID())) {
							Serializable value;
							try {

								value = retrieveLatestValue(con, checkDe, instanceID, instanceLogID, de1.getID(),
										de1.getDataType());

							} catch (final InvalidDataTypeException e) {
								// A type mismatch aborts the whole context here, whereas
								// getInputDataContainer logs it and skips only that element.
								throw new RuntimeException(
										"InvalidDataTypeException while trying to create a data context.", e);
							}
							parameters.put(paramName, value);
						}
					}
				}
				checkDe = JDBCTools.close(checkDe);
				isNull = JDBCTools.close(isNull);
				con = JDBCTools.close(con);

				// The context is built only after all statements and the connection have been
				// closed on the success path.
				context = exFact.createParameterDataContext(parameterTypes, parameters);
			} catch (final SQLException e) {
				final String msg = "Database access failed when retrieving public data container.";
				throw new InternalServiceException(msg, e);
			} finally {
				// closeQuietly only releases what the success path did not already close, that is,
				// after an exception.
				JDBCTools.closeQuietly(checkDe, isNull);
				JDBCTools.closeQuietly(con);
			}
		} finally {
			dataManager.sessionFinished(session);
		}
		return context;
	}

	@Override
	public InputDataContainer getInputDataContainer(final SessionToken session, final Instance instance,
			final Set<Integer> dataElementIDs) {
		// Like getPublicDataContext, but only for the requested data element IDs, whether or not
		// they are public. A type mismatch skips just that element instead of failing.
		dataManager.sessionActive(session);
		SimpleInputDataContainer container;
		try {
			final Template template = instance.getTemplate();
			// Both maps are sized from the requested ID set, since each ID adds at most one entry
			// to each.
			final Map<String, AdeptDataType> parameterTypes = new HashMap<String, AdeptDataType>(
					dataElementIDs.size());
			final Map<String, Serializable> parameterValues = new HashMap<String, Serializable>(dataElementIDs.size());
			final UUID instanceID = instance.getID();
			final UUID instanceLogID = instance.getLogID();

			ExtendedConnection con = null;
			PreparedStatement checkDe = null;
			PreparedStatement isNull = null;
			try {
				con = getDataSource().getConnection(true);
				checkDe = con.prepareStatement("SELECT type "//
						+ "FROM dataElements de "//
						+ "WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?");

				isNull = con.prepareStatement("SELECT dv.isNull_ AS value " + "FROM DM_Savepoint sp "
						+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
						+ "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid <> 0 "
						+ "ORDER BY sp.createTime DESC");

				// The NULL-check and type-check statements are reused for each requested ID; only
				// their parameters change.
				for (final Integer id : dataElementIDs) {
					final DataElement de1 = template.getDataElement(id);
					try {
						// When the latest value is NULL, no value is put, but the type is still
						// recorded below.
						if (!this.isLatestValueNull(isNull, instanceID, instanceLogID, id)) {
							final Serializable value = retrieveLatestValue(con, checkDe, instanceID, instanceLogID, id,
									de1.getDataType());
							parameterValues.put(de1.getName(), value);
						}
						// The type is recorded after the value, inside the try, so a mismatch
						// thrown above leaves out both the type and the value of that element.
						parameterTypes.put(de1.getName(), de1.getDataType());
					} catch (final InvalidDataTypeException idte) {
						String msg = "The data type '%s' of data element '%s' (%d) does not match the stored type '%s'. "//
								+ "Ignoring this data element.";
						// For example, an element declared INTEGER whose stored type is STRING is
						// logged with both types, its name and its ID, and then left out.
						msg = String.format(msg, de1.getDataType(), de1.getName(), id, idte.getActualDataType());
						logger.log(Level.WARNING, msg, idte);
					}
				}

				// The container is created only after the statements and connection are closed
				// successfully.
				checkDe = JDBCTools.close(checkDe);
				isNull = JDBCTools.close(isNull);
				con = JDBCTools.close(con);

				container = new SimpleInputDataContainer(parameterTypes, parameterValues);
			} catch (final SQLException e) {
				final String msg = "Database access failed when retrieving input data container.";
				throw new InternalServiceException(msg, e);
			} finally {
				JDBCTools.closeQuietly(checkDe, isNull);
				JDBCTools.closeQuietly(con);
			}
		} finally {
			dataManager.sessionFinished(session);
		}

		return container;
	}

	/**
	 * Retrieves a data value from the external data table.
	 *
	 * @param instanceID
	 *            The instance id
	 * @param dataElementID
	 *            The data element id
	 * @param expectedType
	 *            The expected type.
	 * @return The value
	 * @throws InvalidDataTypeException
	 *             if the expected data type does not match the stored data type.
	 */
	private Object retrieveExternalValue(final UUID instanceID, final int dataElementID,
			final AdeptDataType expectedType) throws InvalidDataTypeException {
		// Reads the newest externalDataValues row joined to dataElements, so the declared type
		// comes back with the value and is checked before any column is read.
		ExtendedConnection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			con = getDataSource().getConnection(true);
			final UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);

			// The join on all three key columns also requires the element to be declared for this
			// instance; otherwise the query returns no row.
			stmt = con.prepareStatement("SELECT IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue, de.type AS type "
					+ "FROM dataElements de JOIN externalDataValues ev ON de.instanceID_hi = ev.instanceID_hi "
					+ "AND de.instanceID_lo = ev.instanceID_lo AND de.dataElementID = ev.dataElementID "
					+ "WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ? AND ev.dataElementID = ? "
					+ "ORDER BY createTime DESC");

			stmt.setLong(1, instanceLogID.getMostSignificantBits());
			stmt.setLong(2, instanceLogID.getLeastSignificantBits());
			stmt.setInt(3, dataElementID);

			rs = stmt.executeQuery();

			if (rs.next()) {

				// The stored type string is parsed to an AdeptDataType and compared by identity
				// with the type the caller expects.
				final String realType = rs.getString("type");

				final AdeptDataType actualDataType = getType(realType);
				if (actualDataType != expectedType) {
					// Thrown inside the try, so the finally block still closes the connection,
					// statement and result set.
					throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, actualDataType);
				}

				// The expected type, now known to equal the declared type, decides which value
				// column is read.
				final Object result = getValueFrom(rs, expectedType);

				rs = JDBCTools.close(rs);
				stmt = JDBCTools.close(stmt);
				con = JDBCTools.close(con);

				return result;

			} else {
				// With no history row, a second lookup tells an existing element of the expected
				// type, reported as a NULL value, from one that does not exist.
				final boolean deExists = this.checkDataElementAndType(con, instanceID, instanceLogID, dataElementID,
						expectedType);
				String exceptionMessage;
				if (deExists) {
					exceptionMessage = "Value is Null.";
				} else {
					exceptionMessage = "Data element does not exist.";
				}
				throw new InternalServiceException(exceptionMessage);
			}
		} catch (final SQLException e) {
			// SQLException is wrapped here, so the typed callers need no catch of their own.
			final String msg = "Database access failed when retrieving external value.";
			throw new InternalServiceException(msg, e);
		} finally {
			JDBCTools.closeQuietly(con, stmt, rs);
		}
	}

	/**
	 * Stores a value in the external data value table.
	 *
	 * @param instanceID
	 *            The instance id
	 * @param dataElementID
	 *            The data element id
	 * @param agent
	 *            The agent
	 * @param expectedType
	 *            The expected type.
	 * @param value
	 *            The value.
	 * @throws InvalidDataTypeException
	 *             if the expected data type does not match the stored data type
	 */
	private void storeValueExternal(final UUID instanceID, final int dataElementID, final QualifiedAgent agent,
			final AdeptDataType expectedType, final Object value) throws InvalidDataTypeException {

		// Null is rejected up front; explicit NULLs are written only by setNullExternal.
		ArgChecks.notNull(value, "value");

		ExtendedConnection con = null;
		PreparedStatement stmt = null;

		try {
			con = getDataSource().getConnection(false);
			final UUID instanceLogID = dataManager.getLogIDForInstanceID(con, instanceID);
			// The element must already be declared for this instance with exactly the expected
			// type. Otherwise the actual type is reported as null, because this check does not
			// return it.
			if (!checkDataElementAndType(con, instanceID, instanceLogID, dataElementID, expectedType)) {
				throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, null);
			}

			stmt = con
					.prepareStatement("INSERT INTO externalDataValues(instanceID_hi, instanceID_lo, dataElementID, "
							+ "createTime, agent, orgPosition, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue) "
							+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			final Timestamp now = new Timestamp(System.currentTimeMillis());

			stmt.setLong(1, instanceLogID.getMostSignificantBits());
			stmt.setLong(2, instanceLogID.getLeastSignificantBits());

			stmt.setInt(3, dataElementID);
			stmt.setTimestamp(4, now, JDBCTools.createUTCCalendar());
			stmt.setLong(5, agent.getAgentID());
			stmt.setLong(6, agent.getOrgPositionID());
			// isNull_ false marks a real value row, so isExternalValueNull returns false until a
			// later NULL row is written.
			stmt.setBoolean(7, false);

			// setParametersForValue fills parameters 8 through 12, the five value columns,
			// according to expectedType.
			this.setParametersForValue(value, expectedType, stmt, 8, false);

			stmt.executeUpdate();

			stmt = JDBCTools.close(stmt);
			con = JDBCTools.close(con);

		} catch (final SQLException e) {
			final String msg = "Database access failed when storing external value.";
			throw new InternalServiceException(msg, e);
		} catch (final IOException e) {
			// setParametersForValue can throw IOException, which is wrapped into the same
			// unchecked exception type as SQL failures.
			throw new InternalServiceException("IOException occurred.", e);
		} finally {
			JDBCTools.closeQuietly(con, stmt);
		}
	}

	/**
	 * Retrieves the latest data value from the savepoints for a given instance.
	 * 
	 * @param con
	 *            an open connection to use or null to open a new one
	 * @param checkDe
	 *            a prepared statement checking the data element or null
	 * @param instanceID
	 *            id of a instance
	 * @param instanceLogID
	 *            the log ID of the instance or null to look it up
	 * @param dataElementID
	 *            id of a data element
	 * @param expectedType
	 *            the expected type
	 * @return the latest data value
	 * @throws InvalidDataTypeException
	 *             if the expected data type does not match the stored data type
	 * @throws SQLException
	 *             if the database access fails
	 */
	private Serializable retrieveLatestValue(ExtendedConnection con, final PreparedStatement checkDe,
			final UUID instanceID, UUID instanceLogID, final int dataElementID, final AdeptDataType expectedType)
					throws InvalidDataTypeException, SQLException {

		// Connection ownership: when con is null, this method opens eCon and must close it;
		// otherwise it borrows the caller's connection and leaves it open.
		Serializable result = null;
		ExtendedConnection eCon = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			if (con == null) {
				eCon = getDataSource().getConnection(true);
			} else {
				eCon = con;
			}

			// A null log ID is resolved on whichever connection is in use.
			if (instanceLogID == null) {
				instanceLogID = dataManager.getLogIDForInstanceID(eCon, instanceID);
			}

			// This statement is prepared on every call, even when the caller supplies a
			// connection; only the checking statement can be shared.
			stmt = eCon.prepareStatement(
					"SELECT IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue, de.type AS type "//
							+ "FROM dataElements de "//
							+ "JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo "//
							+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID "//
							+ "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid <> 0 "//
							+ "ORDER BY sp.createTime DESC");

			// The parameter order matches the WHERE clause: log ID high half, log ID low half,
			// element ID.
			stmt.setLong(1, instanceLogID.getMostSignificantBits());
			stmt.setLong(2, instanceLogID.getLeastSignificantBits());
			stmt.setInt(3, dataElementID);

			rs = stmt.executeQuery();

			if (rs.next()) {

				final String realType = rs.getString("type");

				// A declared type that differs from the expected one is reported with both types
				// before any value column is read.
				final AdeptDataType actualDataType = getType(realType);
				if (actualDataType != expectedType) {
					throw new InvalidDataTypeException(instanceID, dataElementID, expectedType, actualDataType);
				}

				// result stays null only if extraction yields null; the typed callers reject that
				// case.
				result = getValueFrom(rs, expectedType);

				rs = JDBCTools.close(rs);
				stmt = JDBCTools.close(stmt);
				// Only a connection opened here is closed; a borrowed one stays open for the
				// caller's loop.
				if (con == null) {
					eCon = JDBCTools.close(eCon);
				}
			} else {
				boolean deExists;
				// A caller-supplied prepared statement is reused for the existence and type check;
				// otherwise the check runs on eCon.
				if (checkDe != null) {
					deExists = this.checkDataElementAndType(checkDe, instanceID, instanceLogID, dataElementID,
							expectedType);
				} else {
					deExists = this.checkDataElementAndType(eCon, instanceID, instanceLogID, dataElementID, expectedType);
				}
				String msg;
				if (deExists) {
					// Reached when the element exists with the expected type but has no row in a
					// valid savepoint.
					msg = "Data element is Null.";
				} else {
					msg = "Date element does not exist.";
				}
				throw new InternalServiceException(msg);
			}
		} finally {
			// The finally block follows the same ownership rule: it releases the connection only
			// when this method opened it.
			if (con == null) {
				JDBCTools.closeQuietly(eCon, stmt, rs);
			} else {
				JDBCTools.closeQuietly(stmt, rs);
			}
		}

		return result;
	}
}
