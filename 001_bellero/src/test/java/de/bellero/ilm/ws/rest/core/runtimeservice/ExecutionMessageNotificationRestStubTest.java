/*
 * Runs a small HTTP server on a free loopback port as the client's callback and points the stub at
 * its /cb base URL. notify expects a success without a body, and dispatch expects a 200 with a
 * JSON answer. A server error with a JSON body, a body on a notification and an unreachable server
 * all end in InternalServiceException.
 */
package de.bellero.ilm.ws.rest.core.runtimeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.util.IlmException;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The stub posts execution messages to a client's callback server on 127.0.0.1.
 */
class ExecutionMessageNotificationRestStubTest {

	/**
	 * The handler adds entries on the server's thread while the test thread reads them, hence the
	 * copy-on-write list.
	 */
	private final List<String> received = new CopyOnWriteArrayList<>();

	private HttpServer client;

	/**
	 * status and answer are set by each test before a call and read by the handler for its reply;
	 * a null answer sends no body.
	 */
	private int status;

	private String answer;

	@BeforeEach
	void startClient() throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through getAddress.
		client = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		client.createContext("/cb/", exchange -> {
			// Each request is logged as method, URI, the x-AF-Accept-Version header and the body,
			// separated by spaces.
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("x-AF-Accept-Version") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = null == answer ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body at all; otherwise the exact byte
			// count is announced.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		client.start();
	}

	@AfterEach
	void stopClient() {
		client.stop(0);
	}

	private ExecutionMessageNotificationRestStub stub(int port) throws Exception {
		// The base URL has no trailing slash; the stub's path /execution-message lands under it
		// and is caught by the /cb/ context.
		return new ExecutionMessageNotificationRestStub(new URL("http://127.0.0.1:" + port + "/cb"), ObjectMapper::new,
				c -> Logger.getLogger(c.getName()));
	}

	private static ExecutionMessage message() {
		ExecutionMessage ret = new ExecutionMessage();
		ret.sessionId = "s1";
		ret.messageId = 7L;
		return ret;
	}

	@Test
	void callbackReceivesNotificationAndAnswersDispatchedMessage() throws Exception {
		ExecutionMessageNotificationRestStub stub = stub(client.getAddress().getPort());
		status = 204;
		stub.notify(message());
		// The message goes out as JSON with only sessionId and messageId set, and the version
		// header carries 3.0.0.
		assertEquals(List.of("POST /cb/execution-message 3.0.0 {\"sessionId\":\"s1\",\"messageId\":7}"), received);

		status = 200;
		answer = "{\"sessionId\":\"s1\",\"messageId\":7,\"value\":\"done\"}";
		assertEquals("done", stub.dispatch(message()).value);
		assertEquals(2, received.size());

		// a notification answered with a body where none is expected is no success
		assertThrows(InternalServiceException.class, () -> stub.notify(message()));
	}

	@Test
	void errorOfTheClientAndUnreachableClientAreInternalServiceExceptions() throws Exception {
		status = 500;
		answer = "{\"subClass\":\"IlmException\",\"message\":\"client failed\"}";
		InternalServiceException ise = assertThrows(InternalServiceException.class,
				() -> stub(client.getAddress().getPort()).notify(message()));
		// The cause carries the message taken from the client's JSON error body.
		assertEquals("client failed", ise.getCause().getMessage());

		int port = client.getAddress().getPort();
		// With the server stopped the port is closed, so the connection is refused; the cause
		// chain is IlmException, then ConnectException.
		client.stop(0);
		ise = assertThrows(InternalServiceException.class, () -> stub(port).dispatch(message()));
		assertTrue(ise.getMessage().contains("POST request to http://127.0.0.1:" + port + "/cb/execution-message"), ise.getMessage());
		assertInstanceOf(IlmException.class, ise.getCause());
		assertInstanceOf(java.net.ConnectException.class, ise.getCause().getCause());
	}
}
