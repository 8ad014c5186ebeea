package de.bellero.ilm.ws.rest.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import de.bellero.adept2.base.registry.TestNode;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.InMemoryRuntimeManager;
import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.adept2.core.runtimeservice.InMemoryRuntimeService;
import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultEBPInstanceReference;
import de.bellero.adept2.util.StreamTools;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runtime manager and the runtime service (the in-memory stand-ins) exported over REST on 127.0.0.1 as the server
 * configuration exports them: logon and logoff of agents with the activities the logoff ends. The registry is not
 * started (its start includes the licence step); getting the services through it starts and exports them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RuntimeRestTest {

	static final ObjectMapper JSON = new ObjectMapper();

	private final HttpClient http = HttpClient.newHttpClient();

	private TestNode node;

	private URL base;

	private SessionToken session;

	private InMemoryRuntimeManager runtimeManager;

	private InMemoryRuntimeService runtimeService;

	@BeforeAll
	void start(@TempDir Path javadoc) throws Exception {
		node = TestNode.web(javadoc, "Components.RuntimeManager", RuntimeManager.class.getName(), "RuntimeManager.Implementation",
				InMemoryRuntimeManager.class.getName(), "RuntimeManager.ExportVia", "REST", "Components.RuntimeService",
				RuntimeService.class.getName(), "RuntimeService.Implementation", InMemoryRuntimeService.class.getName(),
				"RuntimeService.ExportVia", "REST");
		session = node.session();
		runtimeManager = (InMemoryRuntimeManager) node.getService(session, "/RuntimeManager/RuntimeManager", RuntimeManager.class);
		runtimeService = (InMemoryRuntimeService) node.getService(session, "/RuntimeService/RuntimeService", RuntimeService.class);
		base = new URL(node.getService(session, "/ServletService/ServletService", ServletService.class).getBaseURL(), "BelleRoREST/");
	}

	@AfterAll
	void stop() {
		if (null != node) {
			node.shutdown(false);
		}
	}

	private HttpResponse<String> send(String method, String path, Object body) throws Exception {
		return send(method, path, body, Base64.getEncoder().encodeToString(StreamTools.toGZippedByteArray(session.getSecurityToken())));
	}

	private HttpResponse<String> send(String method, String path, Object body, String token) throws Exception {
		HttpRequest.Builder req = HttpRequest.newBuilder(new URL(base, path).toURI()).header("x-AF-Caller-URI", "http://client/")
				.header("x-AF-Security-Token", token).header("Accept", "application/json").header("Content-Type", "application/json");
		req.method(method, null == body ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(body instanceof String ? (String) body : JSON.writeValueAsString(body)));
		return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static Map<String, Object> agent(long id, String name) {
		return Map.of("agentId", id, "agentName", name, "orgPosId", 10, "orgPosName", "clerk");
	}

	private Map<String, Object> details(long id, String name, String readableName, String token) throws Exception {
		return Map.of("agent", Map.of("agent", agent(id, name), "userReadableName", readableName, "langTag", "en"), "token",
				null != token ? token : Base64.getEncoder().encodeToString(StreamTools.toGZippedByteArray(session.getSecurityToken())));
	}

	private static EBPInstanceReference activity(int nodeId) {
		return new DefaultEBPInstanceReference(null, new UUID(0, 1), null, null, nodeId, 0, null, null);
	}

	@Test
	void agentsLogOnAndTheLogoffOfOnePagesItsActivitiesWithTheirNodeStates() throws Exception {
		String rm = "RuntimeManager/RuntimeManager/";
		assertEquals(204, send("POST", rm + "logon", details(1, "ann", "Ann", null)).statusCode());
		assertEquals(204, send("POST", rm + "logon", details(2, "bob", "Bob", null)).statusCode());
		assertEquals(204, send("PUT", rm + "logon", details(1, "ann", "Ann Smith", null)).statusCode());
		QualifiedAgent ann = QualifiedAgent.create(1, "ann", 10, "clerk");
		assertEquals("Ann Smith", runtimeManager.getClientSessionFactory(ann).getAuthenticatedAgent().getUserReadableName());

		runtimeManager.activityStarted(ann, activity(1), NodeState.NS_ACTIVATED);
		runtimeManager.activityStarted(ann, activity(2), NodeState.NS_ENQUIRED);
		HttpResponse<String> logoff = send("PUT", rm + "LogoffIterator/logoff?count=1", agent(1, "ann"));
		assertEquals(201, logoff.statusCode(), logoff.body());
		JsonNode first = JSON.readTree(logoff.body());
		assertEquals("1 NS_ACTIVATED", first.at("/content/0/activity/nodeId").asText() + " " + first.at("/content/0/state").asText());
		String iterator = rm + "LogoffIterator/" + first.get("iteratorId").asText();
		JsonNode next = JSON.readTree(send("GET", iterator + "/next?count=1", null).body());
		assertEquals("2 NS_ENQUIRED", next.at("/content/0/activity/nodeId").asText() + " " + next.at("/content/0/state").asText());
		assertNull(runtimeManager.getClientSessionFactory(ann));
		assertNotNull(runtimeManager.getClientSessionFactory(QualifiedAgent.create(2, "bob", 10, "clerk")));

		HttpResponse<String> again = send("PUT", rm + "LogoffIterator/logoff", agent(1, "ann"));
		assertEquals(200, again.statusCode(), again.body());
		assertEquals(0, JSON.readTree(again.body()).path("content").size());
	}

	@Test
	void logonRefusesSecurityTokensThatCannotBeRead() throws Exception {
		HttpResponse<String> notBase64 = send("POST", "RuntimeManager/RuntimeManager/logon", details(3, "cid", "Cid", "not base64!"));
		assertEquals(400, notBase64.statusCode(), notBase64.body());
		assertEquals("token body", JSON.readTree(notBase64.body()).get("name").asText() + " "
				+ JSON.readTree(notBase64.body()).get("location").asText());
		String noToken = Base64.getEncoder().encodeToString("no token".getBytes(StandardCharsets.UTF_8));
		assertEquals(500, send("POST", "RuntimeManager/RuntimeManager/logon", details(3, "cid", "Cid", noToken)).statusCode());

		// a serialised object of another class is refused before it is made
		String other = Base64.getEncoder().encodeToString(StreamTools.toGZippedByteArray(new Date(0)));
		HttpResponse<String> otherClass = send("PUT", "RuntimeService/RuntimeService/LogoffIterator/logoff", null, other);
		assertEquals(400, otherClass.statusCode(), otherClass.body());
		assertEquals("x-AF-Security-Token", JSON.readTree(otherClass.body()).get("name").asText());
	}

	@Test
	void runtimeServiceLogsTheAgentOfTheSessionOffAndTellsItsClients() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
		HttpServer client = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		client.createContext("/cb/", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		client.start();
		try {
			URL callback = new URL("http://127.0.0.1:" + client.getAddress().getPort() + "/cb");
			runtimeService.activityStarted(node.getSessionFactory().checkAndGetAgent(session), activity(3), NodeState.NS_ACTIVATED,
					"s-3", callback);
			runtimeService.activityStarted(QualifiedAgent.create(2, "bob", 10, "clerk"), activity(4), NodeState.NS_ACTIVATED, "s-4",
					callback);

			HttpResponse<String> logoff = send("PUT", "RuntimeService/RuntimeService/LogoffIterator/logoff", null);
			assertEquals(200, logoff.statusCode(), logoff.body());
			JsonNode page = JSON.readTree(logoff.body());
			assertEquals(1, page.get("content").size());
			assertEquals(3, page.at("/content/0/activity/nodeId").asInt());
			assertEquals(1, received.size());
			assertTrue(received.get(0).contains("\"sessionId\":\"s-3\""), received.get(0));

			assertEquals(0, JSON.readTree(send("PUT", "RuntimeService/RuntimeService/LogoffIterator/logoff", null).body())
					.path("content").size());
		} finally {
			client.stop(0);
		}
	}
}
