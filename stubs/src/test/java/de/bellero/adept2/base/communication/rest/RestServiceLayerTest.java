package de.bellero.adept2.base.communication.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.dbaccess.JDBCDataSource;
import de.bellero.adept2.base.dbaccess.defaultimplementation.AppServerJDBCDataSource;
import de.bellero.adept2.base.registry.TestNode;
import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.EngineServiceStandIn;
import de.bellero.adept2.core.globalprovider.GlobalProvider;
import de.bellero.adept2.core.globalprovider.defaultimplementation.DefaultGlobalProvider;
import de.bellero.adept2.util.StreamTools;

import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REST layer of exported services, over HTTP on 127.0.0.1: the configuration of the global provider (exported as
 * the server configuration would), its OpenAPI document, the session header data, and remote iterators paged through
 * the iterator sub-resource. The registry is not started (its start includes the licence step); the services are got
 * through it, which starts and exports them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RestServiceLayerTest {

	static final String DB = "jdbc:postgresql://127.0.0.1:5432/test";

	static final ObjectMapper JSON = new ObjectMapper();

	private final String schema = "t_" + UUID.randomUUID().toString().replace("-", "");

	private final HttpClient http = HttpClient.newHttpClient();

	private TestNode node;

	private URL base;

	private String token;

	@BeforeAll
	void start(@TempDir Path javadoc) throws Exception {
		try (Connection con = DriverManager.getConnection(DB, "postgres", null); Statement stmt = con.createStatement()) {
			stmt.execute("CREATE SCHEMA " + schema);
		}
		node = TestNode.web(javadoc, "REST.IteratorAliveTimeExtension", "5000", "Components.JDBCDataSource",
				JDBCDataSource.class.getName(), "JDBCDataSource.Implementation", AppServerJDBCDataSource.class.getName(),
				"JDBCDataSource.DataSource.URL", DB + "?currentSchema=" + schema, "JDBCDataSource.DataSource.User", "postgres",
				"Components.GlobalProvider", GlobalProvider.class.getName(), "GlobalProvider.Implementation",
				DefaultGlobalProvider.class.getName(), "GlobalProvider.ExportVia", "REST", "Components.GlobalTransactionManager",
				ADEPT2Service.class.getName(), "GlobalTransactionManager.Implementation", EngineServiceStandIn.class.getName(),
				"Components.ActivityRepository", ADEPT2Service.class.getName(), "ActivityRepository.Implementation",
				EngineServiceStandIn.class.getName(), "Components.Pages", Pages.class.getName(), "Pages.Implementation",
				Pages.Impl.class.getName(), "Pages.ExportVia", "REST");
		de.bellero.adept2.base.sessionmanagement.SessionToken session = node.session();
		node.getService(session, "/GlobalProvider/GlobalProvider", GlobalProvider.class);
		node.getService(session, "/Pages/Pages", Pages.class);
		base = new URL(node.getService(session, "/ServletService/ServletService", ServletService.class).getBaseURL(), "BelleRoREST/");
		token = header(session.getSecurityToken());
	}

	@AfterAll
	void stop() throws Exception {
		if (null != node) {
			node.shutdown(false);
		}
		try (Connection con = DriverManager.getConnection(DB, "postgres", null); Statement stmt = con.createStatement()) {
			stmt.execute("DROP SCHEMA " + schema + " CASCADE");
		}
	}

	private static String header(SignedSecurityToken token) throws Exception {
		return Base64.getEncoder().encodeToString(StreamTools.toGZippedByteArray(token));
	}

	private HttpResponse<String> send(String method, String path, String token, String contentType, String body) throws Exception {
		HttpRequest.Builder req = HttpRequest.newBuilder(new URL(base, path).toURI()).header("x-AF-Caller-URI", "http://client/")
				.header("Accept", "application/json");
		if (null != token) {
			req.header("x-AF-Security-Token", token);
		}
		if (null != contentType) {
			req.header("Content-Type", contentType);
		}
		req.method(method, null == body ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static JsonNode json(HttpResponse<String> response) throws Exception {
		return JSON.readTree(response.body());
	}

	@Test
	void configurationIsReadAndChangedAndARefusedValueAnswersTheIlmError() throws Exception {
		String gp = "GlobalProvider/GlobalProvider/";
		assertEquals("80000", json(send("GET", gp + "complete-configuration", token, null, null)).get("IteratorAliveTime").asText());
		assertEquals("[\"IteratorAliveTime\"]", send("GET", gp + "configuration", token, null, null).body());

		String form = "application/x-www-form-urlencoded";
		assertEquals(204, send("PUT", gp + "configuration", token, form, "key=IteratorAliveTime&value=500").statusCode());
		assertEquals("500", json(send("GET", gp + "complete-configuration", token, null, null)).get("IteratorAliveTime").asText());

		for (String refused : new String[] { "key=IteratorAliveTime&value=soon", "key=Implementation&value=x" }) {
			HttpResponse<String> response = send("PUT", gp + "configuration", token, form, refused);
			assertEquals(400, response.statusCode());
			JsonNode error = json(response);
			assertEquals("ConfigurationException", error.get("subClass").asText());
			assertTrue(error.hasNonNull("serverLogId") && error.hasNonNull("message"), response.body());
		}
		assertEquals("500", json(send("GET", gp + "complete-configuration", token, null, null)).get("IteratorAliveTime").asText());
	}

	@Test
	void openApiDocumentHidesOperationsAboveTheRequestedLevel() throws Exception {
		JsonNode basic = json(send("GET", "GlobalProvider/GlobalProvider/openapi.json", null, null, null));
		assertEquals(List.of("/header-data"), List.copyOf(JSON.convertValue(basic.get("paths"), Map.class).keySet()));

		JsonNode advanced = json(send("GET", "GlobalProvider/GlobalProvider/openapi.json?apiLevel=2", null, null, null));
		JsonNode put = advanced.at("/paths/~1configuration/put");
		assertEquals("ConfigurableBelleRoService", put.at("/tags/0").asText());
		assertTrue(put.at("/responses/400/content/application~1json/schema").has("oneOf"), put.toString());
		assertTrue(put.has("description") && put.get("description").asText().contains("x-AF-Security-Token"), put.toString());
		assertTrue(advanced.at("/paths/~1complete-configuration/get").isObject());
		assertTrue(advanced.at("/components/schemas").has("ConfigurationException"));
		assertEquals("3.0.0", advanced.at("/info/version").asText());

		// a parameter's default naming a setting of the communication service shows the setting's value
		JsonNode next = json(send("GET", "Pages/Pages/openapi.json", null, null, null)).at("/paths/~1Ids~1{iteratorId}~1next/get");
		assertEquals("templIdGetNext", next.get("operationId").asText());
		JsonNode count = null;
		for (JsonNode parameter : next.get("parameters")) {
			count = "count".equals(parameter.get("name").asText()) ? parameter : count;
		}
		assertEquals(50, count.at("/schema/default").asInt(-1), next.toString());
	}

	@Test
	void operationsWithSessionRefuseRequestsWithoutAValidSecurityToken() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		SignedSecurityToken foreign = SignedSecurityToken.sign(QualifiedAgent.create(1, "mallory", 1, "x"), List.of(),
				generator.generateKeyPair().getPrivate());
		for (String invalid : new String[] { null, "not base64!", header(foreign) }) {
			HttpResponse<String> response = send("GET", "GlobalProvider/GlobalProvider/configuration", invalid, null, null);
			assertEquals(400, response.statusCode(), response.body());
			JsonNode error = json(response);
			assertEquals("x-AF-Security-Token", error.get("name").asText(), response.body());
			assertEquals("header", error.get("location").asText());
		}
	}

	@Test
	void iteratorIsPagedKeptAliveAndDroppedOrExpires() throws Exception {
		HttpResponse<String> init = send("POST", "Pages/Pages/Ids/ids?n=5&count=2", null, null, null);
		assertEquals(201, init.statusCode(), init.body());
		JsonNode first = json(init);
		assertEquals(ids(0, 1), first.get("content"));
		assertEquals(5000, first.get("remAliveTime").asLong());
		String it = "Pages/Pages/Ids/" + first.get("iteratorId").asText();
		assertEquals(ids(2, 3), json(send("GET", it + "/next?count=2", null, null, null)).get("content"));
		assertEquals(ids(0, 1), json(send("GET", it + "/previous?count=2", null, null, null)).get("content"));
		assertEquals(ids(2, 3, 4), json(send("GET", it + "/next?count=" + Integer.MAX_VALUE, null, null, null)).get("content"));
		JsonNode last = json(send("GET", it + "/next?count=2&start=4", null, null, null));
		assertEquals(ids(4), last.get("content"));
		assertFalse(last.get("dropped").asBoolean());

		assertEquals("300", send("POST", it + "/remaining-alive-time", null, "application/json", "300").body());
		Thread.sleep(1000);
		assertEquals(404, send("POST", it + "/remaining-alive-time", null, "application/json", "300").statusCode());
		assertEquals(400, send("GET", it + "/next", null, null, null).statusCode());

		String other = "Pages/Pages/Ids/" + json(send("POST", "Pages/Pages/Ids/ids?n=5&count=2", null, null, null)).get("iteratorId").asText();
		assertEquals(204, send("DELETE", other, null, null, null).statusCode());
		assertEquals(404, send("DELETE", other, null, null, null).statusCode());

		HttpResponse<String> all = send("POST", "Pages/Pages/Ids/ids?n=1&count=2", null, null, null);
		assertEquals(200, all.statusCode());
		assertTrue(json(all).get("dropped").asBoolean());
	}

	private static JsonNode ids(int... values) {
		return JSON.valueToTree(java.util.Arrays.stream(values).mapToObj(v -> new UUID(0, v).toString()).toArray());
	}
}
