package de.bellero.adept2.ui.htmlgui;

import de.bellero.adept2.model.runtimeenvironment.GUIContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The user interface of an activity shown in a browser: the hand-off between the HTTP front end,
 * which serves the activity under its URL, and the thread of the web component that executes it.
 * <p>
 * The front end hands each request of the browser in as an {@link HTTPReply} through
 * {@link #handleRequest(HTTPReply, long)} and waits for its {@link Response}. The component takes
 * the requests one after another ({@link #waitForHTTPReply(long)}) and answers each
 * ({@link #setResponse(HTTPReply, Response)}). The first request without a {@code UserSignal} is
 * answered with the initial content the component set when it was initialised. When the component
 * ends, its final response ({@link #setFinalResponse(Response)}) answers every request still
 * waiting, including the one that ended it, and every later one.
 * </p>
 */
public class HTMLContext
implements GUIContext {

	private final URL url;

	private final BlockingQueue<HTTPReply> requests = new LinkedBlockingQueue<>();

	/** The requests handed in and not yet answered; guarded by this. */
	private final Set<HTTPReply> waiting = new HashSet<>();

	private String initialContent;

	private boolean initialContentServed;

	private Response finalResponse;

	/**
	 * @param url the URL under which the front end serves the activity
	 */
	public HTMLContext(final URL url) {
		this.url = url;
	}

	/** @return the URL under which the front end serves the activity */
	public URL getURL() {
		return this.url;
	}

	/**
	 * @param content the page first shown, as HTML
	 */
	public synchronized void setInitialContent(final String content) {
		this.initialContent = content;
	}

	/** @return the page first shown, or {@code null} if the component has not set it yet */
	public synchronized String getInitialContent() {
		return this.initialContent;
	}

	// The component's side

	/**
	 * @param timeoutMs how long to wait, in milliseconds
	 * @return the next request of the browser, or {@code null} if none came in time
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public HTTPReply waitForHTTPReply(final long timeoutMs) throws InterruptedException {
		return this.requests.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * @param request a request taken from {@link #waitForHTTPReply(long)}
	 * @param response its answer
	 */
	public synchronized void setResponse(final HTTPReply request, final Response response) {
		this.waiting.remove(request);
		request.answer.complete(response);
	}

	/**
	 * Ends the activity's interaction: the response answers every request still waiting and every
	 * later one.
	 *
	 * @param response the last response of the component
	 */
	public synchronized void setFinalResponse(final Response response) {
		response.buffer();
		this.finalResponse = response;
		this.requests.clear();
		for (final HTTPReply request : this.waiting) {
			request.answer.complete(response);
		}
		this.waiting.clear();
	}

	/** @return whether the component has set its final response */
	public synchronized boolean isFinished() {
		return this.finalResponse != null;
	}

	// The front end's side

	/**
	 * Hands a request of the browser to the component and waits for the answer.
	 *
	 * @param request the request
	 * @param timeoutMs how long to wait for the answer, in milliseconds
	 * @return the answer, or {@code null} if none came in time
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public Response handleRequest(final HTTPReply request, final long timeoutMs) throws InterruptedException {
		synchronized (this) {
			if (this.finalResponse != null) {
				return this.finalResponse;
			}
			if (!this.initialContentServed && this.initialContent != null && !request.getParameters().containsKey("UserSignal")) {
				this.initialContentServed = true;
				return new Response(200, "text/html", this.initialContent);
			}
			this.waiting.add(request);
			this.requests.add(request);
		}
		try {
			return request.answer.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (final TimeoutException e) {
			synchronized (this) {
				this.waiting.remove(request);
				this.requests.remove(request);
			}
			return null;
		} catch (final ExecutionException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	/**
	 * A request of the browser: its parameters (from the query and from a form), its body (when it is
	 * neither a form nor multipart data) and the files it uploads.
	 */
	public static class HTTPReply {

		private final Map<String, String> parameters;

		private final Attachment body;

		private final Map<String, Attachment> attachments;

		private final CompletableFuture<Response> answer = new CompletableFuture<>();

		/**
		 * @param parameters the parameters, by name
		 * @param body the body, may be {@code null}
		 * @param attachments the uploaded files, by the name of their form field; may be {@code null}
		 */
		public HTTPReply(final Map<String, String> parameters, final Attachment body, final Map<String, Attachment> attachments) {
			this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
			this.body = body;
			this.attachments = attachments == null ? Collections.emptyMap()
				: Collections.unmodifiableMap(new LinkedHashMap<>(attachments));
		}

		/** @return the parameters, by name */
		public Map<String, String> getParameters() {
			return this.parameters;
		}

		/** @return the body, or {@code null} */
		public Attachment getBody() {
			return this.body;
		}

		/** @return the uploaded files, by the name of their form field (not {@code null}) */
		public Map<String, Attachment> getAttachments() {
			return this.attachments;
		}
	}

	/**
	 * The answer to a request: status, content type, content and further headers.
	 */
	public static class Response {

		private final int status;

		private final String mimeType;

		private final byte[] text;

		private final InputStream stream;

		private byte[] buffered;

		private final Map<String, String> headers = new LinkedHashMap<>();

		/**
		 * @param status the HTTP status
		 * @param mimeType the content type
		 * @param content the content, sent in UTF-8
		 */
		public Response(final int status, final String mimeType, final String content) {
			this.status = status;
			this.mimeType = mimeType;
			this.text = content.getBytes(StandardCharsets.UTF_8);
			this.stream = null;
		}

		/**
		 * @param status the HTTP status
		 * @param mimeType the content type
		 * @param content the content, read once when the response is sent
		 */
		public Response(final int status, final String mimeType, final InputStream content) {
			this.status = status;
			this.mimeType = mimeType;
			this.text = null;
			this.stream = content;
		}

		/**
		 * @param name the name of a header
		 * @param value its value
		 */
		public void addHeader(final String name, final String value) {
			this.headers.put(name, value);
		}

		/** @return the HTTP status */
		public int getStatus() {
			return this.status;
		}

		/** @return the content type */
		public String getMimeType() {
			return this.mimeType;
		}

		/** @return whether the content was given as text (and is sent in UTF-8) */
		public boolean isText() {
			return this.text != null;
		}

		/** @return the content */
		public InputStream getContent() {
			if (this.buffered != null) {
				return new ByteArrayInputStream(this.buffered);
			}
			return this.text != null ? new ByteArrayInputStream(this.text) : this.stream;
		}

		private void buffer() {
			if (this.stream != null && this.buffered == null) {
				try (InputStream in = this.stream) {
					this.buffered = in.readAllBytes();
				} catch (final IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}

		/** @return the further headers */
		public Map<String, String> getHeaders() {
			return this.headers;
		}
	}

	/**
	 * A file or body sent by the browser.
	 */
	public static class Attachment {

		private final String fileName;

		private final String contentType;

		private final byte[] data;

		/**
		 * @param fileName the file name, may be {@code null}
		 * @param contentType the content type, may be {@code null}
		 * @param data the content
		 */
		public Attachment(final String fileName, final String contentType, final byte[] data) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data.clone();
		}

		/** @return the file name, or {@code null} */
		public String getFileName() {
			return this.fileName;
		}

		/** @return the content type, or {@code null} */
		public String getContentType() {
			return this.contentType;
		}

		/** @return the content */
		public InputStream getData() {
			return new ByteArrayInputStream(this.data);
		}

		/** @return the size of the content in bytes */
		public long getSize() {
			return this.data.length;
		}
	}
}
