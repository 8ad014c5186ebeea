package de.bellero.ilm.ws.rest.base.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.service.LogService;
import de.bellero.ilm.util.IlmException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The base of the REST client stubs through which the server calls a client back: JSON over HTTP to paths below the
 * client's base URL. A stub makes a request ({@link #post}, {@link #get}), gives it its body, tells it which families of
 * answers carry which exception and sends it by asking for its response ({@link Request#getResponse}). Every request
 * names the version of the interface the stub expects in the header {@value #HEADER_ACCEPT_VERSION}.
 */
public abstract class AbstractRestStub {

	/** The header naming the version of the interface the caller expects. */
	public static final String HEADER_ACCEPT_VERSION = "x-AF-Accept-Version";

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private final URL baseUrl;

	private final String apiVersion;

	private final Supplier<ObjectMapper> objectMapper;

	private final Logger logger;

	/**
	 * @param baseUrl
	 *            the URL below which the paths of the requests lie
	 * @param apiVersion
	 *            the version of the interface the stub expects
	 * @param objectMapper
	 *            the object mapper for the bodies
	 * @param logService
	 *            gives the logger of the stub
	 */
	protected AbstractRestStub(URL baseUrl, String apiVersion, Supplier<ObjectMapper> objectMapper, LogService logService) {
		this.baseUrl = baseUrl;
		this.apiVersion = apiVersion;
		this.objectMapper = objectMapper;
		this.logger = logService.getClassSpecificJulLogger(getClass());
	}

	/**
	 * @param path
	 *            the path below the base URL
	 * @return a new POST request to the path
	 */
	protected Request post(String path) {
		return new Request("POST", path);
	}

	/**
	 * @param path
	 *            the path below the base URL
	 * @return a new GET request to the path
	 */
	protected Request get(String path) {
		return new Request("GET", path);
	}

	/**
	 * @return the JSON form of the value, written as the given type
	 * @throws IOException
	 *             if the value cannot be written
	 */
	protected <T> String getJsonFor(Class<T> type, T value) throws IOException {
		return objectMapper.get().writerFor(type).writeValueAsString(value);
	}

	/**
	 * A request of the stub to a path below its base URL.
	 */
	protected class Request {

		private final String method;

		private final String url;

		private String body;

		private final Map<Response.Status.Family, ExceptionalResponse> exceptionalResponses = new EnumMap<>(
				Response.Status.Family.class);

		private Request(String method, String path) {
			String base = baseUrl.toString();
			this.method = method;
			this.url = base.endsWith("/") ? base + path : base + "/" + path;
		}

		/**
		 * @param body
		 *            the JSON body to send
		 */
		public void setBody(String body) {
			this.body = body;
		}

		/**
		 * Declares the exception that an answer of the family stands for.
		 *
		 * @param family
		 *            the family of the status of the answer
		 * @param entityIsException
		 *            whether the body of the answer is the JSON form of the exception; otherwise the exception is
		 *            made with a message naming the request and the status
		 * @param exceptionClass
		 *            the class of the exception
		 */
		public void addExceptionalResponse(Response.Status.Family family, boolean entityIsException,
				Class<? extends Exception> exceptionClass) {
			exceptionalResponses.put(family, new ExceptionalResponse(entityIsException, exceptionClass));
		}

		/**
		 * Sends the request and reads the answer.
		 *
		 * @param expected
		 *            the status of a successful answer
		 * @param entityClass
		 *            the class of the body of a successful answer, <code>null</code> if it has none
		 * @return the body of the answer, <code>null</code> if the entity class is <code>null</code>
		 * @throws IlmException
		 *             the exception that the answer stands for (an unchecked one is thrown as it is); or, naming the
		 *             request, if the request cannot be sent, the answer has another status or its body cannot be read
		 */
		public <T> T getResponse(Response.Status expected, Class<T> entityClass) throws IlmException {
			HttpResponse<String> response;
			try {
				HttpRequest.Builder req = HttpRequest.newBuilder(new URI(url)).header(HEADER_ACCEPT_VERSION, apiVersion)
						.header("Accept", MediaType.APPLICATION_JSON);
				if (null != body) {
					req.header("Content-Type", MediaType.APPLICATION_JSON);
				}
				req.method(method, null == body ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
				response = HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
			} catch (IOException | URISyntaxException | IllegalArgumentException e) {
				throw new IlmException(String.format("Sending the %s failed: %s", this, e), e);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				throw new IlmException(String.format("Sending the %s was interrupted.", this), ie);
			}
			int status = response.statusCode();
			logger.log(Level.FINE, "{0} answered with status {1}.", new Object[] { this, status });

			if (status == expected.getStatusCode()) {
				try {
					return null == entityClass ? null : objectMapper.get().readValue(response.body(), entityClass);
				} catch (IOException ioe) {
					throw new IlmException(String.format("The answer of the %s cannot be read as %s.", this, entityClass.getName()), ioe);
				}
			}
			ExceptionalResponse exceptional = exceptionalResponses.get(Response.Status.Family.familyOf(status));
			if (null == exceptional) {
				throw new IlmException(String.format("The %s was answered with status %d instead of %d: %s", this, status,
						expected.getStatusCode(), response.body()));
			}
			Exception e = createException(exceptional, status, response.body());
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw e instanceof IlmException ? (IlmException) e : new IlmException(e.getMessage(), e);
		}

		// the exception that the answer stands for
		private Exception createException(ExceptionalResponse exceptional, int status, String entity) {
			String msg = String.format("The %s was answered with status %d.", this, status);
			try {
				return exceptional.entityIsException ? objectMapper.get().readValue(entity, exceptional.exceptionClass)
						: exceptional.exceptionClass.getConstructor(String.class).newInstance(msg);
			} catch (IOException | ReflectiveOperationException e) {
				return new IlmException(String.format("%s It cannot be read as %s: %s", msg, exceptional.exceptionClass.getName(), entity), e);
			}
		}

		/**
		 * @return the method and the URL of the request
		 */
		@Override
		public String toString() {
			return method + " request to " + url;
		}
	}

	// the exception that answers of a family stand for
	private static class ExceptionalResponse {

		private final boolean entityIsException;

		private final Class<? extends Exception> exceptionClass;

		ExceptionalResponse(boolean entityIsException, Class<? extends Exception> exceptionClass) {
			this.entityIsException = entityIsException;
			this.exceptionClass = exceptionClass;
		}
	}
}
