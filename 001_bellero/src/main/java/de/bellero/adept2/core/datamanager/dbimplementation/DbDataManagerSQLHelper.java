/*
 * Holds the SQL text a database-backed data manager runs against its tables: data element
 * registrations, savepoint-held values, instance data containers, external values, session states,
 * and user-defined types and functions. Most members are fixed strings with positional ?
 * parameters that callers bind in the order they appear; a few are assembled per call from fixed
 * fragments. A savepoint with a NULL name is the implicit one, so each name-based statement has an
 * IS NULL twin, since "= ?" can never match NULL. Savepoints are inserted unvalidated (valid = 0)
 * and only the Validate statements set valid = 1, which is what the valid-filtered reads depend
 * on.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.util.StringTools;

import java.util.Collection;

/**
 * Package-private holder with only static members; every query is shared and immutable, so callers
 * can use the strings from any thread.
 */
class DbDataManagerSQLHelper {
	// -------------------------------------------------------------------------
	// Queries concerning data elements
	// -------------------------------------------------------------------------
	final static String SelectDataElementType = "SELECT type FROM dataElements de WHERE de.instanceID_hi = ? AND de.instanceID_lo = ? AND de.dataElementID = ?";

	/**
	 * Five parameters: instance hi, instance lo, element id, node id, iteration. A row qualifies
	 * if its savepoint is validated, or if it belongs to the given node and iteration even while
	 * still unvalidated.
	 */
	final static String WhereValidOrNode = "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND (sp.valid <> 0 OR (sp.nodeID = ? AND sp.iteration = ?))";

	/**
	 * Sorting by createTime descending puts the newest qualifying value in the first row.
	 */
	final static String SelectIsNull = "SELECT isNull_ as value FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID " + WhereValidOrNode + " ORDER BY sp.createTime DESC";

	/**
	 * The %1$s slot is replaced by selectIsNullDe; parameters are hi, lo, node, iteration,
	 * savepoint name, then one element id per slot placeholder.
	 */
	private static final String SelectIsNullSavepoint = "SELECT dv.isNull_ AS value, dv.dataElementID AS id FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ? AND dv.dataElementID IN (%1$s)";

	/**
	 * Same as the named form but with savepointName IS NULL, so the element ids start at the fifth
	 * parameter instead of the sixth.
	 */
	private static final String SelectIsNullImplicitSavepoint = "SELECT dv.isNull_ AS value, dv.dataElementID AS id FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL AND dv.dataElementID IN (%1$s)";

	/**
	 * The StringTools.repeat result is substituted into the IN list via String.format, so the ids
	 * themselves stay bound parameters; amount must equal the number of element ids the caller
	 * binds after the fixed four or five parameters.
	 */
	static String selectIsNullDe(int amount, boolean implSavepoint) {
		String deIds = StringTools.repeat("?", ",", amount);
		String ret;
		if (implSavepoint) {
			ret = String.format(SelectIsNullImplicitSavepoint, deIds);
		} else {
			ret = String.format(SelectIsNullSavepoint, deIds);
		}
		return ret;
	}

	/**
	 * Lists every registered element and its type for one instance, bound by hi and lo.
	 */
	final static String SelectDataElements = "SELECT dataElementID, type FROM dataElements WHERE instanceID_hi = ? AND instanceID_lo = ?";

	final static String InsertDataElement = "INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, type) VALUES(?, ?, ?, ?)";

	/**
	 * Only removes the registration row; stored values in DM_DataValue are not touched by this
	 * statement.
	 */
	final static String DeleteDataElement = "DELETE FROM dataElements  WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?";

	/**
	 * Full history of one element across all savepoints, validated or not, newest first, with the
	 * author, position and valid flag of each savepoint.
	 */
	final static String SelectValuesDe = "SELECT sp.nodeID, sp.iteration, sp.createTime, sp.agent, sp.orgPosition, sp.valid, dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? ORDER BY sp.createTime DESC";

	/**
	 * History of one element in the external value table, newest first; unlike SelectValuesDe it
	 * carries no node, iteration or valid flag.
	 */
	final static String SelectExternalValuesDe = "SELECT createTime, agent, orgPosition, isNull_, IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue FROM externalDataValues  WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?  ORDER BY createTime DESC";

	/**
	 * Deletes every element registration of the instance in one statement; pair with
	 * DeleteSavepointsInstance to clear its savepoints too.
	 */
	final static String DeleteInstance = "DELETE FROM dataElements  WHERE instanceID_hi = ? AND instanceID_lo = ?";

	final static String DeleteSavepointsInstance = "DELETE FROM DM_Savepoint WHERE instanceID_hi = ? AND instanceID_lo = ?";

	// -------------------------------------------------------------------------
	// Queries concerning data container
	// -------------------------------------------------------------------------

	final static String InsertDataContainer = "INSERT INTO DM_InstanceDataContainer(ID_, instanceLogId_hi, instanceLogId_lo, instanceId_hi, instanceId_lo,"
			+ "nodeId, nodeIteration, readOnly, isIdc) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * idc_ID is the container ID_ that the caller chose and bound in InsertDataContainer; ten
	 * parameters, with udtType last.
	 */
	final static String InsertDataContainerParams = "INSERT INTO DM_IdcParameter(idc_ID, paramName, inputParam, dataType, BooleanValue,"
			+ " IntegerValue, FloatValue, StringValue, BLOBValue, udtType) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	final static String InsertDataContainerUa = "INSERT INTO DM_IdcUserAttribute(idc_ID, uaKey, uaValue) VALUES(?, ?, ?)";

	final static String InsertDataContainerPd = "INSERT INTO DM_IdcPlugin(idc_ID, pluginID, pluginExtensionPointID, dataKey, dataValue) VALUES(?, ?, ?, ?, ?)";

	/**
	 * Container savepoints also take a caller-supplied ID_, which InsertDataContainerSpParam then
	 * binds as sp_ID.
	 */
	final static String InsertDataContainerSp = "INSERT INTO DM_IdcSavepoint(ID_, idc_ID, savepointName, sessionState) VALUES(?, ?, ?, ?)";

	final static String InsertDataContainerSpParam = "INSERT INTO DM_IdcSpParameter(sp_ID, paramName, dataType, BooleanValue, IntegerValue,"
			+ " FloatValue, StringValue, BLOBValue, udtType) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Containers are looked up by the instance log id halves, not by the instance id columns they
	 * also store.
	 */
	final static String SelectDataContainer = "SELECT ID_, instanceId_hi, instanceId_lo, nodeId, nodeIteration, readOnly, isIdc FROM DM_InstanceDataContainer "
			+ "WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?";

	final static String SelectDataContainerId = "SELECT ID_ FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?";

	/**
	 * udtType comes back under the alias type, so readers fetch it by that label.
	 */
	final static String SelectDataContainerParams = "SELECT p.paramName, p.inputParam, p.dataType, p.udtType AS type, p.BooleanValue, p.IntegerValue, p.FloatValue,"
			+ " p.StringValue, p.BLOBValue FROM DM_IdcParameter p JOIN DM_InstanceDataContainer d ON p.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND "
			+ "d.instanceLogId_lo = ?";

	/**
	 * The RIGHT JOIN keeps a container row even with no user attributes, and the LEFT JOIN adds
	 * plugin rows; with 2 attributes and 3 plugin entries this yields 6 rows, each attribute
	 * repeated three times, and with neither it yields one row of all NULLs.
	 */
	final static String SelectDataContainerUaPd = "SELECT u.uaKey, u.uaValue, p.pluginID, p.pluginExtensionPointID, p.dataKey, p.dataValue FROM DM_IdcUserAttribute u "
			+ "RIGHT JOIN DM_InstanceDataContainer d ON u.idc_ID = d.ID_ LEFT JOIN DM_IdcPlugin p ON p.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND "
			+ "d.instanceLogId_lo = ?";

	/**
	 * Savepoints come sorted by s.ID_, and SelectDataContainerSpParams sorts by the same key, so
	 * both result sets can be walked side by side.
	 */
	final static String SelectDataContainerSp = "SELECT s.ID_, s.savepointName, s.sessionState FROM DM_IdcSavepoint s JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ "
			+ "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? ORDER BY s.ID_";

	final static String SelectDataContainerSpParams = "SELECT p.sp_ID, p.paramName, p.dataType, p.udtType AS type, p.BooleanValue,"
			+ "p.IntegerValue, p.FloatValue, p.StringValue, p.BLOBValue FROM DM_IdcSpParameter p JOIN DM_IdcSavepoint s ON p.sp_ID = s.ID_ "
			+ "JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? ORDER BY p.sp_ID";

	/**
	 * Each delete in this group binds one container id; child tables match it through idc_ID, the
	 * container row through ID_.
	 */
	final static String DeleteDataContainer = "DELETE FROM DM_InstanceDataContainer WHERE ID_ = ?";

	final static String DeleteDataContainerParams = "DELETE FROM DM_IdcParameter WHERE idc_ID = ?";

	final static String DeleteDataContainerSp = "DELETE FROM DM_IdcSavepoint WHERE idc_ID = ?";

	final static String DeleteDataContainerPd = "DELETE FROM DM_IdcPlugin WHERE idc_ID = ?";

	final static String DeleteDataContainerUa = "DELETE FROM DM_IdcUserAttribute WHERE idc_ID = ?";

	// -------------------------------------------------------------------------
	// Queries concerning values in savepoints
	// -------------------------------------------------------------------------

	final static String SelectHasWrittenNodeDe = "SELECT sp.valid FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.ID_ = ? AND dv.dataElementID = ?";

	/**
	 * Returns the valid flag once per element written under one savepoint id, so an empty result
	 * means that savepoint holds no values.
	 */
	final static String SelectHasWrittenNode = "SELECT sp.valid, dv.dataElementID FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.ID_ = ?";

	/**
	 * InsertValue and UpdateValue take the same eight parameters in the same order (isNull,
	 * Boolean, Integer, Float, String, BLOB, savepoint id, element id), so one binding routine can
	 * serve both.
	 */
	final static String InsertValue = "INSERT INTO DM_DataValue(isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue, savepoint_ID, dataElementID) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

	final static String UpdateValue = "UPDATE DM_DataValue SET isNull_ = ?, BooleanValue = ?, IntegerValue = ?, FloatValue = ?, StringValue = ?, BLOBValue = ? WHERE savepoint_ID = ? AND dataElementID = ?";

	/**
	 * Uses the five WhereValidOrNode parameters and joins dataElements for the type; note the
	 * value columns come back Integer before Boolean, the reverse of the insert order.
	 */
	final static String SelectValue = "SELECT dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue, de.type AS type"
			+ " FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi =  sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo"
			+ " JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID"
			+ " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND (sp.valid <> 0 OR (sp.nodeID = ? AND sp.iteration = ?)) ORDER BY sp.createTime DESC";

	/**
	 * Six parameters, the last being the exact valid flag; there is no ORDER BY, so if several
	 * savepoints of the node iteration match, their row order is left to the database.
	 */
	final static String SelectValueNode = "SELECT de.type, dv.isNull_, dv.BooleanValue,dv.IntegerValue, dv.FloatValue, dv.StringValue, dv.BLOBvalue"
			+ " FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo "
			+ "JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID"
			+ " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.valid = ?";

	/**
	 * Left open at "IN (" and finished by selectValidValues or selectValuesNode; the inner query
	 * picks the latest createTime per element and the outer join returns the value rows of
	 * savepoints with that time, so two savepoints sharing that time yield two rows for one
	 * element.
	 */
	private final static String SelectValues = "SELECT de.dataElementID, de.type AS type, dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue"
			+ " FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID "
			+ "AND de.dataElementID = dv.dataElementID "
			+ "JOIN (SELECT MAX(spi.createTime) AS crTime, dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo FROM DM_Savepoint spi JOIN DM_DataValue dvi ON spi.ID_ = dvi.savepoint_ID "
			+ "WHERE spi.instanceID_hi = ? AND spi.instanceID_lo = ? AND dvi.dataElementID IN (";
	/**
	 * Closes the inner query with a validity filter; the only parameters for the whole statement
	 * are instance hi and lo.
	 */
	private final static String WhereValidValues = ") AND spi.valid <> 0 GROUP BY dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo) maxTime ON maxTime.crTime = sp.createTime AND "
			+ "maxTime.dataElementID = dv.dataElementID AND maxTime.instanceID_hi = sp.instanceID_hi AND maxTime.instanceID_lo = sp.instanceID_lo";
	/**
	 * Closes the inner query with a node and iteration filter, so the statement takes hi, lo, node
	 * id, iteration in that order.
	 */
	private final static String WhereValuesNode = ") AND spi.nodeID = ? AND spi.iteration = ?"
			+ " GROUP BY dvi.dataElementID, spi.instanceID_hi, spi.instanceID_lo) maxTime ON maxTime.crTime = sp.createTime AND maxTime.dataElementID = dv.dataElementID AND "
			+ "maxTime.instanceID_hi =  sp.instanceID_hi AND maxTime.instanceID_lo = sp.instanceID_lo";

	/**
	 * Element ids are written into the SQL text joined by ", " rather than bound; for ids 3 and 7
	 * the list reads "IN (3, 7)", and only instance hi and lo remain as parameters.
	 */
	static String selectValidValues(Collection<Integer> dataElementIds) {
		String deIDs = StringTools.join(", ", dataElementIds.toArray());
		return SelectValues + deIDs + WhereValidValues;
	}

	/**
	 * Same text assembly as selectValidValues, but the suffix adds node id and iteration as the
	 * third and fourth parameters.
	 */
	static String selectValuesNode(Collection<Integer> dataElementIds) {
		String deIDs = StringTools.join(", ", dataElementIds.toArray());
		return SelectValues + deIDs + WhereValuesNode;
	}

	/**
	 * Four shared parameters (hi, lo, node, iteration) that the savepoint selects below extend
	 * with their own conditions.
	 */
	private final static String WhereSavepoint = "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ?";

	/**
	 * Sets valid = 1 on every savepoint with that name for the node iteration, which makes their
	 * values visible to the valid-filtered reads.
	 */
	final static String ValidateSavepoint = "UPDATE DM_Savepoint SET valid = 1 WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND savepointName = ?";

	final static String ValidateImplicitSavepoint = "UPDATE DM_Savepoint SET valid = 1 WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND savepointName IS NULL";

	/**
	 * Matches on savepoint id and element id only; it does not check the valid flag itself.
	 */
	final static String DeleteInvalidValue = "DELETE FROM DM_DataValue WHERE savepoint_ID = ? AND dataElementID = ?";

	/**
	 * Element id is bound first, then hi, lo, node, iteration; the "=" subquery must find at most
	 * one unvalidated implicit savepoint, or the database rejects the statement.
	 */
	final static String DeleteInvalidValueNodeImplicitSavepoint = "DELETE FROM DM_DataValue WHERE dataElementID = ?"
			+ " AND savepoint_ID = (SELECT ID_ FROM DM_Savepoint sp" + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
			+ " AND sp.nodeID = ? AND sp.iteration = ? AND savepointName IS NULL AND valid = 0)";

	/**
	 * Six parameters, with the savepoint name last; the same one-row rule applies to the subquery.
	 */
	final static String DeleteInvalidValueNodeSavepoint = "DELETE FROM DM_DataValue WHERE dataElementID = ?"
			+ " AND savepoint_ID = (SELECT ID_ FROM DM_Savepoint sp" + " WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ?"
			+ " AND sp.nodeID = ? AND sp.iteration = ? AND savepointName = ? AND valid = 0)";

	/**
	 * Removes every unvalidated savepoint of the node iteration, whatever its name.
	 */
	final static String DeleteInvalidSavepointsNode = "DELETE FROM DM_Savepoint "

			+ " WHERE instanceID_hi = ? AND instanceID_lo = ? AND nodeID = ? AND iteration = ? AND valid = 0";

	/**
	 * This removes invalid savepoints of the node and iteration created strictly after the newest
	 * named one, so the named savepoint stays. If no savepoint has that name, the comparison with NULL
	 * matches nothing and nothing is deleted.
	 */
	final static String DeleteInvalidUntilSavepoint = "DELETE FROM DM_Savepoint WHERE ID_ IN (SELECT ID_ FROM"
			+ " DM_Savepoint sp1 WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0"
			+ " AND sp1.createTime > (SELECT MAX(sp2.createTime) FROM DM_Savepoint sp2 WHERE sp1.instanceID_hi = sp2.instanceID_hi AND"
			+ " sp1.instanceID_lo = sp2.instanceID_lo AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration and sp2.savepointName = ?))";

	/**
	 * Binds only hi, lo, node, iteration; the implicit savepoint itself survives since only later
	 * createTimes match, and with no implicit savepoint the MAX is NULL and nothing is deleted.
	 */
	final static String DeleteInvalidUntilImplicitSavepoint = "DELETE FROM DM_Savepoint WHERE ID_ IN (SELECT ID_ FROM"
			+ " DM_Savepoint sp1 WHERE sp1.instanceID_hi = ? AND sp1.instanceID_lo = ? AND sp1.nodeID = ? AND sp1.iteration = ? AND sp1.valid = 0"
			+ " AND sp1.createTime > (SELECT MAX(sp2.createTime) FROM DM_Savepoint sp2 WHERE sp1.instanceID_hi = sp2.instanceID_hi AND"
			+ " sp1.instanceID_lo = sp2.instanceID_lo AND sp1.nodeID = sp2.nodeID AND sp1.iteration = sp2.iteration and sp2.savepointName IS NULL))";

	// -------------------------------------------------------------------------
	// Queries concerning values in external data values
	// -------------------------------------------------------------------------

	private final static String WhereExternal = "WHERE ev.instanceID_hi = ? AND ev.instanceID_lo = ? AND ev.dataElementID = ?";

	/**
	 * WhereExternal takes three parameters: hi, lo, element id; the newest external entry sorts
	 * first.
	 */
	final static String SelectIsNullExternal = "SELECT isNull_ AS value FROM externalDataValues ev " + WhereExternal + " ORDER BY createTime DESC";

	/**
	 * The join on dataElements supplies the element type and drops external values whose element
	 * is not registered.
	 */
	final static String SelectValueExternal = "SELECT IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue, de.type AS type FROM dataElements de"
			+ " JOIN externalDataValues ev ON de.instanceID_hi = ev.instanceID_hi AND de.instanceID_lo = ev.instanceID_lo AND de.dataElementID = ev.dataElementID"
			+ " " + WhereExternal + " ORDER BY createTime DESC";

	/**
	 * Twelve parameters; the value columns here run Boolean before Integer, unlike the select
	 * order.
	 */
	final static String InsertValueExternal = "INSERT INTO externalDataValues(instanceID_hi, instanceID_lo, dataElementID, "
			+ "createTime, agent, orgPosition, isNull_, BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Despite the name, this filters DM_Savepoint values, keeping only validated savepoints with
	 * no node or iteration exception.
	 */
	private final static String WhereValidExternal = "WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? AND sp.Valid <> 0";

	/**
	 * Three parameters from WhereValidExternal; newest validated value first.
	 */
	final static String SelectIsNullValidExternal = "SELECT dv.isNull_ AS value FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID " + WhereValidExternal
			+ " ORDER BY sp.createTime DESC";

	/**
	 * Same filter and ordering as SelectIsNullValidExternal, with the element type joined from
	 * dataElements.
	 */
	final static String SelectValueValidExternal = "SELECT IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue, de.type AS type"
			+ " FROM dataElements de JOIN DM_Savepoint sp ON de.instanceID_hi = sp.instanceID_hi AND de.instanceID_lo = sp.instanceID_lo"
			+ " JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID AND de.dataElementID = dv.dataElementID " + WhereValidExternal + " ORDER BY sp.createTime DESC";

	// -------------------------------------------------------------------------
	// Queries concerning savepoints and session states
	// -------------------------------------------------------------------------

	final static String SelectSavepoint = "SELECT ID_ FROM DM_Savepoint sp " + WhereSavepoint;

	/**
	 * Several savepoints may share a name in one node iteration; descending createTime makes the
	 * newest id come first.
	 */
	final static String SelectSavepointId = "SELECT ID_ FROM DM_Savepoint sp " + WhereSavepoint + " AND sp.savepointName = ? ORDER BY sp.createTime DESC";

	/**
	 * Implicit counterpart of SelectSavepointId, taking only the four WhereSavepoint parameters.
	 */
	final static String SelectImplicitSavepointId = "SELECT ID_ FROM DM_Savepoint sp " + WhereSavepoint + " AND sp.savepointName IS NULL ORDER BY sp.createTime DESC";

	/**
	 * Lists only named savepoints, oldest first; SelectSavepointsDesc returns the same set newest
	 * first.
	 */
	final static String SelectSavepointsAsc = "SELECT savepointName FROM DM_Savepoint sp " + WhereSavepoint + " AND savepointName IS NOT NULL"
			+ " ORDER BY createTime ASC";

	final static String SelectSavepointsDesc = "SELECT savepointName FROM DM_Savepoint sp " + WhereSavepoint + " AND savepointName IS NOT NULL"
			+ " ORDER BY createTime DESC";

	/**
	 * Reuses an existing savepoint row but resets valid to 0, so it must be validated again before
	 * valid-filtered reads see its values.
	 */
	final static String UpdateSavepoint = "UPDATE DM_Savepoint SET createTime = ?, agent = ?, orgPosition = ?, valid = 0 WHERE ID_ = ?";

	/**
	 * Fetches the session state stored for a named savepoint of the node iteration; five
	 * parameters with the name last.
	 */
	final static String SelectSpSessionState = "SELECT sessionState FROM DM_SessionState ss JOIN DM_Savepoint sp "
			+ "ON ss.savepoint_ID = sp.ID_ WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName = ?";

	/**
	 * Implicit-savepoint variant, four parameters.
	 */
	final static String SelectSpSessionStateImplicitSavepoint = "SELECT sessionState FROM DM_SessionState ss JOIN DM_Savepoint sp "
			+ "ON ss.savepoint_ID = sp.ID_ WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND sp.nodeID = ? AND sp.iteration = ? AND sp.savepointName IS NULL";

	/**
	 * Direct lookup by savepoint id, for callers that already hold it.
	 */
	final static String SelectSessionState = "SELECT sessionState FROM  DM_SessionState WHERE savepoint_ID = ?";

	/**
	 * Nine parameters with the caller-supplied ID_ first; valid is fixed at 0 so a new savepoint
	 * is not visible to valid-filtered reads until a Validate statement runs.
	 */
	final static String InsertSavepoint = "INSERT INTO DM_Savepoint (ID_,  instanceID_hi, instanceID_lo, nodeID, iteration, "
			+ "createTime, agent, orgPosition, savepointName, valid) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";

	/**
	 * The state is bound before the savepoint id here, and likewise in UpdateSessionState.
	 */
	final static String InsertSessionState = "INSERT INTO DM_SessionState (sessionState, savepoint_ID) VALUES(?, ?)";

	final static String UpdateSessionState = "UPDATE DM_SessionState SET sessionState = ? WHERE savepoint_ID = ?";

	final static String DeleteSessionState = "DELETE FROM DM_SessionState WHERE savepoint_ID = ?";

	// -------------------------------------------------------------------------
	// Queries concerning data types and user defined functions
	// -------------------------------------------------------------------------

	final static String SelectDataTypeCount = "SELECT dt.dataType, COUNT(de.dataElementID) as cnt FROM dataTypes dt LEFT OUTER JOIN dataElements de ON dt.dataType = de.type"
			+ " WHERE dt.dataType = ?" + " GROUP BY dt.dataType";

	/**
	 * Inserted types are always marked user-defined.
	 */
	final static String InsertDataType = "INSERT INTO dataTypes(dataType, isUserDefined) VALUES(?, 1)";

	/**
	 * The isUserDefined check means rows not marked user-defined are never removed by this
	 * statement.
	 */
	final static String DeleteDataType = "DELETE FROM dataTypes WHERE dataType = ? AND isUserDefined <> 0";

	final static String InsertUDF = "INSERT INTO userDefinedFunctions(userDefinedtype, "
			+ "functionName, returnType, body, implLang) VALUES(?, ?, ?, ?, ?)";

	/**
	 * Returns a single count row; zero means no function of that name exists for the type.
	 */
	final static String ExistsUDF = "SELECT COUNT(userDefinedtype) as cnt FROM userDefinedFunctions WHERE userDefinedtype = ? AND functionName = ?";

	final static String DeleteUDF = "DELETE FROM userDefinedFunctions WHERE userDefinedtype = ? AND functionName = ?";

	/**
	 * Returns the stored return type, body and implementation language of one function, keyed by
	 * type and name.
	 */
	final static String SelectUDF = "SELECT returnType, body, implLang FROM userDefinedFunctions WHERE userDefinedtype = ? AND functionName = ?";
}
