/*
 * Stores per-instance process data in a relational database and prepares its schema when the
 * service starts. init resolves the JDBC data source and log manager from the registry. It then
 * builds the helper access objects, each handed a reference to this manager, and runs the
 * versioned schema steps through DbUpdateManager. The lifecycle callbacks (instance started,
 * changed, terminated, archived) each open their own connection and write to three places:
 * dataElements rows, a data container split over the DM_Idc* tables, and the instanceIDMapping
 * table, which is mirrored by an in-memory cache. updateSerialisationId rewrites Java-serialised
 * containers after class changes by temporarily swapping the serialisation IDs held in
 * ObjectStreamClass descriptors.
 */
package de.bellero.adept2.core.datamanager.dbimplementation;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.dbaccess.DatabaseName;
import de.bellero.adept2.base.dbaccess.ExtendedConnection;
import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.JDBCTools;
import de.bellero.adept2.base.dbaccess.MetaDataTools;
import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.dbaccess.StatementBuilder;
import de.bellero.adept2.base.dbaccess.model.PrimaryKey;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager;
import de.bellero.adept2.base.dbaccess.updatemanager.DbUpdateManager.Update;
import de.bellero.adept2.base.dbaccess.updatemanager.UpdateException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessAwareAccess;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.datamanager.UDFExecution;
import de.bellero.adept2.core.datamanager.UDTManager;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveDataElement;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveDataValue;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbArchiveExternalValue;
import de.bellero.adept2.core.datamanager.archive.dbimplementation.DbDataManagerArchive;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.Cache;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.types.Triple;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * The annotation declares the two keys the constructor reads. With DeleteData left at its default
 * of true, archiveInstance skips the copy into the archive tables and only deletes. The CacheSize
 * value goes unchanged into the Cache that backs the instance ID to log ID lookups.
 */
@ConfigurationDescription(
      properties = {
            @Property(
                  name = DbDataManager.CONF_DELETE_DATA,
                  type = Property.Type.BOOLEAN,
                  defaultValue = "true",
                  description = "Whether data should be deleted instead of archived, that is data is removed completely from the database and will not get moved to the archive database."
                  ),
            @Property(
                  name = DbDataManager.CONF_CACHE_SIZE,
                  type = Property.Type.LONG,
                  defaultValue = "100000",
                  description = "Specifies the size for the cache for the instanceID -> instanceLogID mapping. If this value is 0 or less, no caching will be used. " +
                        "Whether caching applies and how the size is used(for instance the size specifies the whole cache or the size per cached object type) " +
                        "depends on the used storage implementation."
                  ) })
public class DbDataManager extends AbstractAuthenticatedService implements DataManager {
   // configuration properties
   protected static final String CONF_DELETE_DATA = "DeleteData";
   public static final String CONF_CACHE_SIZE = "CacheSize";

   // configuration options
   protected final long CACHE_SIZE;

   // whether data is deleted instead of archived when archiving an instance
   protected final boolean DELETE_DATA;

   // Assigned in init and set to null in shutdown. Every database method reaches it through
   // getDataSource, so those methods may only be called between init and shutdown.
   protected JDBCDataSource dataSource;
   protected CommonModelFactory cmf;
   protected LogManager dataLogManager;

   // Created in init with a reference back to this manager and handed out by
   // getProcessAwareAccess.
   protected ProcessAwareAccess processAwareAccess;
   protected ProcessUnawareAccess processUnawareAccess;
   // Also used internally: storeParameters, storeUnsavedSavepoints and the load methods use it to
   // bind typed values to statement parameters and to read them back from result sets.
   protected DbSessionStateManager sessionStateManager;
   protected UDFExecution udfExecution;
   // Holds the DbUDTManager instance returned by getUDTManagement.
   protected UDTManager udfManager;

   // Caches rows of the instanceIDMapping table, keyed by instance ID with the log ID as value.
   // updateLogIDForInstanceID keeps it in step with the table on writes, and getLogIDForInstanceID
   // fills it on reads that miss.
   protected Cache<UUID, UUID> instanceLogIdMapping;

   // Passes the names of the two services this one depends on to the base class. Both
   // configuration values are read once here and stay final for the lifetime of the service.
   public DbDataManager(Configuration configuration, Registry registry) throws ConfigurationException {
      super(configuration, registry, new String[] { "JDBCDataSource", "LogManager" }, new String[] {}, DataManager.class);
      this.DELETE_DATA = configuration.getBoolean(CONF_DELETE_DATA);
      this.CACHE_SIZE = configuration.getLong(CONF_CACHE_SIZE);
   }

   @Override
   public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
      // The base class must be initialised before the registry lookups below, because they use a
      // session created through it.
      super.init(localExportedUris, globalExportedUris);

      // This session is used only for the registry lookups; the lifecycle callbacks receive their
      // own sessions from callers.
      SessionToken session = this.createSession();
      this.dataSource = this.registry.getServiceOfType(session, "JDBCDataSource", JDBCDataSource.class);
      this.dataLogManager = this.registry.getServiceOfType(session, "LogManager", LogManager.class);
      this.cmf = this.registry.getModelFactory("ProcessModelFactory", ProcessModelFactory.class);
      ExecutionFactory execFact = registry.getModelFactory("ExecutionFactory", ExecutionFactory.class);

      // Built before the process-aware access object because that object receives it as a
      // constructor argument.
      this.sessionStateManager = new DbSessionStateManager(this);
      this.processAwareAccess = new DbProcessAwareAccess(this, this.sessionStateManager, execFact);
      this.processUnawareAccess = new DbProcessUnAwareAccess(this, execFact);
      this.udfExecution = new DbUDFExecution(this);
      this.udfManager = new DbUDTManager(this);

      // Created after the helper objects but before the schema work. A failure during the schema
      // work therefore aborts init with the cache and helpers already assigned.
      this.instanceLogIdMapping = new Cache<>(this.CACHE_SIZE);

      ExtendedConnection con = null;
      try {
         // A single connection carries all schema updates, and it is closed quietly in the finally
         // block if any step throws.
         con = this.getDataSource().getConnection(false);

         // Collects version steps keyed to DataManager.class and applies them in performUpdates.
         // Each step receives the connection and moves the schema from its first version to its
         // second.
         DbUpdateManager um = new DbUpdateManager(DataManager.class, this.logger);

         // from version 13 to 14 the obsolete "savepoints" and "dataValues" tables are dropped, if they exist
         um.registerUpdate(new Update(13, 14) {
            @Override
            public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
               // Only tables that currently exist get a DROP statement, so on a schema that
               // already lacks both tables the list stays empty and nothing is executed.
               List<String> sqls = new ArrayList<>(2);
               String tableName = "savepoints";
               if (eCon.tableExists(tableName)) {
                  sqls.add("DROP TABLE " + tableName);
               }
               tableName = "dataValues";
               if (eCon.tableExists(tableName)) {
                  sqls.add("DROP TABLE " + tableName);
               }

               // Each raw string is split into individual statements that are appended to one
               // shared list, which is then executed as a whole.
               List<String> statements = new ArrayList<>(sqls.size());
               for (String rawStatement : sqls) {
                  SQLTools.parseSQLStringToStatements(rawStatement, statements);
               }

               SQLTools.executeSQLStatements(eCon, statements, false, true);
               for (String rawStatement : sqls) {
                  SQLTools.parseSQLStringToStatements(rawStatement, statements);
               }
            }
         });

         // from version 14 to 15 the boolean columns are converted for Derby and DB2 and the
         // createTime columns get the timestamp type for SQL Server
         um.registerUpdate(new Update(14, 15) {
            @Override
            public void performUpdate(ExtendedConnection con) throws SQLException {

               // Derby and DB2 get a column-by-column conversion to the native boolean type; SQL
               // Server instead gets the createTime retyping in the branch below.
               if (DatabaseName.DERBY == con.getDatabaseName() || DatabaseName.DB2 == con.getDatabaseName()) {
                  // tables and cols are parallel arrays matched by index, so both must keep the
                  // same length and order. For example, index 1 is
                  // dataElementsArchive.latestBooleanValue and index 7 is
                  // DM_InstanceDataContainer.readOnly. Table names repeat because one table can
                  // have several columns to convert.
                  String[] tables = new String[] { "dataElementsArchive", "dataElementsArchive", "dataElementsArchive", "dataValuesArchive", "externalDataValuesArchive",
                        "DM_DataValue", "externalDataValues", "DM_InstanceDataContainer", "DM_InstanceDataContainer", "DM_IdcParameter", "DM_IdcSpParameter" };

                  String[] cols = new String[] { "isNull_", "latestBooleanValue", "externalBooleanValue", "BooleanValue", "BooleanValue", "BooleanValue", "BooleanValue",
                        "readOnly", "isIdc", "BooleanValue", "BooleanValue" };

                  DatabaseMetaData md = con.getMetaData();
                  String catalog = con.getCatalog();
                  String schema = con.getSchema();
                  Statement stmt = null;
                  PrimaryKey pk = null;

                  // Database-specific type name for a JDBC BOOLEAN, used both for the temporary
                  // column and in the NOT NULL template below.
                  String type = con.getCorrespondingDBType(Types.BOOLEAN);
                  // In both templates %1$s is the table and %2$s the old column. Index 7 formats
                  // to UPDATE DM_InstanceDataContainer SET new_readOnly = false WHERE readOnly =
                  // 0. Rows where the old value is NULL match neither template, so their new
                  // column stays NULL.
                  String updFalse = "UPDATE %1$s SET new_%2$s = false WHERE %2$s = 0";
                  String updTrue = "UPDATE %1$s SET new_%2$s = true WHERE %2$s <> 0";
                  try {
                     stmt = con.createStatement();
                     for (int i = 0; tables.length > i; i++) {
                        // Columns already reported as BOOLEAN are skipped, so a step that stopped
                        // partway converts only the remaining columns when run again. The sequence
                        // is add, copy, drop, rename: copying must finish before the old column is
                        // dropped, and the rename gives the new column the old name that queries
                        // use.
                        if (Types.BOOLEAN != con.getColumnType(tables[i], cols[i])) {
                           con.addColumn(tables[i], "new_" + cols[i], type);
                           stmt.executeUpdate(String.format(updFalse, tables[i], cols[i]));
                           stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));
                           con.dropColumn(tables[i], cols[i]);
                           con.renameColumn(tables[i], "new_" + cols[i], cols[i]);
                        }
                     }

                     // not null columns; for "DM_IdcParameter" the primary key has to be dropped and recreated
                     tables = new String[] { "dataValuesArchive", "externalDataValuesArchive", "DM_DataValue", "DM_IdcParameter", "externalDataValues" };
                     // Second pass for columns that must end up NOT NULL. inputParam at index 3
                     // belongs to DM_IdcParameter, which is why both 3 == i checks below handle
                     // its primary key. Reordering these arrays would require moving those checks
                     // as well.
                     cols = new String[] { "isNull_", "isNull_", "isNull_", "inputParam", "isNull_" };
                     // The new column is added with DEFAULT false NOT NULL, so every existing row
                     // already reads false. Only the update to true is then needed, and no false
                     // update runs in this pass.
                     String add = "ALTER TABLE %s ADD COLUMN new_%s %s DEFAULT false NOT NULL";
                     String sql = null;

                     for (int i = 0; tables.length > i; i++) {
                        if (Types.BOOLEAN != con.getColumnType(tables[i], cols[i])) {
                           stmt.executeUpdate(String.format(add, tables[i], cols[i], type));
                           stmt.executeUpdate(String.format(updTrue, tables[i], cols[i]));

                           // we have to drop the primary key and create it again...
                           if (3 == i) {
                              // The key definition is read before the old column is dropped and
                              // kept in pk, so the same key can be recreated once the renamed
                              // column is in place.
                              pk = MetaDataTools.readPrimaryKey(md, catalog, schema, tables[i]);
                              sql = StatementBuilder.dropPrimaryKey(md, true, pk);
                              stmt.executeUpdate(sql);
                           }

                           con.dropColumn(tables[i], cols[i]);
                           con.renameColumn(tables[i], "new_" + cols[i], cols[i]);

                           if (3 == i) {
                              sql = StatementBuilder.addPrimaryKey(md, true, pk);
                              stmt.executeUpdate(sql);
                           }
                        }
                     }

                     // Closed explicitly on the normal path; the closeQuietly in the finally block
                     // covers the paths where an exception skipped this line.
                     stmt = JDBCTools.close(stmt);
                  } finally {
                     JDBCTools.closeQuietly(stmt);
                  }
               }

               else if (DatabaseName.SQL_SERVER == con.getDatabaseName()) {
                  // These two tables only need their createTime column retyped to the database's
                  // TIMESTAMP type name.
                  String[] tables = { "DM_Savepoint", "dataValuesArchive" };

                  String colName = "createTime";
                  String type = con.getCorrespondingDBType(Types.TIMESTAMP);
                  for (String table : tables) {
                     con.updateColumnType(table, colName, type);
                  }

                  // these tables have createTime in their primary keys
                  tables = new String[] { "externalDataValues", "externalDataValuesArchive" };

                  // The two tables assigned just above carry createTime in their primary keys. For
                  // each one the key is read from metadata, dropped, the column retyped, and the
                  // same key definition added again.
                  DatabaseMetaData md = con.getMetaData();
                  String catalog = con.getCatalog();
                  String schema = con.getSchema();

                  Statement stmt = null;
                  try {
                     stmt = con.createStatement();

                     String sql = null;
                     PrimaryKey pk = null;
                     for (String table : tables) {
                        // we have to drop the primary key...
                        pk = MetaDataTools.readPrimaryKey(md, catalog, schema, table);
                        sql = StatementBuilder.dropPrimaryKey(md, true, pk);
                        stmt.executeUpdate(sql);

                        // type update
                        con.updateColumnType(table, colName, type);

                        // recreate primary key...
                        sql = StatementBuilder.addPrimaryKey(md, true, pk);
                        stmt.executeUpdate(sql);
                     }
                     stmt = JDBCTools.close(stmt);
                  } finally {
                     JDBCTools.closeQuietly(stmt);
                  }
               }
            }
         });

         // A missing dataElements table is taken as a fresh installation. The whole schema is then
         // created by one step from -1 straight to the latest version, instead of replaying the
         // numbered steps above.
         if (!con.tableExists("dataElements")) {
            // Math.max keeps the target version at least 1, even when the update manager reports a
            // lower latest version.
            int latestVersion = Math.max(um.getLatestVersion(), 1);
            um.registerUpdate(new Update(-1, latestVersion) {
               @Override
               public void performUpdate(ExtendedConnection eCon) throws SQLException, IOException {
                  getLogger().warning("Creating and initialising database structure for DataManager.");
                  // The common script runs first. A database-specific script then runs if one is
                  // bundled, then the user-defined types script, and finally the archive tables
                  // script.
                  SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-create.sql"));

                  DatabaseName dbName = eCon.getDatabaseName();

                  // The database name is lowercased with Locale.ENGLISH so that the resource name
                  // does not depend on the default locale. A name printing as DERBY would give
                  // sqlscripts/dm-create-derby.sql.
                  String specificScript = String.format("sqlscripts/dm-create-%s.sql", dbName.toString().toLowerCase(Locale.ENGLISH));

                  // getResource returning null means no specific script is bundled for this
                  // database, and that script is skipped.
                  if (DbDataManager.class.getResource(specificScript) != null) {
                     SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream(specificScript));
                  }

                  // user-defined types
                  SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-types.sql"));

                  SQLTools.runSQLScript(eCon, DbDataManager.class.getResourceAsStream("sqlscripts/dm-arc-create.sql"));
               }
            });
         } else {
            // When the tables already exist, an empty step from -1 to 13 is registered. Such a
            // database is moved to version 13 without changes, and only the 13 to 14 and 14 to 15
            // steps do real work.
            um.registerUpdate(new Update(-1, 13) {
               @Override
               public void performUpdate(ExtendedConnection eCon) {
               }
            });
         }

         // Runs the registered steps against the open connection; how versions are read and
         // recorded is left to DbUpdateManager.
         um.performUpdates(con);

         con = JDBCTools.close(con);
      } catch (SQLException e) {
         // A database error while creating or updating the schema stops the service from starting.
         throw new AbortServiceException("Could not create or update tables for DataManager.", e);
      } catch (UpdateException e) {
         // A failing update step aborts initialisation in the same way as a database error.
         throw new AbortServiceException("Could not create or update tables for DataManager.", e);
      } finally {
         JDBCTools.closeQuietly(con);
      }
   }

   /**
    * Updates the serialisation IDs for the table holding serialised data containers of classes that
    * have just changed.
    * 
    * @param eCon
    *           the DB connection
    * @param cls
    *           the changed classes
    * @param oldIds
    *           the old serialisation IDs
    * @param newIds
    *           the new serialisation IDs
    * @throws NoSuchFieldException
    *            if there is no field for the serialisation ID in {@link ObjectStreamClass}
    * @throws SQLException
    *            if some DB error occurs
    * @throws IllegalAccessException
    *            if the attribute could not be accessed properly
    * @throws IOException
    *            if the DC can not be de-/serialised properly
    * @throws ClassNotFoundException
    *            if the DC could not be retrieved
    */
   protected void updateSerialisationId(ExtendedConnection eCon, final Class<?>[] cls, final Long[] oldIds, final Long[] newIds)
      throws NoSuchFieldException, SQLException, IllegalAccessException, IOException, ClassNotFoundException {
      // Rows of this table hold a Java-serialised DataContainer in the dataContainer column, keyed
      // by the instanceID_hi and instanceID_lo columns.
      String tableName = "instanceDataContainers";

      ObjectStreamClass[] streamCls = new ObjectStreamClass[cls.length];
      // suid is the private field in which an ObjectStreamClass descriptor holds the class's
      // serialVersionUID. Overwriting it lets streams written with the old ID be read into the
      // current classes and then written out again under the new ID.
      Field suid = ObjectStreamClass.class.getDeclaredField("suid");
      AccessController.doPrivileged(new SetAccessible(suid, true));

      // cls, oldIds and newIds are parallel arrays, so oldIds and newIds need at least cls.length
      // entries.
      for (int i = 0; i < cls.length; i++) {
         // lookup will fetch or create the ObjectStreamClass instance!
         streamCls[i] = ObjectStreamClass.lookup(cls[i]);
      }

      PreparedStatement pstmt = null;
      PreparedStatement update = null;
      PreparedStatement db2InvUpdate = null;

      // the data containers are processed in chunks of at most LIMIT containers held in memory
      final int LIMIT = 10_000;
      // Holds the containers deserialised in one pass, keyed by instance ID. They are rewritten
      // and the map is cleared before the next pass.
      Map<UUID, DataContainer> dcs = new HashMap<>(LIMIT);
      ResultSet rs = null;
      // Counts the rows handled in the current pass, including rows marked as already converted,
      // and is compared with LIMIT to decide whether another pass is needed.
      int count = 0;
      boolean finished = false;

      // for DB2 the invalid containers are marked separately instead of via an updatable result set
      Set<UUID> db2Invalids = null;
      // On DB2 the select uses a read-only result set, so rows found to be in the new format are
      // collected in this set and marked by a separate batched update.
      if (DatabaseName.DB2 == eCon.getDatabaseName()) {
         db2Invalids = new HashSet<>(LIMIT);
      }
      try {
         String colName = "col_serId";
         String colType = eCon.getCorrespondingDBType(Types.INTEGER);

         // The marker column tracks progress per row: 0 means not processed yet, 1 means
         // rewritten, and 2 means already in the new format. The select only picks rows with 0, so
         // each pass continues where the previous one stopped.
         if (!eCon.columnExists(tableName, colName)) {
            eCon.addColumn(tableName, colName, colType);
            // Every existing row starts as unprocessed.
            pstmt = eCon.prepareStatement(String.format("UPDATE %s SET %s = 0", tableName, colName));
            pstmt.executeUpdate();
            pstmt = JDBCTools.close(pstmt);

            // commit the added column on Postgres
            if (DatabaseName.POSTGRES == eCon.getDatabaseName()) {
               eCon.commit();
            }
         }

         // The marker column is selected as column 4 so that the updatable result set can set it
         // in place to 2.
         String sql = "SELECT instanceID_hi, instanceID_lo, dataContainer, %2$s FROM %1$s WHERE %2$s = 0";
         sql = String.format(sql, tableName, colName);
         if (null != db2Invalids) {
            // DB2 branch: the select is read-only and a second statement marks rows as 2 by their
            // key.
            pstmt = eCon.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            sql = "UPDATE %1$s SET %2$s = 2 WHERE instanceID_hi = ? AND instanceID_lo = ?";
            sql = String.format(sql, tableName, colName);
            db2InvUpdate = eCon.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
         } else {
            // Every other database reads through an updatable cursor so that rs.updateInt and
            // rs.updateRow can mark the current row.
            pstmt = eCon.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
         }
         // The fetch size matches the pass size of LIMIT rows.
         pstmt.setFetchSize(LIMIT);

         // Writes the re-serialised blob and sets the marker to 1 in one statement, so the row is
         // not selected again.
         sql = "UPDATE %1$s SET dataContainer = ?, %2$s = 1 WHERE instanceID_hi = ? AND instanceID_lo = ?";
         sql = String.format(sql, tableName, colName);
         update = eCon.prepareStatement(sql);

         // Each pass re-runs the select. For example, 25,000 unprocessed rows take three passes of
         // 10,000, 10,000 and 5,000; the third pass counts fewer than LIMIT and ends the loop. A
         // table with exactly 10,000 rows needs a second, empty pass.
         while (!finished) {
            // set the old IDs
            for (int i = 0; i < streamCls.length; i++) {
               // The old IDs must be in place before reading, so that streams written under them
               // match the descriptors during readObject.
               suid.set(streamCls[i], oldIds[i]);
            }

            // get the data
            rs = pstmt.executeQuery();
            // rs.next() is evaluated before the count check. When a pass fills up, the cursor has
            // already advanced one row that is not processed; that row keeps marker 0 and is
            // picked up by the next pass.
            while (rs.next() && count < LIMIT) {
               UUID logId = new UUID(rs.getLong(1), rs.getLong(2));

               InputStream stream = null;
               try {
                  stream = rs.getBinaryStream(3);
                  // A row whose container is NULL is neither deserialised, counted nor marked.
                  if (null != stream) {
                     ObjectInputStream oi = null;

                     try {
                        oi = new ObjectInputStream(stream);
                        // A successful read under the old IDs counts toward the pass. The
                        // container stays in memory until the write step below.
                        dcs.put(logId, (DataContainer) oi.readObject());
                        oi = FileTools.close(oi);

                        count++;
                     } catch (InvalidClassException ice) {
                        String msg = "InvalidClassException for instance data container '%s'. Obviously it has been serialised with the new classes.";
                        logger.log(Level.FINE, String.format(msg, logId), ice);

                        if (null != db2Invalids) {
                           // marked after reading this chunk
                           db2Invalids.add(logId);
                        } else {
                           // this container has already been saved with the new serialised version => finished!
                           rs.updateInt(4, 2);
                           rs.updateRow();
                        }
                        count++;
                        // continue skips the explicit stream close, but the enclosing finally
                        // still closes the stream quietly.
                        continue;
                     } finally {
                        FileTools.closeQuietly(oi);
                     }
                  }
                  stream = FileTools.close(stream);
               } finally {
                  FileTools.closeQuietly(stream);
               }
            }

            // set the new IDs
            for (int i = 0; i < streamCls.length; i++) {
               // The descriptors switch to the new IDs before re-serialising, so every rewritten
               // stream carries the new IDs.
               suid.set(streamCls[i], newIds[i]);
            }

            // DB2 rows found to be in the new format are marked 2 only after the pass's result set
            // has been fully read.
            if (null != db2Invalids && !db2Invalids.isEmpty()) {
               for (UUID dcLogId : db2Invalids) {
                  db2InvUpdate.setLong(1, dcLogId.getMostSignificantBits());
                  db2InvUpdate.setLong(2, dcLogId.getLeastSignificantBits());
                  db2InvUpdate.addBatch();
               }

               db2InvUpdate.executeBatch();
            }

            // write the new serialised DCs
            byte[] bytes = null;
            InputStream in = null;

            for (Entry<UUID, DataContainer> dc : dcs.entrySet()) {
               // Each container is serialised to a byte array. For a ByteArrayInputStream,
               // available() equals the number of remaining bytes, so the length given is
               // bytes.length.
               bytes = StreamTools.toByteArray(dc.getValue());
               in = null;
               try {
                  in = new ByteArrayInputStream(bytes);
                  // Parameters 2 and 3 are the key bits in the WHERE clause; parameter 1, bound
                  // next, is the new blob.
                  update.setLong(2, dc.getKey().getMostSignificantBits());
                  update.setLong(3, dc.getKey().getLeastSignificantBits());
                  update.setBinaryStream(1, in, in.available());
                  update.addBatch();
                  in = FileTools.close(in);
               } finally {
                  FileTools.closeQuietly(in);
               }
            }
            // One batch per pass writes all containers read in that pass and marks them 1.
            update.executeBatch();

            // less than a full chunk has been read, so all containers have been processed
            if (count < LIMIT) {
               finished = true;
            }

            // Reset per pass; dcs and db2Invalids are cleared so that the next pass starts empty.
            count = 0;
            dcs.clear();
            if (null != db2Invalids) {
               db2Invalids.clear();
            }
         }

         rs = JDBCTools.close(rs);
         pstmt = JDBCTools.close(pstmt);
         update = JDBCTools.close(update);
         db2InvUpdate = JDBCTools.close(db2InvUpdate);

         // The marker column exists only for the duration of this conversion and is removed once
         // all passes are done.
         if (eCon.columnExists(tableName, colName)) {
            eCon.dropColumn(tableName, colName);
         }

      }

      finally {
         JDBCTools.closeQuietly(db2InvUpdate);
         JDBCTools.closeQuietly(update);
         JDBCTools.closeQuietly(pstmt, rs);
      }

      // the new ID
      for (int i = 0; i < streamCls.length; i++) {
         // After the method the cached descriptors keep the new IDs, which later serialisation of
         // these classes in this JVM then uses.
         suid.set(streamCls[i], newIds[i]);
      }

      // The accessibility granted at the start is withdrawn once the IDs are in place.
      AccessController.doPrivileged(new SetAccessible(suid, false));
   }

   @Override
   public void shutdown(boolean emergency) {
      // Only the data source reference is cleared here; the helper objects and the cache keep
      // their references.
      super.shutdown(emergency);
      this.dataSource = null;
   }

   protected JDBCDataSource getDataSource() {
      return this.dataSource;
   }

   // Accessor for the log manager resolved in init; the public getDataLogManager(SessionToken)
   // returns that service's URIs instead.
   protected LogManager getDataLogManager() {
      return this.dataLogManager;
   }

   @Override
   public ProcessAwareAccess getProcessAwareAccess() {
      return this.processAwareAccess;
   }

   @Override
   public ProcessUnawareAccess getProcessUnawareAccess() {
      return this.processUnawareAccess;
   }

   @Override
   public DbSessionStateManager getSessionStateManager() {
      return this.sessionStateManager;
   }

   @Override
   public UDFExecution getUDFExecution() {
      return this.udfExecution;
   }

   @Override
   public UDTManager getUDTManagement() {
      return this.udfManager;
   }

   /**
    * Called when an instance is started. This creates the needed entries for the data elements and
    * stores the given data container.<br />
    * <br />
    * <b>SQL commands used:</b><br/>
    * <code>
    * INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, type) VALUES(?, ?, ?, ?)
    * </code>
    * <br />
    * 
    * @param session
    *           SessionToken that identifies the calling application
    * @param instance
    *           {@link ExecutableInstance}
    * @param dataContainer
    *           {@link DataContainer}
    */
   @Override
   public void instanceStarted(SessionToken session, ExecutableInstance instance, DataContainer dataContainer) {
      // Every path, including the early IllegalStateException, reaches the finally block that
      // calls sessionFinished for this session.
      super.sessionActive(session);

      ExtendedConnection con = null;
      PreparedStatement pstmt = null;
      try {
         con = this.getDataSource().getConnection(false);

         // The mapping from instance ID to log ID is written first, on the same connection. It
         // inserts a new row or overwrites the instance ID of an existing row for this log ID.
         updateLogIDForInstanceID(con, instance.getID(), instance.getLogID());

         Set<DataElement> dataElems = instance.getTemplate().getDataElements();

         // Precondition: no dataElements rows may exist for this log ID. The IllegalStateException
         // is not caught by the SQLException and IOException handlers below, so it reaches the
         // caller unwrapped.
         Set<Integer> existingDataElements = this.getDataElements(instance.getLogID(), con);
         if (existingDataElements.size() != 0) {
            throw new IllegalStateException("When starting a process instance," + "there shouldn't be any already existing data elements for it!");
         }

         // insert data elements
         pstmt = con.prepareStatement("INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, type) VALUES(?, ?, ?, ?)");
         // The element inserts are only batched here. They are executed after the container has
         // been stored, so a serialisation failure while storing the container prevents them from
         // running.
         for (DataElement elem : dataElems) {
            this.insertDataElement(instance.getLogID(), elem, pstmt);
         }
         // A null container is allowed; only the data element rows are written then.
         if (dataContainer != null) {
            this.storeInstanceDataContainer(instance.getLogID(), dataContainer, con);
         }
         pstmt.executeBatch();

         pstmt = JDBCTools.close(pstmt);
         con = JDBCTools.close(con);
      } catch (SQLException sqle) {
         String msg = "The data container of started instance '%s' with ID '%s' / log ID '%s' could not be stored properly.";
         msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
         throw new InternalServiceException(msg, sqle);
      } catch (IOException ioe) {
         String msg = "The data container of started instance '%s' with ID '%s' / log ID '%s' "
            + "could not be stored properly due to serialisation problems of BLOBs.";
         msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
         throw new InternalServiceException(msg, ioe);
      } finally {
         JDBCTools.closeQuietly(con, pstmt);
         super.sessionFinished(session);
      }
   }

   @Override
   public DataContainer retrieveInstanceDataContainer(SessionToken session, Instance instance) {
      super.sessionActive(session);

      ExtendedConnection con = null;
      try {
         // Opened with true here, while the write paths use false.
         con = this.getDataSource().getConnection(true);
         // Returns null when no container row exists for the instance's log ID.
         DataContainer loadedContainer = this.loadInstanceDataContainer(instance.getLogID(), con);

         con = JDBCTools.close(con);

         return loadedContainer;
      } catch (SQLException sqle) {
         String msg = "The data container of instance '%s' with ID '%s' / log ID '%s' could not be retrieved properly.";
         msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
         throw new InternalServiceException(msg, sqle);
      } finally {
         JDBCTools.closeQuietly(con);
         super.sessionFinished(session);
      }
   }

   /**
    * Called when the instance data changes. This can happen for a running or terminated instance.
    * 
    * @param session
    *           SessionToken that identifies the calling application
    * @param instance
    *           the new instance object
    */
   @Override
   public void instanceChanged(SessionToken session, Instance instance) {
      super.sessionActive(session);

      ExtendedConnection con = null;
      PreparedStatement insertStmt = null;
      PreparedStatement deleteStmt = null;
      try {
         con = this.getDataSource().getConnection(false);

         // Keeps the mapping and its cache aligned with the instance's current ID before the
         // elements are touched.
         updateLogIDForInstanceID(con, instance.getID(), instance.getLogID());

         Set<DataElement> dataElements = instance.getTemplate().getDataElements();

         // The existing IDs are compared with the template. Existing {1, 2, 3} and template {2, 4}
         // give: 2 deleted and reinserted with its current type, 4 inserted, and 1 and 3 deleted
         // as left over.
         Set<Integer> existingDataElements = this.getDataElements(instance.getLogID(), con);
         deleteStmt = con.prepareStatement("DELETE FROM dataElements " + " WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?");
         insertStmt = con.prepareStatement("INSERT INTO dataElements(instanceID_hi, instanceID_lo, dataElementID, type) VALUES(?, ?, ?, ?)");

         for (DataElement elem : dataElements) {
            // remove autoboxes the int ID and reports whether the element already existed, taking
            // it out of the leftover set at the same time.
            boolean exists = existingDataElements.remove(elem.getID());
            if (exists) {
               this.deleteDataElement(instance.getLogID(), elem.getID(), deleteStmt);
               this.insertDataElement(instance.getLogID(), elem, insertStmt);
            } else {
               this.insertDataElement(instance.getLogID(), elem, insertStmt);
            }
         }

         for (int dataElementID : existingDataElements) {
            this.deleteDataElement(instance.getLogID(), dataElementID, deleteStmt);
         }

         // The delete batch must run before the insert batch. A delete matches on instance and
         // element ID, so running it after the inserts would remove the rows just reinserted.
         deleteStmt.executeBatch();
         insertStmt.executeBatch();

         deleteStmt = JDBCTools.close(deleteStmt);
         insertStmt = JDBCTools.close(insertStmt);

         con = JDBCTools.close(con);
      } catch (SQLException sqle) {
         String msg = "The data elements of instance '%s' with ID '%s' / log ID '%s' could not be changed accordingly.";
         msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
         throw new InternalServiceException(msg, sqle);
      } finally {
         JDBCTools.closeQuietly(deleteStmt, insertStmt);
         JDBCTools.closeQuietly(con);
         super.sessionFinished(session);
      }
   }

   @Override
   public void instanceChanged(SessionToken session, Instance instance, DataContainer changedDataContainer) {
      // The overload called next opens and closes its own session bracket and connection. The data
      // elements are therefore written through a separate connection before the container is
      // replaced.
      super.sessionActive(session);

      this.instanceChanged(session, instance);

      ExtendedConnection con = null;
      try {
         con = this.getDataSource().getConnection(false);

         // The old container and its child rows are removed even when no new container is given.
         this.deleteInstanceDataContainer(instance.getLogID(), con);

         if (changedDataContainer != null) {
            // The commit separates the deletion from the insert of the new container. A failure
            // while storing the new container therefore does not undo the deletion.
            con.commit();
            this.storeInstanceDataContainer(instance.getLogID(), changedDataContainer, con);
         }

         con = JDBCTools.close(con);
      } catch (SQLException sqle) {
         String msg = "The data container of changed instance '%s' with ID '%s' / log ID '%s' could not be deleted and stored again properly.";
         msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
         throw new InternalServiceException(msg, sqle);
      } catch (IOException ioe) {
         String msg = "The data container of changed instance '%s' with ID '%s' / log ID '%s' "
            + "could not be stored again properly due to serialisation problems of BLOBs.";
         msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
         throw new InternalServiceException(msg, ioe);
      } finally {
         JDBCTools.closeQuietly(con);
         super.sessionFinished(session);
      }
   }

   /**
    * Called when an instance is terminated. This replaces the stored data container of the instance
    * by the given one.<br />
    * <br />
    * <b>SQL commands used:</b><br />
    * <code>
    * DELETE FROM DM_InstanceDataContainer WHERE ID_ = ?
    * </code><br />
    * <code>
    * DELETE FROM DM_IdcParameter WHERE idc_ID = ?
    * </code><br />
    * <code>
    * DELETE FROM DM_IdcUserAttribute WHERE idc_ID = ?
    * </code><br />
    * <code>
    * DELETE FROM DM_IdcPlugin WHERE idc_ID = ?
    * </code><br />
    * <code>
    * DELETE FROM DM_IdcSavepoint WHERE idc_ID = ?
    * </code>
    * <br />
    * 
    * @param session
    *           SessionToken that identifies the calling application
    * @param instance
    *           the terminated instance object
    * @param dataContainer
    *           the data container to store, may be <code>null</code>
    */
   @Override
   public void instanceTerminated(SessionToken session, ExecutableInstance instance, DataContainer dataContainer) {
      // Same delete-then-store sequence as instanceChanged with a container, but it does not touch
      // data elements or the ID mapping.
      super.sessionActive(session);

      ExtendedConnection con = null;
      try {
         con = this.getDataSource().getConnection(false);

         this.deleteInstanceDataContainer(instance.getLogID(), con);

         if (dataContainer != null) {
            con.commit();
            this.storeInstanceDataContainer(instance.getLogID(), dataContainer, con);
         }

         con = JDBCTools.close(con);
      } catch (SQLException sqle) {
         String msg = "The data container of terminated instance '%s' with ID '%s' / log ID '%s' could not be stored properly.";
         msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
         throw new InternalServiceException(msg, sqle);
      } catch (IOException ioe) {
         String msg = "The data container of terminated instance '%s' with ID '%s' / log ID '%s' could not be stored properly due to serialisation problems of BLOBs.";
         msg = String.format(msg, instance.getName(), instance.getID(), instance.getLogID());
         throw new InternalServiceException(msg, ioe);
      } finally {
         JDBCTools.closeQuietly(con);
         super.sessionFinished(session);
      }
   }

   @Override
   public void archiveInstance(SessionToken session, UUID instanceID) {
      super.sessionActive(session);

      ExtendedConnection con = null;
      try {
         // open connection
         con = getDataSource().getConnection(false);
         // The log ID is resolved through the cache or the mapping table; an unknown instance ID
         // raises InternalServiceException before anything is read or deleted.
         UUID instanceLogID = getLogIDForInstanceID(con, instanceID);

         // read data elements out of database ...
         if (!DELETE_DATA) {
            // Only when DeleteData is false are the elements, with their savepoint and external
            // values, read and copied to the archive before the deletions below.
            List<DbArchiveDataElement> dataElements = this.readDataElements(instanceLogID, con);

            // ... and archive them
            DbDataManagerArchive archive = new DbDataManagerArchive(this.getDataSource(), this);
            archive.archiveDataElements(dataElements);

            // The instance ID is concatenated with an empty string only to pass it as a String to
            // the format call.
            this.logger.log(Level.INFO, String.format("Data elements for instance with ID %s has been archived and will now be deleted.", instanceID + ""));
         }

         // delete instance data container
         this.deleteInstanceDataContainer(instanceLogID, con);

         // delete the data elements
         PreparedStatement deleteElementsStmt = null;
         try {
            // Removes every data element row of the instance in a single statement, unlike the
            // per-element batch used in instanceChanged.
            deleteElementsStmt = con.prepareStatement("DELETE FROM dataElements  WHERE instanceID_hi = ? AND instanceID_lo = ?");
            deleteElementsStmt.setLong(1, instanceLogID.getMostSignificantBits());
            deleteElementsStmt.setLong(2, instanceLogID.getLeastSignificantBits());
            deleteElementsStmt.executeUpdate();

            deleteElementsStmt = JDBCTools.close(deleteElementsStmt);
         } finally {
            JDBCTools.closeQuietly(deleteElementsStmt);
         }

         // remove the mapping
         this.updateLogIDForInstanceID(con, null, instanceLogID);

         PreparedStatement deleteSavepointsStmt = null;
         try {
            // The instance's DM_Savepoint rows are removed last, after the container, the data
            // elements and the mapping.
            deleteSavepointsStmt = con.prepareStatement("DELETE FROM DM_Savepoint WHERE instanceID_hi = ? AND instanceID_lo = ?");
            deleteSavepointsStmt.setLong(1, instanceLogID.getMostSignificantBits());
            deleteSavepointsStmt.setLong(2, instanceLogID.getLeastSignificantBits());
            deleteSavepointsStmt.executeUpdate();

            deleteSavepointsStmt = JDBCTools.close(deleteSavepointsStmt);
         } finally {
            JDBCTools.closeQuietly(deleteSavepointsStmt);
         }

         String msg = "Data elements for instance with ID %s has been deleted because they were archived.";
         this.logger.info(String.format(msg, instanceLogID));

         con = JDBCTools.close(con);

      } catch (SQLException e) {
         // Any database error during archiving or deletion is wrapped with this message, whatever
         // the step.
         throw new InternalServiceException("Could not connect to database.", e);
      } finally {
         JDBCTools.closeQuietly(con);
         super.sessionFinished(session);
      }
   }

   /**
    * Read all data elements of a process instance including saved data values and external data
    * values out of the database.<br />
    * <br />
    * <b>SQL commands used:</b><br />
    * <code>
    * SELECT dataElementID, type FROM dataElements WHERE instanceID_hi = ? AND instanceID_lo = ?
    * </code><br />
    * <code>
    * SELECT sp.nodeID, sp.iteration, sp.createTime, sp.agent, sp.orgPosition, sp.valid, dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? ORDER BY sp.createTime DESC
    * </code><br />
    * <code>
    * SELECT createTime, agent, orgPosition, isNull_, IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue FROM externalDataValues  WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?  ORDER BY createTime DESC
    * </code>
    * <br />
    * 
    * 
    * @param instanceLogID
    *           log ID of the process instance
    * @param con
    *           active connection to the database
    * @return a list of data elements
    */
   private List<DbArchiveDataElement> readDataElements(UUID instanceLogID, ExtendedConnection con) {
      // Builds one archive element per dataElements row, each carrying its savepoint values and
      // its external values.
      List<DbArchiveDataElement> elements = new ArrayList<>();
      PreparedStatement dataElementsStmt = null;
      PreparedStatement dataValuesStmt = null;
      PreparedStatement dataExternalValuesStmt = null;
      ResultSet rs = null;
      try {
         dataElementsStmt = con.prepareStatement("SELECT dataElementID, type FROM dataElements WHERE instanceID_hi = ? AND instanceID_lo = ?");
         dataElementsStmt.setFetchSize(50);

         // The two value queries are prepared once and re-bound for every element. Both order by
         // createTime DESC, so the newest value comes first in each list.
         dataValuesStmt = con.prepareStatement(
            "SELECT sp.nodeID, sp.iteration, sp.createTime, sp.agent, sp.orgPosition, sp.valid, dv.isNull_, dv.IntegerValue, dv.BooleanValue, dv.FloatValue, dv.StringValue, dv.BLOBValue FROM DM_Savepoint sp JOIN DM_DataValue dv ON sp.ID_ = dv.savepoint_ID WHERE sp.instanceID_hi = ? AND sp.instanceID_lo = ? AND dv.dataElementID = ? ORDER BY sp.createTime DESC");

         dataExternalValuesStmt = con.prepareStatement(
            "SELECT createTime, agent, orgPosition, isNull_, IntegerValue, BooleanValue, FloatValue, StringValue, BLOBValue FROM externalDataValues  WHERE instanceID_hi = ? AND instanceID_lo = ? AND dataElementID = ?  ORDER BY createTime DESC");
         dataExternalValuesStmt.setFetchSize(50);

         dataElementsStmt.setLong(1, instanceLogID.getMostSignificantBits());
         dataElementsStmt.setLong(2, instanceLogID.getLeastSignificantBits());

         rs = dataElementsStmt.executeQuery();
         while (rs.next()) {
            int dataElementID = rs.getInt("dataElementID");
            // The type column holds either a standard type representation or, for user-defined
            // types, the type's name, matching what insertDataElement writes. The raw string is
            // therefore kept as the name only when the type is USERDEFINED.
            AdeptDataType type = DbDataAccess.getType(rs.getString("type"));
            String userDefinedType = null;
            if (type == AdeptDataType.USERDEFINED) {
               userDefinedType = rs.getString("type");
            }

            List<DbArchiveDataValue> dataValues = this.readDataValues(instanceLogID, dataElementID, type, dataValuesStmt);

            List<DbArchiveExternalValue> externalValues = this.readExternalValues(instanceLogID, dataElementID, type, dataExternalValuesStmt);

            DbArchiveDataElement archiveElement = new DbArchiveDataElement(instanceLogID, dataElementID, type, userDefinedType, dataValues, externalValues);

            elements.add(archiveElement);
         }

         rs = JDBCTools.close(rs);
         dataElementsStmt = JDBCTools.close(dataElementsStmt);
         dataValuesStmt = JDBCTools.close(dataValuesStmt);
         dataExternalValuesStmt = JDBCTools.close(dataExternalValuesStmt);

         return elements;
      } catch (SQLException e) {
         throw new InternalServiceException("SQL Exception occurred while retrieving data elements. ", e);
      }

      finally {
         JDBCTools.closeQuietly(rs);
         JDBCTools.closeQuietly(dataElementsStmt, dataValuesStmt, dataExternalValuesStmt);
      }
   }

   private List<DbArchiveExternalValue> readExternalValues(UUID instanceLogID, int dataElementID, AdeptDataType type, PreparedStatement externalValuesStmt) {
      List<DbArchiveExternalValue> dataValues = new ArrayList<>();
      ResultSet rs = null;

      try {
         // Parameters are cleared because the same statement is re-bound for every data element.
         externalValuesStmt.clearParameters();

         externalValuesStmt.setLong(1, instanceLogID.getMostSignificantBits());
         externalValuesStmt.setLong(2, instanceLogID.getLeastSignificantBits());
         externalValuesStmt.setLong(3, dataElementID);
         externalValuesStmt.setFetchSize(50);

         rs = externalValuesStmt.executeQuery();
         while (rs.next()) {
            // The timestamp is read with a UTC calendar, so the stored value is not shifted by the
            // JVM's default time zone.
            Timestamp createTime = rs.getTimestamp("createTime", JDBCTools.createUTCCalendar());
            int agent = rs.getInt("agent");
            int orgPosition = rs.getInt("orgPosition");
            // The null flag is read from its own column because readValue always reads the typed
            // column. For a SQL NULL, JDBC getters such as getLong return 0, which cannot be told
            // apart from a stored 0.
            boolean isNull = rs.getBoolean("isNull_");
            Object value = this.readValue(rs, type);

            DbArchiveExternalValue dataValue = new DbArchiveExternalValue(createTime, agent, orgPosition, isNull, value);
            dataValues.add(dataValue);
         }
         rs = JDBCTools.close(rs);
      } catch (SQLException e) {
         throw new InternalServiceException("SQLException occurred while reading data values.", e);
      } finally {
         JDBCTools.closeQuietly(rs);
      }

      return dataValues;
   }

   private List<DbArchiveDataValue> readDataValues(UUID instanceLogID, int dataElementID, AdeptDataType type, PreparedStatement dataValuesStmt) {
      List<DbArchiveDataValue> dataValues = new ArrayList<>();
      ResultSet rs = null;
      try {
         // The statement is re-bound for every element, and the three setLong calls overwrite the
         // previous element's values.
         dataValuesStmt.setLong(1, instanceLogID.getMostSignificantBits());
         dataValuesStmt.setLong(2, instanceLogID.getLeastSignificantBits());
         dataValuesStmt.setLong(3, dataElementID);
         dataValuesStmt.setFetchSize(50);

         rs = dataValuesStmt.executeQuery();

         while (rs.next()) {
            int nodeID = rs.getInt("nodeID");
            int iteration = rs.getInt("iteration");
            Timestamp createTime = rs.getTimestamp("createTime", JDBCTools.createUTCCalendar());
            int agent = rs.getInt("agent");
            int orgPosition = rs.getInt("orgPosition");
            boolean valid = rs.getBoolean("valid");
            boolean isNull = rs.getBoolean("isNull_");
            Object value = this.readValue(rs, type);

            DbArchiveDataValue dataValue = new DbArchiveDataValue(nodeID, iteration, createTime, agent, orgPosition, isNull, valid, value);
            dataValues.add(dataValue);
         }

         rs = JDBCTools.close(rs);
      } catch (SQLException e) {
         throw new InternalServiceException("SQLException occurred while reading data values. ", e);
      } finally {
         JDBCTools.closeQuietly(rs);
      }
      return dataValues;
   }

   private Object readValue(ResultSet rsValues, AdeptDataType type) {
      Object value = null;
      // The column to read is chosen by type through DbDataAccess.getDBField, so each type's
      // values must sit in the column that method names.
      String dbField = DbDataAccess.getDBField(type);
      try {
         switch (type) {
            case BOOLEAN:
               value = rsValues.getBoolean(dbField);
               break;
            case INTEGER:
            // Dates share the integer path and come back as a Long.
            case DATE:
               value = rsValues.getLong(dbField);
               break;
            case FLOAT:
               value = rsValues.getDouble(dbField);
               break;
            case STRING:
               value = rsValues.getString(dbField);
               break;
            case URI:
               // URIs are stored as Java-serialised objects. A NULL blob leaves the value null,
               // and a deserialised object that is not a URI raises InternalServiceException.
               InputStream uriStream = null;
               ObjectInputStream ois = null;
               try {
                  uriStream = rsValues.getBinaryStream(dbField);
                  if (null != uriStream) {
                     ois = new ObjectInputStream(uriStream);
                     value = ois.readObject();
                     ois = FileTools.close(ois);

                     if (!(value instanceof URI)) {
                        throw new InternalServiceException("Value should be of type URI" + " but is not.");
                     }
                  }
               } catch (IOException e) {
                  throw new InternalServiceException("IOException occurred while reading URI from database. ", e);
               } catch (ClassNotFoundException e) {
                  throw new InternalServiceException("URI could not be read from database.", e);
               } finally {
                  FileTools.closeQuietly(ois);
                  FileTools.closeQuietly(uriStream);
               }
               break;
            case USERDEFINED:
               // User-defined values are returned as raw bytes without deserialising them.
               value = rsValues.getBytes(dbField);
               break;
            default:
               // Any other type is only logged, and null is returned as the value.
               String msg = String.format("Unexpected data type '%s' occurred!", type);
               this.logger.warning(msg);
         }

         return value;
      } catch (SQLException e) {
         throw new InternalServiceException("Value could not be read.", e);
      }
   }

   @Override
   public InstanceDataContainer createInstanceDataContainer(SessionToken session, Template template) {
      // No database access and no session bracket; the template is handed straight to the default
      // container.
      return new DefaultInstanceDataContainer(template);
   }

   @Override
   public URI[] getDataLogManager(SessionToken session) {
      // Returns the URIs of the log manager service resolved in init.
      return this.dataLogManager.getURIs();
   }

   // Returns the distinct element IDs stored for the log ID, or an empty set when there are none.
   private Set<Integer> getDataElements(UUID instanceLogID, Connection con) {
      Set<Integer> dataElements = new HashSet<>();
      PreparedStatement pstmt = null;
      ResultSet rs = null;

      try {
         pstmt = con.prepareStatement("SELECT dataElementID, type FROM dataElements WHERE instanceID_hi = ? AND instanceID_lo = ?");
         pstmt.setFetchSize(50);

         pstmt.setLong(1, instanceLogID.getMostSignificantBits());
         pstmt.setLong(2, instanceLogID.getLeastSignificantBits());

         rs = pstmt.executeQuery();
         while (rs.next()) {
            Integer value = rs.getInt("dataElementID");
            dataElements.add(value);
         }

         rs = JDBCTools.close(rs);
         pstmt = JDBCTools.close(pstmt);

      } catch (SQLException e) {
         throw new InternalServiceException("SQL Exception occurred while retrieving data elements. ", e);
      } finally {
         JDBCTools.closeQuietly(pstmt, rs);
      }

      return dataElements;
   }

   /**
    * Stores the data container belonging to a given instance in the database<br />
    * 
    * @param instanceLogID
    *           the ID of the instance (i.e. the unique instance log ID)
    * @param dataContainer
    *           the instance's data container that is to be stored in the database
    * @param con
    *           active connection to the database in which the data container should be stored
    * @throws SQLException
    *            if something goes wrong during INSERT operation
    * @throws IOException
    *            if the DC could not be serialised properly.
    *            <br />
    *            <br />
    */
   private void storeInstanceDataContainer(UUID instanceLogID, DataContainer dataContainer, ExtendedConnection con) throws SQLException, IOException {
      // One parent row in DM_InstanceDataContainer gets its ID from the DM_InstDataContId
      // sequence. All parameter, user attribute and plugin rows refer to it through idc_ID.
      PreparedStatement pstmt = null;
      try {
         // first insert DM_InstanceDataContainer...
         pstmt = con.prepareStatement(
            "INSERT INTO DM_InstanceDataContainer(ID_, instanceLogId_hi, instanceLogId_lo, instanceId_hi, instanceId_lo," + "nodeId, nodeIteration, readOnly, isIdc) "
               + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");

         long dcId = con.nextID("DM_InstDataContId");
         // An InstanceDataContainer stores NULL for instance ID, node and iteration, and has no
         // unsaved savepoints. loadInstanceDataContainer uses the isIdc column to decide which
         // container type to rebuild.
         boolean isIdc = dataContainer instanceof InstanceDataContainer;
         pstmt.setLong(1, dcId);
         pstmt.setLong(2, instanceLogID.getMostSignificantBits());
         pstmt.setLong(3, instanceLogID.getLeastSignificantBits());
         if (isIdc) {
            pstmt.setNull(4, Types.BIGINT);
            pstmt.setNull(5, Types.BIGINT);
            pstmt.setNull(6, Types.INTEGER);
            pstmt.setNull(7, Types.INTEGER);
         } else {
            pstmt.setLong(4, dataContainer.getInstanceID().getMostSignificantBits());
            pstmt.setLong(5, dataContainer.getInstanceID().getLeastSignificantBits());
            pstmt.setInt(6, dataContainer.getNodeID());
            pstmt.setInt(7, dataContainer.getNodeIteration());
         }
         pstmt.setBoolean(8, dataContainer.isReadOnly());
         pstmt.setBoolean(9, isIdc);
         pstmt.executeUpdate();
         pstmt = JDBCTools.close(pstmt);

         if (!isIdc) {
            this.storeUnsavedSavepoints(dataContainer, dcId, con);
         }

         // Precondition: every container passed here must also be an ArchiveDataContainer.
         // Otherwise a ClassCastException is thrown, which the callers' SQLException and
         // IOException handlers do not catch.
         ArchiveDataContainer adc = (ArchiveDataContainer) dataContainer;

         // ...then write all input and output parameters
         pstmt = con.prepareStatement(
            "INSERT INTO DM_IdcParameter(idc_ID, paramName, inputParam, dataType, " + "BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue, udtType) "
               + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

         Map<String, AdeptDataType> types = null;
         Map<String, Serializable> values = null;

         // One statement serves both parameter sets: input parameters are written with inputParam
         // true and executed, then output parameters with inputParam false.
         types = adc.getInputParameterTypes();
         values = adc.getInputParameterValues();
         this.storeParameters(pstmt, dcId, true, types, values);
         pstmt.executeBatch();

         types = adc.getOutputParameterTypes();
         values = adc.getOutputParameterValues();
         this.storeParameters(pstmt, dcId, false, types, values);
         pstmt.executeBatch();

         pstmt = JDBCTools.close(pstmt);

         // write all user attributes
         pstmt = con.prepareStatement("INSERT INTO DM_IdcUserAttribute(idc_ID, uaKey, uaValue) VALUES(?, ?, ?)");
         // One row is written per user attribute, all in a single batch.
         for (Entry<String, String> ua : dataContainer.getUserAttributes().entrySet()) {
            pstmt.setLong(1, dcId);
            pstmt.setString(2, ua.getKey());
            pstmt.setString(3, ua.getValue());
            pstmt.addBatch();
         }
         pstmt.executeBatch();

         pstmt = JDBCTools.close(pstmt);

         // write all supported plugins and their data
         pstmt = con.prepareStatement("INSERT INTO DM_IdcPlugin(idc_ID, pluginID, pluginExtensionPointID, dataKey, dataValue) VALUES(?, ?, ?, ?, ?)");
         // Support for a plugin is recorded through its data rows. A plugin without data gets one
         // row whose key and value are NULL, so loadInstanceDataContainer still lists it as
         // supported but builds no PluginData for it.
         for (Entry<String, Set<String>> pluginExtensionPoint : dataContainer.getSupportedPlugins().entrySet()) {
            for (String pluginID : pluginExtensionPoint.getValue()) {
               PluginData data = dataContainer.getPluginData(pluginID);
               Map<String, String> dataMap;
               // there may be no data for a plugin
               if (data != null) {
                  dataMap = data.getPluginData();
               } else {
                  dataMap = new HashMap<>();
                  dataMap.put(null, null);
               }
               for (Entry<String, String> dataRow : dataMap.entrySet()) {
                  pstmt.setLong(1, dcId);
                  pstmt.setString(2, pluginID);
                  pstmt.setString(3, pluginExtensionPoint.getKey());
                  pstmt.setString(4, dataRow.getKey());
                  pstmt.setString(5, dataRow.getValue());
                  pstmt.addBatch();
               }
            }
         }
         pstmt.executeBatch();
         pstmt = JDBCTools.close(pstmt);
      } finally {
         JDBCTools.closeQuietly(pstmt);
      }
   }

   private void storeUnsavedSavepoints(DataContainer dataContainer, long dcId, ExtendedConnection con) throws SQLException, IOException {
      // Each savepoint row is executed at once so that its ID exists before the parameter rows
      // that refer to it. The parameter rows for all savepoints go into one batch, executed after
      // the loop.
      List<String> sps = dataContainer.getUnsavedSavepoints();
      PreparedStatement insSp = null;
      PreparedStatement insSpParam = null;

      try {
         insSp = con.prepareStatement("INSERT INTO DM_IdcSavepoint(ID_, idc_ID, savepointName, sessionState) VALUES(?, ?, ?, ?)");
         insSpParam = con.prepareStatement(
            "INSERT INTO DM_IdcSpParameter(sp_ID, paramName, dataType, " + "BooleanValue, IntegerValue, FloatValue, StringValue, BLOBValue, udtType) "
               + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)");

         for (String sp : sps) {
            byte[] sessState = dataContainer.getUnsavedSessionState(sp);

            // The savepoint ID comes from the DM_IdcSpId sequence and links the parameter rows in
            // DM_IdcSpParameter to this savepoint.
            long spId = con.nextID("DM_IdcSpId");
            insSp.setLong(1, spId);
            insSp.setLong(2, dcId);
            // A null savepoint name is stored as NULL together with its session state.
            // loadInstanceDataContainer takes the state stored under the null name as the
            // container's own session state.
            if (sp != null) {
               insSp.setString(3, sp);
            } else {
               insSp.setNull(3, Types.VARCHAR);
            }
            if (sessState != null) {
               insSp.setBytes(4, sessState);
            } else {
               insSp.setNull(4, Types.BINARY);
            }
            insSp.execute();

            // The savepoint with a null name never gets parameter rows.
            if (sp != null) {
               Collection<String> ignored = dataContainer.getUnsavedIgnoredParameters(sp);
               Map<String, AdeptDataType> types = dataContainer.getUnsavedTypes();
               Map<String, Serializable> values = dataContainer.getUnsavedValues(sp);
               for (Entry<String, AdeptDataType> type : types.entrySet()) {
                  // savepoints need only contain changed data
                  if (ignored.contains(type.getKey()) || values.containsKey(type.getKey())) {
                     insSpParam.setLong(1, spId);
                     insSpParam.setString(2, type.getKey());

                     if (type.getValue() != null) {
                        insSpParam.setInt(3, type.getValue().getCode());
                     } else {
                        insSpParam.setNull(3, Types.INTEGER);
                     }

                     if (ignored.contains(type.getKey())) {
                        // Binding starts at parameter 4 here but at 5 in storeParameters, because
                        // DM_IdcSpParameter has no inputParam column before the value columns.
                        this.sessionStateManager.setParametersForValue(null, type.getValue(), insSpParam, 4, true);
                     } else if (values.containsKey(type.getKey())) {
                        this.sessionStateManager.setParametersForValue(values.get(type.getKey()), type.getValue(), insSpParam, 4, true);
                     }
                     insSpParam.addBatch();
                  }
               }
            }
         }
         insSpParam.executeBatch();

         insSpParam = JDBCTools.close(insSpParam);
         insSp = JDBCTools.close(insSp);

      } finally {
         JDBCTools.closeQuietly(insSpParam);
         JDBCTools.closeQuietly(insSp);
      }
   }

   private void storeParameters(PreparedStatement pstmt, long id, boolean input, Map<String, AdeptDataType> types, Map<String, Serializable> values) throws SQLException,
      IOException {
      // One row is written per entry of the types map. A name missing from values is stored with a
      // null value, and a null type is stored as a NULL dataType, which the loader turns back into
      // a null type and value.
      for (Entry<String, AdeptDataType> entry : types.entrySet()) {
         pstmt.setLong(1, id);
         pstmt.setString(2, entry.getKey());
         pstmt.setBoolean(3, input);

         AdeptDataType type = entry.getValue();
         if (type != null) {
            pstmt.setInt(4, type.getCode());
         } else {
            pstmt.setNull(4, Types.INTEGER);
         }

         Serializable value = values.get(entry.getKey());
         this.sessionStateManager.setParametersForValue(value, type, pstmt, 5, true);

         pstmt.addBatch();
      }
   }

   /**
    * Loads the data container belonging to a given instance from the database<br />
    * <br />
    * <b>SQL commands used:</b><br />
    * <code>
    * SELECT ID_, instanceId_hi, instanceId_lo, nodeId, nodeIteration, readOnly, isIdc FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?
    * </code><br />
    * <code>
    * SELECT p.paramName, p.inputParam, p.dataType, p.udtType AS type, p.BooleanValue, p.IntegerValue, p.FloatValue, p.StringValue, p.BLOBValue FROM DM_IdcParameter p JOIN DM_InstanceDataContainer d ON p.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?
    * </code><br />
    * <code>
    * SELECT u.uaKey, u.uaValue, p.pluginID, p.pluginExtensionPointID, p.dataKey, p.dataValue FROM DM_IdcUserAttribute u RIGHT JOIN DM_InstanceDataContainer d ON u.idc_ID = d.ID_ LEFT JOIN DM_IdcPlugin p ON p.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?
    * </code>
    * 
    * @param instanceLogID
    *           the ID of the instance (i.e. the unique instance log ID)
    * @param con
    *           active connection to the database from which the data container should be loaded
    * @return DataContainer belonging to the given instance<br />
    *         null, if no data container for the given instance can be found<br />
    * @throws SQLException
    *            if something goes wrong during SELECT operation
    *            <br />
    *            <br />
    */
   private DataContainer loadInstanceDataContainer(UUID instanceLogID, ExtendedConnection con) throws SQLException {
      DataContainer ret = null;

      PreparedStatement pstmt = null;
      ResultSet rs = null;
      try {

         // first read basic fields of InstanceDataContainer...
         pstmt = con.prepareStatement(
            "SELECT ID_, instanceId_hi, instanceId_lo, nodeId, nodeIteration, readOnly, isIdc FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?");
         // Only the first matching row is used; if none exists, null is returned before the other
         // tables are read.
         pstmt.setFetchSize(2);
         pstmt.setLong(1, instanceLogID.getMostSignificantBits());
         pstmt.setLong(2, instanceLogID.getLeastSignificantBits());

         rs = pstmt.executeQuery();

         if (!rs.next()) {
            return null;
         }

         UUID instId = null;
         // For an InstanceDataContainer these placeholders remain as they are, because no instance
         // ID, node or iteration is stored for it.
         int nodeId = Integer.MIN_VALUE;
         int iteration = Integer.MIN_VALUE;

         boolean isIdc = rs.getBoolean(7);
         if (!isIdc) {
            instId = new UUID(rs.getLong(2), rs.getLong(3));
            nodeId = rs.getInt(4);
            iteration = rs.getInt(5);
         }
         rs = JDBCTools.close(rs);
         pstmt = JDBCTools.close(pstmt);

         // then read attributes...
         Map<String, AdeptDataType> inTypes = new HashMap<>();
         Map<String, Serializable> inValues = new HashMap<>();
         Map<String, AdeptDataType> outTypes = new HashMap<>();
         Map<String, Serializable> outValues = new HashMap<>();

         pstmt = con.prepareStatement(
            "SELECT p.paramName, p.inputParam, p.dataType, p.udtType AS type, p.BooleanValue, p.IntegerValue, p.FloatValue, p.StringValue, p.BLOBValue FROM DM_IdcParameter p JOIN DM_InstanceDataContainer d ON p.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?");
         pstmt.setFetchSize(50);
         pstmt.setLong(1, instanceLogID.getMostSignificantBits());
         pstmt.setLong(2, instanceLogID.getLeastSignificantBits());

         rs = pstmt.executeQuery();

         // Rows are split into input and output maps by the inputParam flag.
         while (rs.next()) {
            String paramName = rs.getString(1);
            boolean input = rs.getBoolean(2);

            int intType = rs.getInt(3);
            AdeptDataType type;
            Serializable value;
            // wasNull refers to the dataType column just read. A NULL type gives a null type and a
            // null value, matching how storeParameters writes a null type.
            if (rs.wasNull()) {
               type = null;
               value = null;
            } else {
               type = AdeptDataType.valueOf(intType);
               value = this.sessionStateManager.getValueFrom(rs, type);
            }

            if (input) {
               inTypes.put(paramName, type);
               inValues.put(paramName, value);
            } else {
               outTypes.put(paramName, type);
               outValues.put(paramName, value);
            }
         }
         rs = JDBCTools.close(rs);
         pstmt = JDBCTools.close(pstmt);

         // read user attributes and plugin data
         Map<String, String> userAttributes = new HashMap<>();
         Map<String, Set<String>> suppPlugins = new HashMap<>();
         Map<String, Map<String, String>> pluginData = new HashMap<>();
         // The RIGHT JOIN keeps the container row even without user attributes, and the LEFT JOIN
         // adds its plugin rows. Two attributes and three plugin rows yield six rows, with repeats
         // absorbed by the maps and sets. No attributes and no plugins yield one row of NULLs,
         // which adds nothing.
         pstmt = con.prepareStatement(
            "SELECT u.uaKey, u.uaValue, p.pluginID, p.pluginExtensionPointID, p.dataKey, p.dataValue FROM DM_IdcUserAttribute u "
               + "RIGHT JOIN DM_InstanceDataContainer d ON u.idc_ID = d.ID_ LEFT JOIN DM_IdcPlugin p ON p.idc_ID = d.ID_ "
               + "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ?");
         pstmt.setFetchSize(50);
         pstmt.setLong(1, instanceLogID.getMostSignificantBits());
         pstmt.setLong(2, instanceLogID.getLeastSignificantBits());

         rs = pstmt.executeQuery();

         while (rs.next()) {
            String uaKey = SQLTools.getString(rs, 1);
            // wasNull reports on the column read immediately before it, so each check must
            // directly follow the read it tests.
            if (!rs.wasNull()) {
               userAttributes.put(uaKey, SQLTools.getString(rs, 2));
            }
            String pluginId = SQLTools.getString(rs, 3);
            if (!rs.wasNull()) {
               String extPointId = SQLTools.getString(rs, 4);
               if (!suppPlugins.containsKey(extPointId)) {
                  suppPlugins.put(extPointId, new HashSet<String>());
               }
               suppPlugins.get(extPointId).add(pluginId);
               String dataKey = SQLTools.getString(rs, 5);
               // A NULL data key marks a plugin stored without data: it is listed as supported but
               // gets no data entry.
               if (!rs.wasNull()) {
                  if (!pluginData.containsKey(pluginId)) {
                     pluginData.put(pluginId, new HashMap<String, String>());
                  }
                  pluginData.get(pluginId).put(dataKey, SQLTools.getString(rs, 6));
               }
            }
         }
         rs = JDBCTools.close(rs);
         pstmt = JDBCTools.close(pstmt);

         Map<String, PluginData> realPluginData = new HashMap<>();
         for (Entry<String, Map<String, String>> pluginEntry : pluginData.entrySet()) {
            // Each plugin's key-value map is turned into a PluginData by the model factory;
            // plugins without data rows get no entry.
            realPluginData.put(pluginEntry.getKey(), this.cmf.createPluginData(pluginEntry.getKey(), pluginEntry.getValue()));
         }

         if (isIdc) {
            ret = new DefaultInstanceDataContainer(inTypes, inValues, outTypes, outValues, suppPlugins, realPluginData, userAttributes);
         } else {
            // ... and savepoints
            Triple<List<String>, Map<String, byte[]>, Map<String, Map<String, Serializable>>> triple = this.loadUnsavedSavepoints(instanceLogID, con);

            Map<String, byte[]> sessionStates = triple.getSecond();
            byte[] sessionState = (sessionStates != null ? sessionStates.get(null) : null);
            ret = new DbDataContainer(instId, nodeId, iteration, inTypes, inValues, outTypes, outValues, sessionState, triple.getFirst(), sessionStates, triple.getThird(),
               suppPlugins, realPluginData, userAttributes);
         }
         return ret;
      } finally {
         JDBCTools.closeQuietly(pstmt, rs);
      }
   }

   private Triple<List<String>, Map<String, byte[]>, Map<String, Map<String, Serializable>>> loadUnsavedSavepoints(UUID instanceLogID, ExtendedConnection con)
      throws SQLException {
      PreparedStatement pstmt = null;
      ResultSet rs = null;

      // Maps savepoint row ID to name, so that the parameter rows, which only carry sp_ID, can be
      // filed under the savepoint's name.
      Map<Long, String> sps = new HashMap<>();
      List<String> savepointNames = new ArrayList<>();
      Map<String, byte[]> savepointSessionStates = new HashMap<>();

      long spId = Integer.MIN_VALUE;
      boolean found = false;
      try {
         pstmt = con.prepareStatement(
            "SELECT s.ID_, s.savepointName, s.sessionState FROM DM_IdcSavepoint s JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? ORDER BY s.ID_");
         pstmt.setLong(1, instanceLogID.getMostSignificantBits());
         pstmt.setLong(2, instanceLogID.getLeastSignificantBits());

         rs = pstmt.executeQuery();

         // Rows come ordered by ID_, and the names list keeps that order while leaving out the
         // null name.
         while (rs.next()) {
            found = true;
            long currSpId = rs.getLong(1);
            String sp = SQLTools.getString(rs, 2, null);
            sps.put(currSpId, sp);

            if (sp != null) {
               savepointNames.add(sp);
            }

            // Session states are keyed by name, including the null name used for the container's
            // own state.
            savepointSessionStates.put(sp, rs.getBytes(3));
         }

         rs = JDBCTools.close(rs);
         pstmt = JDBCTools.close(pstmt);
      } finally {
         JDBCTools.closeQuietly(pstmt, rs);
      }

      // With no savepoint rows the method returns three nulls rather than empty collections, so
      // callers must check for null.
      if (!found) {
         return new Triple<>(null, null, null);
      }

      Map<String, Map<String, Serializable>> savepointParams = new HashMap<>();
      Map<String, Serializable> params = null;
      try {
         pstmt = con.prepareStatement(
            "SELECT p.sp_ID, p.paramName, p.dataType, p.udtType AS type, p.BooleanValue,"
               + "p.IntegerValue, p.FloatValue, p.StringValue, p.BLOBValue FROM DM_IdcSpParameter p JOIN DM_IdcSavepoint s ON p.sp_ID = s.ID_ "
               + "JOIN DM_InstanceDataContainer d ON s.idc_ID = d.ID_ "
               + "WHERE d.instanceLogId_hi = ? AND d.instanceLogId_lo = ? ORDER BY p.sp_ID");

         pstmt.setLong(1, instanceLogID.getMostSignificantBits());
         pstmt.setLong(2, instanceLogID.getLeastSignificantBits());

         rs = pstmt.executeQuery();
         while (rs.next()) {
            long currSpId = rs.getLong(1);

            // Rows are sorted by sp_ID, so a savepoint's parameters arrive together, and a new map
            // starts whenever the ID changes. spId starts at a sentinel that any real ID is
            // expected to differ from.
            if (currSpId != spId) {
               params = new HashMap<>();
               savepointParams.put(sps.get(currSpId), params);
               spId = currSpId;
            }

            String paramName = rs.getString(2);

            int intType = rs.getInt(3);
            AdeptDataType type;
            Serializable value;
            if (rs.wasNull()) {
               type = null;
               value = null;
            } else {
               type = AdeptDataType.valueOf(intType);
               value = this.sessionStateManager.getValueFrom(rs, type);
            }
            // Parameters stored with a NULL dataType are kept with a null value.
            params.put(paramName, value);
         }
         rs = JDBCTools.close(rs);
         pstmt = JDBCTools.close(pstmt);
      } finally {
         JDBCTools.closeQuietly(pstmt, rs);
      }

      return new Triple<>(savepointNames, savepointSessionStates, savepointParams);
   }

   /**
    * Deletes a given instances data container from the database
    * <br />
    * <br />
    * <b>SQL commands used:</b><br />
    * <code>
    * SELECT ID_ FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?
    * </code><br />
    * <code>
    * DELETE FROM DM_InstanceDataContainer WHERE ID_ = ?
    * </code><br />
    * <code>
    * DELETE FROM DM_IdcParameter WHERE idc_ID = ?
    * </code><br />
    * <code>
    * DELETE FROM DM_IdcUserAttribute WHERE idc_ID = ?
    * </code><br />
    * <code>
    * DELETE FROM DM_IdcPlugin WHERE idc_ID = ?
    * </code><br />
    * <code>
    * DELETE FROM DM_IdcSavepoint WHERE idc_ID = ?
    * </code>
    * 
    * @param instanceLogID
    *           the ID of the instance (i.e. the unique instance log ID)
    * @param con
    *           active connection to the database from which the data container is to be deleted
    * @throws SQLException
    *            if something goes wrong while deleting
    *            <br />
    *            <br />
    */
   private void deleteInstanceDataContainer(UUID instanceLogID, ExtendedConnection con) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      // Long.MIN_VALUE marks that no container row exists, in which case nothing is deleted. Only
      // the first matching row's ID is used.
      long id = Long.MIN_VALUE;
      try {
         // first read id of InstanceDataContainer...
         stmt = con.prepareStatement("SELECT ID_ FROM DM_InstanceDataContainer WHERE instanceLogId_hi = ? AND instanceLogId_lo = ?");
         stmt.setLong(1, instanceLogID.getMostSignificantBits());
         stmt.setLong(2, instanceLogID.getLeastSignificantBits());
         rs = stmt.executeQuery();

         if (rs.next()) {
            id = rs.getLong(1);
         }

         rs = JDBCTools.close(rs);
         stmt = JDBCTools.close(stmt);

         if (id != Long.MIN_VALUE) {
            // ...then delete all attributes...
            String[] dels = { "DELETE FROM DM_InstanceDataContainer WHERE ID_ = ?", "DELETE FROM DM_IdcParameter WHERE idc_ID = ?",
                  "DELETE FROM DM_IdcUserAttribute WHERE idc_ID = ?", "DELETE FROM DM_IdcPlugin WHERE idc_ID = ?",
                  "DELETE FROM DM_IdcSavepoint WHERE idc_ID = ?" };

            // Each of the five deletes uses its own statement and runs at once, removing the
            // parent row and then its child rows by the same ID.
            for (String del : dels) {
               stmt = con.prepareStatement(del);
               stmt.setLong(1, id);
               stmt.executeUpdate();
               stmt = JDBCTools.close(stmt);
            }
         }
      } finally {
         JDBCTools.closeQuietly(stmt, rs);
      }

   }

   /**
    * Helper method to insert a data element
    * 
    * @param instanceLogID
    *           the ID of the instance
    * @param elem
    *           the data element object
    * @param insertDataElementStmt
    *           the prepared statement to use
    * @throws SQLException
    *            if something goes wrong
    */
   private void insertDataElement(UUID instanceLogID, DataElement elem, PreparedStatement insertDataElementStmt) throws SQLException {
      int dataElementID = elem.getID();
      AdeptDataType type = elem.getDataType();

      String typeRepresentation;

      // User-defined types store the type's name in the type column; readDataElements relies on
      // this when it reads the name back for USERDEFINED elements.
      if (type == AdeptDataType.USERDEFINED) {
         typeRepresentation = elem.getUDTName();
      } else {
         typeRepresentation = DbDataAccess.getTypeRepresentation(type);
      }

      // The row is only added to the caller's batch; the caller executes it.
      insertDataElementStmt.clearParameters();
      insertDataElementStmt.setLong(1, instanceLogID.getMostSignificantBits());
      insertDataElementStmt.setLong(2, instanceLogID.getLeastSignificantBits());
      insertDataElementStmt.setInt(3, dataElementID);
      insertDataElementStmt.setString(4, typeRepresentation);

      insertDataElementStmt.addBatch();
   }

   /**
    * Helper method to delete data element(s)
    * 
    * @param instanceLogID
    *           the ID of the instance
    * @param dataElementID
    *           the ID of the data element to delete
    * @param deleteDataElementStmt
    *           the prepared statement to use
    * @throws SQLException
    *            if something goes wrong
    */
   private void deleteDataElement(UUID instanceLogID, int dataElementID, PreparedStatement deleteDataElementStmt) throws SQLException {
      // Like insertDataElement, it only batches; the caller decides when the delete batch runs
      // relative to the inserts.
      deleteDataElementStmt.clearParameters();
      deleteDataElementStmt.setLong(1, instanceLogID.getMostSignificantBits());
      deleteDataElementStmt.setLong(2, instanceLogID.getLeastSignificantBits());
      deleteDataElementStmt.setInt(3, dataElementID);

      deleteDataElementStmt.addBatch();
   }

   // Wraps Field.setAccessible so that it can run inside AccessController.doPrivileged, as
   // updateSerialisationId does before and after changing the serialisation IDs.
   static class SetAccessible implements PrivilegedAction<Void> {
      private final Field field;
      private final boolean accessible;

      public SetAccessible(Field field, boolean accessible) {
         this.field = field;
         this.accessible = accessible;
      }

      @Override
      public Void run() {
         field.setAccessible(accessible);
         return null;
      }
   }

   // Looks up the mapping row by log ID, not by instance ID. With a row present, a non-null
   // instanceID replaces the row's instance ID, while null deletes the row. Without a row, a new
   // one is inserted, which requires a non-null instanceID.
   void updateLogIDForInstanceID(Connection con, UUID instanceID, UUID instanceLogID) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         String sql = "SELECT instanceID_hi, instanceID_lo, instanceLogID_hi, instanceLogID_lo FROM instanceIDMapping "
            + "WHERE instanceLogID_hi = ? AND instanceLogID_lo = ?";
         // The result set must be updatable, and updateLong uses the column positions of this
         // select: 1 and 2 are the instance ID, 3 and 4 the log ID.
         stmt = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
         stmt.setFetchSize(2);
         stmt.setLong(1, instanceLogID.getMostSignificantBits());
         stmt.setLong(2, instanceLogID.getLeastSignificantBits());
         rs = stmt.executeQuery();

         if (rs.next()) {
            // delete from cache at first
            long oldInstanceID_hi = rs.getLong("instanceID_hi");
            long oldInstanceID_lo = rs.getLong("instanceID_lo");
            UUID oldInstanceID = new UUID(oldInstanceID_hi, oldInstanceID_lo);
            // The cache entry of the old instance ID is evicted first. If log ID L was mapped to
            // I1 and the call passes I2, the cache drops I1 and then maps I2 to L.
            this.instanceLogIdMapping.remove(oldInstanceID);

            if (instanceID != null) {
               // overwrite
               this.instanceLogIdMapping.put(instanceID, instanceLogID);

               rs.updateLong(1, instanceID.getMostSignificantBits());
               rs.updateLong(2, instanceID.getLeastSignificantBits());
               rs.updateRow();
            } else {
               // remove
               rs.deleteRow();
            }
         } else {
            // No row exists for this log ID yet, so both IDs are written into a new row and the
            // new pair is also cached.
            rs.moveToInsertRow();
            rs.updateLong(1, instanceID.getMostSignificantBits());
            rs.updateLong(2, instanceID.getLeastSignificantBits());
            rs.updateLong(3, instanceLogID.getMostSignificantBits());
            rs.updateLong(4, instanceLogID.getLeastSignificantBits());
            rs.insertRow();

            this.instanceLogIdMapping.put(instanceID, instanceLogID);
         }

         rs = JDBCTools.close(rs);
         stmt = JDBCTools.close(stmt);
      } finally {
         JDBCTools.closeQuietly(stmt, rs);
      }
   }

   // Checks the cache first and queries the mapping table only on a miss, caching whatever it
   // finds. An unknown instance ID raises InternalServiceException, so the method never returns
   // null.
   UUID getLogIDForInstanceID(Connection con, UUID instanceID) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet rs = null;

      UUID instanceLogID = this.instanceLogIdMapping.get(instanceID);

      if (instanceLogID == null) {
         try {
            String sql = "SELECT instanceLogID_hi, instanceLogID_lo FROM instanceIDMapping WHERE instanceID_hi = ? AND instanceID_lo = ?";
            stmt = con.prepareStatement(sql);

            stmt.setLong(1, instanceID.getMostSignificantBits());
            stmt.setLong(2, instanceID.getLeastSignificantBits());
            stmt.setFetchSize(2);

            rs = stmt.executeQuery();
            if (!rs.next()) {
               String msg = "The instance ID '%s' is unknown to this data manager!";
               msg = String.format(msg, instanceID);
               throw new InternalServiceException(msg);
            }

            instanceLogID = new UUID(rs.getLong("instanceLogID_hi"), rs.getLong("instanceLogID_lo"));

            this.instanceLogIdMapping.put(instanceID, instanceLogID);

            rs = JDBCTools.close(rs);
            stmt = JDBCTools.close(stmt);
         } finally {
            JDBCTools.closeQuietly(stmt, rs);
         }
      }

      return instanceLogID;
   }
}
