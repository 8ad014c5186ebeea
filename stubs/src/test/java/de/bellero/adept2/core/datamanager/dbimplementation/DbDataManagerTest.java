package de.bellero.adept2.core.datamanager.dbimplementation;

import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.BOOLEAN;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.DATE;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.FLOAT;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.INTEGER;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.STRING;
import static de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType.USERDEFINED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.defaultimplementation.AppServerJDBCDataSource;
import de.bellero.adept2.base.registry.TestRegistry;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.logmanager.LogManager;
import de.bellero.adept2.core.logmanager.LogManagerStandIn;
import de.bellero.adept2.core.processmanager.InMemoryTemplateManager;
import de.bellero.adept2.core.processmanager.StoreTestSupport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.ArchiveDataContainer;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultChangeableTemplate;

import java.io.Serializable;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The data manager as the registry creates it from configuration, on the local PostgreSQL in a schema of its own. */
class DbDataManagerTest
extends StoreTestSupport {

	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	private final String schema = "t_" + UUID.randomUUID().toString().replace("-", "");

	private TestRegistry registry;

	private SessionToken session;

	private UUID id;

	private UUID logID;

	@BeforeEach
	void createSchema() throws Exception {
		sql("CREATE SCHEMA " + this.schema);
	}

	@AfterEach
	void dropSchema() throws Exception {
		if (this.registry != null) {
			this.registry.shutdown(false);
		}
		sql("DROP SCHEMA " + this.schema + " CASCADE");
	}

	private void sql(final String sql) throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "postgres", null); Statement stmt = con.createStatement()) {
			stmt.execute(sql);
		}
	}

	private Connection connect() throws Exception {
		return DriverManager.getConnection(URL + "?currentSchema=" + this.schema, "postgres", null);
	}

	/** Starts a registry with the data manager and the services it requires, as the server configuration declares them. */
	private DataManager start() throws Exception {
		if (this.registry != null) {
			this.registry.shutdown(false);
		}
		final BaseConfiguration conf = new BaseConfiguration();
		conf.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		final String[] keysAndValues = { "Components.JDBCDataSource", JDBCDataSource.class.getName(), "JDBCDataSource.Implementation",
			AppServerJDBCDataSource.class.getName(), "JDBCDataSource.DataSource.URL", URL + "?currentSchema=" + this.schema,
			"JDBCDataSource.DataSource.User", "postgres", "Components.LogManager", LogManager.class.getName(),
			"LogManager.Implementation", LogManagerStandIn.class.getName(), "Components.DataManager", DataManager.class.getName(),
			"DataManager.Implementation", DbDataManager.class.getName(), "DataManager.DeleteData", "false", "AutoStartServices",
			"DataManager" };
		for (int i = 0; i < keysAndValues.length; i += 2) {
			conf.addProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		this.registry = TestRegistry.create(conf);
		this.registry.setModelFactoryRegistry(models());
		this.registry.start();
		this.session = this.registry.getSessionFactory().getSessionToken(this.registry.getURIs());
		return this.registry.getServiceOfType(this.session, "DataManager", DataManager.class);
	}

	/** @return an instance from the instance store of a template with the data elements (IDs from 0 on; the first two public) */
	private ExecutableInstance instance(final AdeptDataType... types) throws Exception {
		final ProcessModelFactory pmf = pmf();
		final DefaultChangeableTemplate template = newTemplate("p", "1");
		for (int i = 0; i < types.length; i++) {
			template.addDataElement(pmf.createDataElement(Integer.MIN_VALUE, "de" + i, types[i], "", types[i] == USERDEFINED ? "udt"
				: null, null, ProcessConstants.UNIVERSAL_IDENTIFIER_ID, i < 2, false, null, null, null));
		}
		final InMemoryTemplateManager templates = new InMemoryTemplateManager(new BaseConfiguration(), registry(null));
		templates.storeNewTemplate(null, template, null);
		final ExecutableInstance ret = instanceManager(templates).createInstanceOf(null, template.getID(), "i", null, 0L);
		this.id = ret.getID();
		this.logID = ret.getLogID();
		return ret;
	}

	private static List<Map<String, ?>> parameters(final DataContainer dc) {
		final ArchiveDataContainer adc = (ArchiveDataContainer) dc;
		return List.of(adc.getInputParameterTypes(), adc.getInputParameterValues(), adc.getOutputParameterTypes(),
			adc.getOutputParameterValues());
	}

	@Test
	void keepsTheDataContainerOfAnInstanceFromItsStartOverARestartToItsEnd() throws Exception {
		DataManager dm = start();
		final ExecutableInstance instance = instance(STRING, INTEGER);
		final Map<String, Serializable> in = new HashMap<>(Map.of("s", "text", "d", new Date(5000), "b", true, "f", 1.5,
			"u", URI.create("urn:x"), "t", new ADEPT2UDTValue("udt", new byte[] { 1, 2 })));
		final Map<String, AdeptDataType> inTypes = Map.of("s", STRING, "d", DATE, "b", BOOLEAN, "f", FLOAT,
			"u", AdeptDataType.URI, "t", USERDEFINED, "n", INTEGER);
		final Map<String, PluginData> pluginData = Map.of("p1", pmf().createPluginData("p1", Map.of("k", "v")));
		final DataContainer started = new DefaultInstanceDataContainer(inTypes, in, Map.of("o", INTEGER), Map.of(),
			Map.of("ext", Set.of("p1", "p2")), pluginData, Map.of("ua", "1"));
		dm.instanceStarted(this.session, instance, started);

		// a second start finds the tables and keeps them
		dm = start();
		final DataContainer read = dm.retrieveInstanceDataContainer(this.session, instance);
		assertEquals(started.getUserAttributes(), read.getUserAttributes());
		assertEquals(started.getSupportedPlugins(), read.getSupportedPlugins());
		assertEquals(Map.of("k", "v"), read.getPluginData("p1").getPluginData());
		assertNull(read.getPluginData("p2"));
		assertEquals(parameters(started), parameters(read));

		// a node's container replaces it: two savepoints not yet saved, the second without session state, an output
		// ignored at the first and one of no type; then the final container replaces that
		final Map<String, AdeptDataType> outTypes = new HashMap<>(Map.of("o", INTEGER, "x", STRING));
		outTypes.put("z", null);
		final Map<String, Serializable> sp1 = new HashMap<>(Map.of("o", 7L));
		sp1.put("x", null);
		sp1.put("z", null);
		final Map<String, Serializable> sp2 = new HashMap<>(Map.of("o", 8L, "x", "y"));
		sp2.put("z", null);
		final Map<String, byte[]> states = new HashMap<>(Map.of("sp1", new byte[] { 9 }));
		states.put("sp2", null);
		final DataContainer changed = new DbDataContainer(UUID.randomUUID(), 3, 1, Map.of("s", STRING), Map.of("s", "in"),
			outTypes, Map.of("o", 8L), null, List.of("sp1", "sp2"), states, Map.of("sp1", sp1, "sp2", sp2), Map.of("ua", "2"));
		dm.instanceChanged(this.session, instance, changed);
		assertEquals(changed, dm.retrieveInstanceDataContainer(this.session, instance));
		changed.ignoreValue(this.session, "o");
		assertEquals(0, changed.storedInteger("o"));

		final DataContainer ended = new DefaultInstanceDataContainer(Map.of(), Map.of(), Map.of("o", INTEGER), Map.of("o", 9L),
			Map.of());
		dm.instanceTerminated(this.session, instance, ended);
		assertEquals(ended, dm.retrieveInstanceDataContainer(this.session, instance));
		try (Connection con = connect(); Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM DM_IdcSpParameter")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	@Test
	void archivesAnInstanceWhoseURIIsNull() throws Exception {
		final DataManager dm = start();
		dm.instanceStarted(this.session, instance(AdeptDataType.URI), null);
		dm.getProcessUnawareAccess().setNullExternal(this.session, this.id, 0);
		dm.archiveInstance(this.session, this.id);
	}

	@Test
	void storesExternalValuesReadsLatestValidatedValuesAndArchivesTheInstance() throws Exception {
		final DataManager dm = start();
		final ExecutableInstance instance = instance(STRING, INTEGER, AdeptDataType.URI);
		dm.instanceStarted(this.session, instance, null);
		final ProcessUnawareAccess access = dm.getProcessUnawareAccess();

		access.storeStringExternal(this.session, this.id, 0, "a");
		assertEquals("a", access.retrieveExternalStringValue(this.session, this.id, 0));
		assertFalse(access.isExternalValueNull(this.session, this.id, 0));
		assertThrows(InvalidDataTypeException.class, () -> access.retrieveExternalIntegerValue(this.session, this.id, 0));
		assertThrows(InvalidDataTypeException.class, () -> access.storeIntegerExternal(this.session, this.id, 0, 1));
		access.setNullExternal(this.session, this.id, 1);
		assertTrue(access.isExternalValueNull(this.session, this.id, 1));
		access.storeURIExternal(this.session, this.id, 2, URI.create("urn:y"));
		assertEquals(URI.create("urn:y"), access.retrieveExternalURIValue(this.session, this.id, 2));

		// values written by a node: validated in savepoints 1 and 2, not yet in savepoint 3
		try (Connection con = connect();
			PreparedStatement sp = con.prepareStatement("INSERT INTO DM_Savepoint(ID_, instanceID_hi, instanceID_lo, nodeID, "
				+ "iteration, createTime, agent, orgPosition, valid) VALUES(?, ?, ?, 1, 0, ?, 1, 1, ?)");
			PreparedStatement dv = con.prepareStatement("INSERT INTO DM_DataValue(savepoint_ID, dataElementID, isNull_, "
				+ "StringValue, IntegerValue) VALUES(?, ?, false, ?, ?)")) {
			for (int i = 1; i <= 3; i++) {
				sp.setLong(1, i);
				sp.setLong(2, this.logID.getMostSignificantBits());
				sp.setLong(3, this.logID.getLeastSignificantBits());
				sp.setTimestamp(4, new Timestamp(1000L * i));
				sp.setInt(5, i < 3 ? 1 : 0);
				sp.executeUpdate();
				dv.setLong(1, i);
				dv.setInt(2, 0);
				dv.setString(3, "v" + i);
				dv.setObject(4, null, java.sql.Types.BIGINT);
				dv.executeUpdate();
			}
			dv.setLong(1, 1);
			dv.setInt(2, 1);
			dv.setString(3, null);
			dv.setLong(4, 42);
			dv.executeUpdate();
		}
		assertEquals("v2", access.retrieveLatestStringValue(this.session, this.id, 0));
		assertEquals(42, access.retrieveLatestIntegerValue(this.session, this.id, 1));
		assertTrue(access.isLatestValueNull(this.session, this.id, 2));

		// the public data elements, and chosen ones as input container
		final ParameterDataContext context = access.getPublicDataContext(this.session, instance);
		assertEquals(Map.of("de0", STRING, "de1", INTEGER), context.getParameters());
		assertEquals("v2", context.retrieveStringParameterValue("de0"));
		assertEquals(42, context.retrieveIntegerParameterValue("de1"));
		final InputDataContainer input = access.getInputDataContainer(this.session, instance, Set.of(0, 2));
		assertEquals("v2", input.retrieveString(this.session, "de0"));
		assertTrue(input.isNull(this.session, "de2"));

		dm.archiveInstance(this.session, this.id);
		assertThrows(InternalServiceException.class, () -> access.isExternalValueNull(this.session, this.id, 0));
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			try (ResultSet rs = stmt.executeQuery("SELECT type, latestStringValue, externalStringValue FROM dataElementsArchive "
				+ "WHERE dataElementID = 0")) {
				assertTrue(rs.next());
				assertEquals(List.of("STRING", "v2", "a"), List.of(rs.getString(1), rs.getString(2), rs.getString(3)));
			}
			final Map<String, Integer> counts = Map.of("dataValuesArchive", 4, "externalDataValuesArchive", 3, "dataElements", 0,
				"DM_Savepoint", 0, "DM_DataValue", 0, "externalDataValues", 0);
			for (final Map.Entry<String, Integer> count : counts.entrySet()) {
				try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + count.getKey())) {
					rs.next();
					assertEquals(count.getValue(), rs.getInt(1), count.getKey());
				}
			}
		}
	}
}
