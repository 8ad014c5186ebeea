/*
 * Collects the SQL text used by the org model manager as package-private constants and helper
 * methods. Most constants are String.format templates in which %s and %d fill in table names,
 * column names, ids or whole clause fragments, while ? marks JDBC parameters bound after
 * formatting. A caller therefore formats first and then prepares the statement. Two helper methods
 * build statements from runtime choices, one for the login check and one for expiring dynamic
 * policy script service rows. A third returns the create statements for the recursion tables.
 */
package de.bellero.adept2.core.orgmodelmanager.defaultimplementation;

import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-private and holds only static members, so it is used directly by classes in this
 * package.
 */
class SQLQueries {

  // ModelExplorer
  final static String ModelExplorer_cacheAttributes = "SELECT * FROM %sMeta";
  
  // ModelChangeOperations
  final static String ModelChangeOperations_insertAttributeMeta =
      "INSERT INTO %sMeta (attrName, dataType, sizeHint, omExtension, mappedTo, imported, readOnly) VALUES (?, ?, ?, ?, ?, ?, ?)";

  /**
   * The bound parameters follow column order: mappedTo, imported, readOnly, then attrName in the
   * WHERE clause; the extended variant below adds omExtension in front.
   */
  final static String ModelChangeOperations_modifyAttributeMeta =
      "UPDATE %sMeta SET mappedTo = ?, imported = ?, readOnly = ? WHERE attrName = ?";
  
  final static String ModelChangeOperations_modifyAttributeExtMeta =
      "UPDATE %sMeta SET omExtension = ?, mappedTo = ?, imported = ?, readOnly = ? WHERE attrName = ?";

  final static String ModelChangeOperations_deleteAttributeMeta =
      "DELETE FROM %sMeta WHERE attrName = '%s'";
  
  
  // ModelExplorer
  final static String ModelExplorer_checkEntity =
      "SELECT id, enabled FROM %s WHERE id = ?";

  final static String ModelExplorer_getEntity =
      "SELECT * FROM %s WHERE id = ?";

  /**
   * The two %s are joined with no space, so the second one must be empty or begin with a space, as
   * in " WHERE enabled = 1".
   */
  final static String ModelExplorer_getEntityCount =
      "SELECT count(*) FROM %s%s";

  final static String ModelExplorer_checkRelationNM =
      // select * from RELATION where ORIG = ? and DEST = ?
      "SELECT * FROM %s WHERE %s = ? AND %s = ?";

  /**
   * The positional indexes let five format arguments fill seven slots: relation table, origin
   * table, destination table, origin column and destination column, with %4$s and %5$s each used
   * twice.
   */
  final static String ModelExplorer_checkRelationNM_exclDis =
      // select * from <relationName> R
      // join <origName> E1
      // on R.<origSrcField> = E1.id
      // join <destName> E2
      // on R.<destSrcField> = E2.id
      // where R.<origSrcField> = ?
      // and R.<destSrcField> = ?
      // and E1.enabled = 1
      // and E2.enabled = 1
      "SELECT * FROM %1$s R " +
          "JOIN %2$s E1 ON R.%4$s = E1.id " +
          "JOIN %3$s E2 ON R.%5$s = E2.id " +
          "WHERE R.%4$s = ? AND R.%5$s = ? " +
          "AND E1.enabled = 1 AND E2.enabled = 1";

  final static String ModelExplorer_checkRelation1M =
      // select id from DESTNAME where id = ? and SOURCE = ?
      "SELECT id FROM %s WHERE id = ? AND %s = ?";

  /**
   * The format arguments are the destination table, the origin table and the destination column
   * that references the origin id; both rows must have enabled = 1.
   */
  final static String ModelExplorer_checkRelation1M_exclDis =
      // Check ob eine Relation 1:M existiert
      // select E.id from <destName> E
      // join <origName> R
      // on E.<destSrcField> = R.id
      // where E.id = ?
      // and R.id = ?
      // and E.enabled = 1
      // and R.enabled = 1
      "SELECT E.id FROM %s E JOIN %s R ON E.%s = R.id WHERE E.id = ? AND R.id = ? AND E.enabled = 1 AND R.enabled = 1";

  final static String ModelExplorer_checkIsInRelation1M =
      // select id from NAME where id = ? and DEST is not null
      "SELECT id FROM %s WHERE id = ? AND %s IS NOT NULL";


  // related entities
  final static String ModelExplorer_getRelatedEntitiesNMRightToLeft =
      "SELECT E1.* FROM %s E1 " + "JOIN %s R ON E1.id = R.%s " +
          "JOIN %s E2 ON E2.id = R.%s " + "WHERE E2.id = %d%s ORDER BY E1.id";

  /**
   * The N:M templates take the E1 table, the relation table, the relation column joined to E1, the
   * E2 table, the relation column joined to E2, the id and a suffix. The suffix follows the id
   * directly, so the id 5 with " AND E1.enabled = 1" gives "WHERE E1.id = 5 AND E1.enabled = 1
   * ORDER BY E2.id".
   */
  final static String ModelExplorer_getRelatedEntitiesNMLeftToRight =
      "SELECT E2.* FROM %s E1 " + "JOIN %s R ON E1.id = R.%s " +
          "JOIN %s E2 ON E2.id = R.%s " + "WHERE E1.id = %d%s ORDER BY E2.id";

  /**
   * The 1:M variants need no relation table: E2 itself holds the column that references E1.id, and
   * they take only the two tables, that column, the id and the suffix.
   */
  final static String ModelExplorer_getRelatedEntities1MLeftToRight =
      "SELECT E2.* FROM %s E1 " +
          "JOIN %s E2 ON E1.id = E2.%s " + "WHERE E1.id = %d%s ORDER BY E2.id";

  final static String ModelExplorer_getRelatedEntities1MRightToLeft =
      "SELECT E1.* FROM %s E1 " +
          "JOIN %s E2 ON E1.id = E2.%s " + "WHERE E2.id = %d%s ORDER BY E1.id";


  // ModelChangeOperations
  final static String ModelChangeOperations_addAttribute = "ALTER TABLE %s ADD %s %s";


  // creating entities
  final static String ModelChangeOperations_createEntity =
      "INSERT INTO %s (id%s) VALUES (%d%s)";

  /**
   * The %s must be a complete assignment list such as "name = 'x', enabled = 1", because the
   * template adds only the id condition.
   */
  final static String ModelChangeOperations_updateEntity =
      "UPDATE %s SET %s WHERE id = %d";

  final static String ModelChangeOperations_deleteEntity =
      "DELETE FROM %s WHERE id = %d";

  /**
   * The third %s is placed unquoted, so the caller must pass a ready SQL literal or number.
   */
  final static String ModelChangeOperations_deleteEntities =
      "DELETE FROM %s WHERE %s = %s";


  /**
   * The two column names are formatted in, while the two ids are bound as parameters in the same
   * order as the columns.
   */
  final static String ModelChangeOperations_addRelationNM =
      "INSERT INTO %s (%s, %s) VALUES( ?, ? )";

  final static String ModelChangeOperations_deleteRelationNM =
      "DELETE FROM %s WHERE %s = %d AND %s = %d";


  /**
   * The first parameter is the referenced id written into the column, and the second is the id of
   * the row being updated.
   */
  final static String ModelChangeOperations_addRelation1M =
      "UPDATE %s SET %s = ? WHERE id = ?";

  final static String ModelChangeOperations_addRelation1M_detectCycle =
      "SELECT id FROM %s WHERE id = ?";

  /**
   * The relation is removed by setting the referencing column to null, so the entity row itself
   * stays.
   */
  final static String ModelChangeOperations_deleteRelation1M =
      "UPDATE %s SET %s = null WHERE id = %d";



  // Authentication

  final static String Authentication_getUsedHashAlgorithms =
      "SELECT hashalg FROM OM_Agent";

  // The first placeholder is interpreted as the username, the second one as
  // a password's hash, the third one as the hashalg's number.
  static String getAuthenticateName(boolean ignoreCase, int pwdCnt) {
    // With ignoreCase true and pwdCnt 2 this builds "SELECT id, enabled, userName, hashalg FROM
    // OM_Agent WHERE UPPER(userName) = UPPER(?) AND ((password = ? AND hashalg = ?) OR (password =
    // ? AND hashalg = ?))", which takes 1 + 2 * pwdCnt parameters.
    StringBuilder ret = new StringBuilder("SELECT ");
    ret.append("id").append(", ").append("enabled").append(", ").append("userName").append(", ").append("hashalg")
		.append(" FROM OM_Agent WHERE ");
    // UPPER is applied to both the column and the parameter, so the names are compared without
    // regard to case.
    if (ignoreCase) {
      ret.append("UPPER(");
    }
    ret.append("userName");
    if (ignoreCase) {
      ret.append(')');
    }
    
    ret.append(" = ");
    
    if (ignoreCase) {
      ret.append("UPPER(");
    }
    ret.append("?");
    if (ignoreCase) {
      ret.append(')');
    }
    // The outer parentheses keep the OR list together, so every password alternative is combined
    // with the user-name match.
    ret.append(" AND (");
    // one password/hash algorithm condition per requested entry, combined with OR
    ret.append(StringTools.repeat("(password = ? AND hashalg = ?)", " OR ", pwdCnt));
    ret.append(')');
        
    return ret.toString();
  }

  /**
   * Parameters in order: the password hash, its hash algorithm number and the agent id.
   */
  static final String Authentication_setPassword =
      "UPDATE OM_Agent SET password = ?, hashalg = ? WHERE id = ?";

  
  /**
   * Returns table-name and create-statement pairs, an ltr and an rtl table for each of three
   * hierarchies. Each table has a composite primary key on origin and id, so one origin and id
   * pair occurs at most once. The column types are written as {type ...} markers rather than
   * concrete SQL types.
   */
  static List<Pair<String, String>> getOMRecursionTablesCreates() {
    // The capacity of 6 matches the six pairs added below.
    List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>(6);
    Pair<String, String> tableName_SQL;
    
    tableName_SQL = new Pair<String, String>("OMMRT_Org_Unit_Subordinati_ltr",
        "CREATE TABLE OMMRT_Org_Unit_Subordinati_ltr (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Org_Unit_ltr_PK PRIMARY KEY (origin, id))");
    ret.add(tableName_SQL);
    tableName_SQL = new Pair<String, String>("OMMRT_Org_Unit_Subordinati_rtl",
        "CREATE TABLE OMMRT_Org_Unit_Subordinati_rtl (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Org_Unit_rtl_PK PRIMARY KEY (origin, id))");
    ret.add(tableName_SQL);
    
    tableName_SQL = new Pair<String, String>("OMMRT_Project_Group_Subord_ltr",
        "CREATE TABLE OMMRT_Project_Group_Subord_ltr (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Proj_Group_ltr_PK PRIMARY KEY (origin, id))");
    ret.add(tableName_SQL);
    tableName_SQL = new Pair<String, String>("OMMRT_Project_Group_Subord_rtl",
        "CREATE TABLE OMMRT_Project_Group_Subord_rtl (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Proj_Group_rtl_PK PRIMARY KEY (origin, id))");
    ret.add(tableName_SQL);
    tableName_SQL = new Pair<String, String>("OMMRT_Role_Specialisation_ltr",
        "CREATE TABLE OMMRT_Role_Specialisation_ltr (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Role_Spec_ltr_PK PRIMARY KEY (origin, id))");
    ret.add(tableName_SQL);
    tableName_SQL = new Pair<String, String>("OMMRT_Role_Specialisation_rtl",
        "CREATE TABLE OMMRT_Role_Specialisation_rtl (depth {type INTEGER} NOT NULL, origin {type BIGINT} NOT NULL, id {type BIGINT} NOT NULL, CONSTRAINT OMMRT_Role_Spec_rtl_PK PRIMARY KEY (origin, id))");
    ret.add(tableName_SQL);
    
    return ret;
  }
  
    
  
  // dynamic policy scripts
  
  static String SELECT_ALL_DYNAMIC_POLICY_SCRIPT_SERVICES =
      "SELECT scriptType, serviceUris" + 
          " FROM " + SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE + 
          " ORDER BY scriptType, ind";

  
  /**
   * Builds the text with no parameters; for example scriptType "a'b" and index 2 give "DELETE FROM
   * <table> WHERE scriptType = 'a''b' AND ind = 2 AND CURRENT_TIMESTAMP > <timeCond>".
   */
  final static String deleteContactIfOlderThan(ExtendedConnection con, long seconds, String scriptType, int index) {
    // The timeout is given in seconds but passed on in milliseconds, so 30 seconds becomes 30000;
    // the connection returns the expression matching its database.
    String timeCond = con.getTimeDifference("lastContact", seconds * 1000);
    // escape single quotes since the script type is embedded as a string literal
    String escapedScriptType = (scriptType == null) ? null : scriptType.replace("'", "''");
    StringBuilder ret = new StringBuilder("DELETE FROM ").append(SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE);
    // If scriptType is null, StringBuilder appends the text null, so the condition becomes
    // scriptType = 'null'.
    ret.append(" WHERE ").append("scriptType").append(" = '").append(escapedScriptType).append("'");
    ret.append(" AND ").append("ind").append(" = ").append(index);
    ret.append(" AND CURRENT_TIMESTAMP > ").append(timeCond);
    return ret.toString();
  }
  
  /**
   * Parameters in order: script type, index and service URIs.
   */
  static String INSERT_DYNAMIC_POLICY_SCRIPT_SERVICE = 
      "INSERT INTO " + SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE +
      " (scriptType, ind, serviceUris) VALUES (?, ?, ?)";

  /**
   * Resets lastContact to the current time, which is the value deleteContactIfOlderThan compares
   * against when it removes an entry.
   */
  static String UPDATE_DYNAMIC_POLICY_SCRIPT_SERVICE_CONTACT = 
      "UPDATE " + SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE + 
      " SET lastContact = CURRENT_TIMESTAMP WHERE scriptType = ? AND ind = ?";
  
  /**
   * Removes the single entry identified by script type and index, while the statement below
   * removes every entry of one script type.
   */
  static String DELETE_DYNAMIC_POLICY_SCRIPT_SERVICE = 
      "DELETE FROM " + SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE + 
      " WHERE scriptType = ? AND ind = ?";

  static String DELETE_DYNAMIC_POLICY_SCRIPT_SERVICES = 
      "DELETE FROM " + SQLTableNames.DYNAMIC_POLICY_SCRIPT_SERVICE + 
      " WHERE scriptType = ?";
}
