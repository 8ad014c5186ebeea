package de.bellero.adept2.core.globalprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.defaultimplementation.AppServerJDBCDataSource;
import de.bellero.adept2.base.registry.TestRegistry;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.EngineServiceStandIn;
import de.bellero.adept2.core.globalprovider.defaultimplementation.DefaultGlobalProvider;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.util.DataSourceException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The global configuration of the global provider as the registry creates it, on the local PostgreSQL. */
class GlobalProviderTest {

	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	/** A configuration as callers hand it in: named entries. */
	static final class Entries extends HashMap<String, String> implements Configuration {

		private static final long serialVersionUID = 1L;

		Entries(final String name, final String value) {
			put(name, value);
		}

		public Collection<String> getAllEntries() {
			return keySet();
		}
	}

	private final String schema = "t_" + UUID.randomUUID().toString().replace("-", "");

	private TestRegistry registry;

	private SessionToken session;

	@BeforeEach
	void createSchema() throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "postgres", null); Statement stmt = con.createStatement()) {
			stmt.execute("CREATE SCHEMA " + schema);
		}
	}

	@AfterEach
	void dropSchema() throws Exception {
		if (registry != null) {
			registry.shutdown(false);
		}
		try (Connection con = DriverManager.getConnection(URL, "postgres", null); Statement stmt = con.createStatement()) {
			stmt.execute("DROP SCHEMA " + schema + " CASCADE");
		}
	}

	/** Starts a registry with the global provider and the services it requires, as the server configuration declares them. */
	private GlobalConfiguration start() throws Exception {
		if (registry != null) {
			registry.shutdown(false);
		}
		final BaseConfiguration conf = new BaseConfiguration();
		conf.setListDelimiterHandler(new DefaultListDelimiterHandler(','));
		conf.addProperty("Components.JDBCDataSource", JDBCDataSource.class.getName());
		conf.addProperty("JDBCDataSource.Implementation", AppServerJDBCDataSource.class.getName());
		conf.addProperty("JDBCDataSource.DataSource.URL", URL + "?currentSchema=" + schema);
		conf.addProperty("JDBCDataSource.DataSource.User", "postgres");
		conf.addProperty("Components.GlobalProvider", GlobalProvider.class.getName());
		conf.addProperty("GlobalProvider.Implementation", DefaultGlobalProvider.class.getName());
		conf.addProperty("GlobalProvider.IteratorAliveTime", "100");
		for (final String type : new String[] { "GlobalTransactionManager", "ActivityRepository" }) {
			conf.addProperty("Components." + type, ADEPT2Service.class.getName());
			conf.addProperty(type + ".Implementation", EngineServiceStandIn.class.getName());
		}
		conf.addProperty("AutoStartServices", "GlobalProvider");
		registry = TestRegistry.create(conf);
		registry.start();
		session = registry.getSessionFactory().getSessionToken(registry.getURIs());
		return registry.getServiceOfType(session, "GlobalProvider", GlobalProvider.class).getGlobalConfiguration();
	}

	private static List<String> all(final RemoteIterator<List<String>> it) throws DataSourceException {
		final List<String> ret = new ArrayList<>(it.getNext(1));
		ret.addAll(it.getAll());
		return ret;
	}

	@Test
	void storesReadsChangesAndRemovesConfigurationsPerLevel() throws Exception {
		GlobalConfiguration gc = start();
		gc.setConfiguration(session, "ns", new Entries("a", "1"));
		gc.setConfiguration(session, "ns", "ec", "op", new Entries("a", "2"));
		gc.setTestConfiguration(session, "ns", "ec", "op", new Entries("a", "test"));
		gc.setConfiguration(session, "", new Entries("global", "g"));

		assertEquals(new Entries("a", "1"), gc.getConfiguration(session, "ns"));
		// an empty name at the end stands for the level above
		assertEquals(new Entries("a", "1"), gc.getConfiguration(session, "ns", ""));
		assertEquals(new Entries("a", "2"), gc.getConfiguration(session, "ns", "ec", "op"));
		assertEquals(new Entries("a", "test"), gc.getTestConfiguration(session, "ns", "ec", "op", ""));
		assertEquals(new Entries("global", "g"), gc.getConfiguration(session, ""));
		// what is not there reads as nothing
		assertNull(gc.getConfiguration(session, "ns", "ec"));
		assertNull(gc.getTestConfiguration(session, "ns"));
		assertNull(gc.getConfiguration(session, "other", "ec", "op", "act"));
		assertEquals(List.of("", "ns"), new ArrayList<>(gc.getNamespaces(session)));

		// changed, then read by the provider of a restarted registry, which keeps the tables
		gc.setConfiguration(session, "ns", new Entries("a", "3"));
		gc = start();
		assertEquals(new Entries("a", "3"), gc.getConfiguration(session, "ns"));

		// a level whose configuration and test configuration are removed is gone
		gc.setConfiguration(session, "ns", null);
		gc.setConfiguration(session, "ns", "ec", "op", null);
		assertNull(gc.getConfiguration(session, "ns"));
		assertEquals(List.of("", "ns"), all(gc.getNamespacesIterator(session)));
		gc.setTestConfiguration(session, "ns", "ec", "op", null);
		assertNull(gc.getTestConfiguration(session, "ns", "ec", "op"));
		assertEquals(List.of(""), new ArrayList<>(gc.getNamespaces(session)));
	}

	@Test
	void anUnusedIteratorIsDroppedAfterItsAliveTime() throws Exception {
		final GlobalConfiguration gc = start();
		gc.setConfiguration(session, "a", new Entries("k", "v"));
		gc.setConfiguration(session, "b", new Entries("k", "v"));
		final RemoteIterator<List<String>> it = gc.getNamespacesIterator(session);
		assertEquals(List.of("", "a"), it.getNext(2));
		assertThrows(DataSourceException.class, () -> it.getPrevious(1));
		Thread.sleep(400);
		assertThrows(DataSourceException.class, () -> it.getNext(1));
	}
}
