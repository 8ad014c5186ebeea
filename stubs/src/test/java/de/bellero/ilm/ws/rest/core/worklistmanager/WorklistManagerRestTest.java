package de.bellero.ilm.ws.rest.core.worklistmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import de.bellero.adept2.base.communication.communicationservices.RestCommunicationService;
import de.bellero.adept2.base.registry.TestNode;
import de.bellero.adept2.base.registry.UrlConfigurationManager;
import de.bellero.adept2.base.servletcontainer.ServletService;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.ParsingOrgModelManager;
import de.bellero.adept2.core.worklistmanager.InMemoryWorklistManager;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.util.StreamTools;

import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.BaseConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The worklist manager (the in-memory stand-in) exported over REST on 127.0.0.1 as the server configuration exports
 * it: administration, client worklists, updates pulled and pushed to a callback server and over SSE, absences, mail
 * settings and redistribution. The registry is not started (its start includes the licence step); the services are got
 * through it, which starts and exports them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WorklistManagerRestTest {

	static final ObjectMapper JSON = new ObjectMapper();

	private final HttpClient http = HttpClient.newHttpClient();

	private TestNode node;

	private InMemoryWorklistManager wm;

	private URL base;

	private String token;

	@BeforeAll
	void start(@TempDir Path javadoc) throws Exception {
		BaseConfiguration conf = new BaseConfiguration();
		Properties shipped = new Properties();
		try (Reader in = Files.newBufferedReader(Paths.get("..", "conf", "server.properties"))) {
			shipped.load(in);
		}
		// the model factories and the component types of the shipped configuration
		shipped.stringPropertyNames().stream().filter(k -> k.startsWith("ModelFactoryRegistry.") || k.matches("Components\\.(GlobalRegistry|"
				+ "CommunicationService|ServletService|JavadocService|OrgModelManager|WorklistManager)")).forEach(k -> conf.addProperty(k, shipped.getProperty(k)));
		String[] keysAndValues = { "ClusterName", "cluster", "InstanceName", "web", "GlobalStubProxyAnnotationCacheSize", "10",
				"GlobalStubProxyLazyMethodValidTime", "0", "GlobalRegistry.Implementation",
				"de.bellero.adept2.base.globalregistry.defaultimplementation.DefaultGlobalRegistry", "Instances.CommunicationService", "REST",
				"REST.Implementation", RestCommunicationService.class.getName(), "ServletService.Implementation",
				"de.bellero.adept2.base.servletcontainer.defaultimplementation.JettyServletService", "ServletService.Host", "127.0.0.1",
				"ServletService.ExternalHost", "127.0.0.1", "ServletService.Port", "0", "JavadocService.Implementation",
				"de.bellero.adept2.base.javadoc.defaultimplementation.DefaultJavadocService", "JavadocService.Directory", javadoc.toString(),
				"OrgModelManager.Implementation", ParsingOrgModelManager.class.getName(), "WorklistManager.Implementation",
				InMemoryWorklistManager.class.getName(), "WorklistManager.ExportVia", "REST" };
		for (int i = 0; i < keysAndValues.length; i += 2) {
			conf.addProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		UrlConfigurationManager confMgr = new UrlConfigurationManager(conf, Map.of());
		node = confMgr.createRegistry(TestNode.class, conf, null);
		node.setModelFactoryRegistry(confMgr.createRegistry(ModelFactoryRegistry.class, conf.subset("ModelFactoryRegistry"), node));
		URI[] uris = { URI.create("local:/web/web") };
		node.init(uris, uris);
		SessionToken session = node.getSessionFactory().getSessionToken(uris);
		wm = (InMemoryWorklistManager) node.getService(session, "/WorklistManager/WorklistManager", WorklistManager.class);
		base = new URL(node.getService(session, "/ServletService/ServletService", ServletService.class).getBaseURL(),
				"BelleRoREST/WorklistManager/WorklistManager/");
		token = Base64.getEncoder().encodeToString(StreamTools.toGZippedByteArray(session.getSecurityToken()));
	}

	@AfterAll
	void stop() {
		if (null != node) {
			node.shutdown(false);
		}
	}

	private HttpResponse<String> send(String method, String path, String contentType, Object body) throws Exception {
		HttpRequest.Builder req = HttpRequest.newBuilder(new URL(base, path).toURI()).header("x-AF-Caller-URI", "http://client/")
				.header("x-AF-Security-Token", token).header("Accept", "application/json");
		String text = null == body || body instanceof String ? (String) body : JSON.writeValueAsString(body);
		req.header("Content-Type", null == contentType ? "application/json" : contentType);
		req.method(method, null == text ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text));
		return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
	}

	private JsonNode json(String method, String path, Object body) throws Exception {
		HttpResponse<String> response = send(method, path, null, body);
		assertTrue(response.statusCode() < 300, response.statusCode() + " " + response.body());
		return JSON.readTree(response.body());
	}

	private static ObjectNode agent(long id, String name, long orgPosId, String orgPosName) {
		return JSON.createObjectNode().put("agentId", id).put("agentName", name).put("orgPosId", orgPosId).put("orgPosName", orgPosName);
	}

	private UUID offer(String title, UUID instance, int node, String rule) {
		return wm.offerItem(title, new ADEPT2ActivityReference(EBPType.ACTIVITY, instance, null, null, node, 0, "ec", null, false, null,
				null, null, Map.of()), rule, 4000, null, Map.of());
	}

	private static List<String> titles(JsonNode items) {
		List<String> ret = new ArrayList<>();
		items.forEach(i -> ret.add(i.has("item") ? i.get("updateType").asText() + " " + i.at("/item/title").asText() : i.get("title").asText()));
		return ret;
	}

	private static ObjectNode activity(UUID instance, int node) {
		return JSON.createObjectNode().put("instanceId", instance.toString()).put("nodeId", node).put("nodeIteration", 0);
	}

	@Test
	void worklistsArePagedAndFoundByActivity() throws Exception {
		ObjectNode alice = agent(1, "alice", 10, "clerk");
		String wl = json("PUT", "WorklistAdministration/worklist-id", alice).asText();
		UUID instance = UUID.randomUUID();
		for (int i = 1; i <= 3; i++) {
			offer("a" + i, instance, i, "Agent(name = alice)");
		}
		JsonNode first = json("GET", "WorklistAdministration/IncrementalWorklist/worklist/" + wl + "?count=2", null);
		assertEquals(List.of("a1", "a2"), titles(first.get("items")));
		assertEquals("alice", first.at("/agent/agentName").asText());
		assertFalse(first.get("dropped").asBoolean());
		JsonNode second = json("GET", "WorklistAdministration/IncrementalWorklist/" + first.get("incWlId").asText() + "/next?count=2", null);
		assertEquals(List.of("a3"), titles(second.get("items")));

		// the global worklist is the one of the session's agent (the registry's)
		json("PUT", "WorklistAdministration/worklist-id", agent(0, "registry@web", 0, "Registry"));
		offer("mine", instance, 9, "Agent(id = 0)");
		JsonNode global = json("GET", "WorklistAdministration/IncrementalWorklist/global-worklist", null);
		assertEquals(List.of("mine"), titles(global.get("items")));
		assertTrue(global.get("dropped").asBoolean());

		JsonNode containing = json("POST", "WorklistAdministration/containing-worklists", activity(instance, 2));
		assertEquals(wl, containing.at("/0/worklistId").asText());
		assertEquals(1, containing.size());
		ObjectNode onWorklist = JSON.createObjectNode().set("activity", activity(instance, 2));
		onWorklist.set("agent", alice);
		assertTrue(json("POST", "WorklistAdministration/on-worklist", onWorklist).asBoolean());
		onWorklist.set("agent", agent(2, "bob", 10, "clerk"));
		assertFalse(json("POST", "WorklistAdministration/on-worklist", onWorklist).asBoolean());
	}

	@Test
	void updatesArePulledAndPushedToCallbackAndSseUntilUnsubscribed() throws Exception {
		ObjectNode erin = agent(5, "erin", 50, "desk");
		String wl = json("PUT", "WorklistAdministration/worklist-id", erin).asText();
		UUID gone = offer("old", UUID.randomUUID(), 1, "Agent(name = erin)");
		JsonNode revision = json("POST", "WorklistUpdateManager/IncrementalWorklist/client-worklist/" + wl, JSON.createObjectNode())
				.get("revision");
		offer("new", UUID.randomUUID(), 1, "Agent(name = erin)");
		wm.withdrawItem(gone);
		JsonNode updates = json("POST", "WorklistUpdateManager/IncrementalWorklistUpdate/update/" + wl, revision);
		assertEquals(List.of("ADDED new", "REMOVED old"), titles(updates.get("itemUpdates")));
		assertEquals(revision.get("updateCount").asLong() + 2, updates.get("targetRevision").asLong());

		// a callback server of the client and an SSE connection
		BlockingQueue<String> posted = new LinkedBlockingQueue<>();
		HttpServer client = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		client.createContext("/cb/", exchange -> {
			try (InputStream in = exchange.getRequestBody()) {
				posted.add(exchange.getRequestURI().getPath() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		client.start();
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		HttpRequest sse = HttpRequest.newBuilder(new URL(base, "sse").toURI()).header("Accept", "text/event-stream").build();
		http.sendAsync(sse, HttpResponse.BodyHandlers.ofLines())
				.thenAccept(r -> r.body().filter(l -> !l.isEmpty()).forEach(events::add));
		try {
			assertEquals("event: sse-connection", events.poll(10, TimeUnit.SECONDS));
			String sseConn = events.poll(10, TimeUnit.SECONDS).substring("data:".length()).trim();

			ObjectNode cb = JSON.createObjectNode().put("id", wl).put("clientWorklistId", 7);
			cb.set("agent", erin);
			cb.put("worklistCallback", "http://127.0.0.1:" + client.getAddress().getPort() + "/cb");
			HttpResponse<String> created = send("POST", "WorklistUpdateManager/client-worklist-subscription/callback", null, cb);
			assertEquals(201, created.statusCode(), created.body());
			cb.remove("worklistCallback");
			cb.put("clientWorklistId", 8).put("sseConn", sseConn);
			assertEquals(204, send("POST", "WorklistUpdateManager/client-worklist-subscription/sse", null, cb).statusCode());

			offer("pushed", UUID.randomUUID(), 1, "Agent(name = erin)");
			String callback = posted.poll(10, TimeUnit.SECONDS);
			assertNotNull(callback);
			assertTrue(callback.startsWith("/cb/worklist-update "), callback);
			JsonNode pushed = JSON.readTree(callback.substring(callback.indexOf(' ')));
			assertEquals(List.of("ADDED pushed"), titles(pushed.get("itemUpdates")));
			assertEquals(7, pushed.get("clientWorklistId").asLong());
			assertEquals("event: client-worklist-update", events.poll(10, TimeUnit.SECONDS));
			JsonNode event = JSON.readTree(events.poll(10, TimeUnit.SECONDS).substring("data:".length()));
			assertEquals(List.of("ADDED pushed"), titles(event.get("itemUpdates")));
			assertEquals(8, event.get("clientWorklistId").asLong());

			for (String cwId : new String[] { "7", "8" }) {
				assertEquals(204, send("POST", "WorklistUpdateManager/client-worklist-unsubscription/" + wl + "/" + cwId, null, null).statusCode());
			}
			assertFalse(json("POST", "WorklistUpdateManager/client-worklist-subscription/" + wl + "/7", null).asBoolean());
			offer("unseen", UUID.randomUUID(), 1, "Agent(name = erin)");
			assertNull(posted.poll(1, TimeUnit.SECONDS));
			assertNull(events.poll(100, TimeUnit.MILLISECONDS));
		} finally {
			client.stop(0);
		}
	}

	@Test
	void openApiDescribesTheClientsCallbackOfTheRegistration() throws Exception {
		JsonNode callbacks = json("GET", "openapi.json?apiLevel=4", null)
				.at("/paths/~1WorklistUpdateManager~1client-worklist-subscription~1callback/post/callbacks");
		assertTrue(callbacks.at("/updateWorklist").has("{$request.body#/worklistCallback}/worklist-update"), callbacks.toString());
		assertTrue(callbacks.has("getRevision"), callbacks.toString());
	}

	@Test
	void absenceIsSetReadAndEndedAndPossibleAbsenteesArePaged() throws Exception {
		ObjectNode bob = agent(2, "bob", 10, "clerk");
		json("PUT", "WorklistAdministration/worklist-id", bob);
		ObjectNode absence = JSON.createObjectNode().put("substitutionRule", "Agent(name = alice)");
		absence.set("absentee", bob);
		assertEquals(204, send("POST", "WorklistUpdateManager/absence", null, absence).statusCode());
		JsonNode info = json("POST", "WorklistUpdateManager/presence", bob);
		assertTrue(info.get("absent").asBoolean());
		assertEquals("Agent(name = alice)", info.get("substitutionRule").asText());

		HttpResponse<String> possible = send("POST", "WorklistUpdateManager/PossibleAbsenteeIterator/possible-absentee?count=1", null, null);
		assertEquals(201, possible.statusCode(), possible.body());
		JsonNode page = JSON.readTree(possible.body());
		List<String> names = new ArrayList<>(List.of(page.at("/content/0/agentName").asText()));
		JsonNode rest = json("GET", "WorklistUpdateManager/PossibleAbsenteeIterator/" + page.get("iteratorId").asText() + "/next?count=50", null);
		rest.get("content").forEach(a -> names.add(a.get("agentName").asText()));
		assertTrue(names.contains("bob"), names.toString());

		assertEquals(204, send("PUT", "WorklistUpdateManager/presence", null, bob).statusCode());
		assertFalse(json("POST", "WorklistUpdateManager/presence", bob).get("absent").asBoolean());
	}

	@Test
	void mailSettingsAreKeptAndARejectedItemLeavesTheWorklist() throws Exception {
		ObjectNode frank = agent(6, "frank", 60, "desk");
		ObjectNode mail = JSON.createObjectNode().put("mailNotify", true);
		mail.set("mailReceiver", frank);
		mail.set("conf", JSON.createObjectNode().put("incrementalUpdateThreshold", 3).put("filter", "AVAILABLE"));
		assertEquals(204, send("PUT", "WorklistUpdateManager/mail-notification", null, mail).statusCode());
		JsonNode conf = json("POST", "WorklistUpdateManager/mail-notification", frank);
		assertEquals(3, conf.get("incrementalUpdateThreshold").asInt());
		assertEquals("AVAILABLE", conf.get("filter").asText());

		String wl = json("PUT", "WorklistAdministration/worklist-id", frank).asText();
		UUID item = offer("refused", UUID.randomUUID(), 1, "Agent(name = frank)");
		offer("kept", UUID.randomUUID(), 1, "Agent(name = frank)");
		assertEquals(204, send("POST", "WorklistUpdateManager/" + wl + "/" + item + "/rejection", null, null).statusCode());
		assertEquals(List.of("kept"), titles(json("GET", "WorklistAdministration/IncrementalWorklist/worklist/" + wl, null).get("items")));

		HttpResponse<String> unknown = send("POST", "WorklistUpdateManager/" + UUID.randomUUID() + "/" + item + "/rejection", null, null);
		assertEquals(400, unknown.statusCode());
		assertEquals("worklistId", JSON.readTree(unknown.body()).get("name").asText());
	}

	@Test
	void redistributionFollowsTheRuleAndAnUnknownWorklistIsRefused() throws Exception {
		String carol = json("PUT", "WorklistAdministration/worklist-id", agent(3, "carol", 20, "buyer")).asText();
		String rule = "OrgPosition(name = buyer)";
		offer("order", UUID.randomUUID(), 1, rule);
		String dave = json("PUT", "WorklistAdministration/worklist-id", agent(4, "dave", 20, "buyer")).asText();
		String daves = "WorklistAdministration/IncrementalWorklist/worklist/" + dave;
		assertEquals(List.of(), titles(json("GET", daves, null).get("items")));

		HttpResponse<String> redistributed = send("PUT", "WorklistAdministration/redistribution/sar",
				"application/x-www-form-urlencoded", "staffAssignmentRule=" + java.net.URLEncoder.encode(rule, StandardCharsets.UTF_8));
		assertEquals(204, redistributed.statusCode(), redistributed.body());
		assertEquals(List.of("order"), titles(json("GET", daves, null).get("items")));
		assertEquals(List.of("order"), titles(json("GET", "WorklistAdministration/IncrementalWorklist/worklist/" + carol, null).get("items")));

		HttpResponse<String> unknown = send("GET", "WorklistAdministration/IncrementalWorklist/worklist/" + UUID.randomUUID(), null, null);
		assertEquals(400, unknown.statusCode());
		JsonNode error = JSON.readTree(unknown.body());
		assertEquals("ParameterException", error.get("subClass").asText());
		assertEquals("worklistId", error.get("name").asText());
	}
}
