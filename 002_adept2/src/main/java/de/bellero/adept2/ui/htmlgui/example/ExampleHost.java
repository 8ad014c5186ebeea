/*
 * Stand-in: an example of the host that runs web components. The engine's runtime manager (which starts an activity's
 * executable component, hands it its session and resumes it later) and its HTML front end are not in this
 * repository; this class does their part for one activity and no more.
 */
package de.bellero.adept2.ui.htmlgui.example;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.RecordingRuntimeEnvironment;
import de.bellero.adept2.core.runtimemanager.RecordingRuntimeEnvironment.Outcome;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants;
import de.bellero.adept2.extensions.surveyjs.component.GeneratedSurveyJsComponent;
import de.bellero.adept2.extensions.surveyjs.component.SurveyJsComponent;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.defaultimplementation.DefaultRuntimeEnvironmentFactory;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Runs a web component for one activity instance, as the engine's runtime manager and HTML front end would: it keeps
 * the activity's data context and runtime environment, starts each session of the activity (a new component on a
 * thread of its own, resumed from the last savepoint after a suspension) with a new {@link HTMLContext}, and serves
 * that context on Jetty on loopback under {@link #PATH}, where a browser fills the form.
 * <p>
 * {@link #main(String[])} shows a SurveyJS form for an activity with a name, a number, a date and a file, and prints
 * the output parameters when the activity closes.
 * </p>
 */
public class ExampleHost {

	/** The path under which the activity is served. */
	public static final String PATH = "/activity";

	/** How long the front end waits for the component's answer, in milliseconds. */
	private static final long ANSWER_TIMEOUT = 120_000;

	private static final RuntimeEnvironmentFactory RUNTIME_FACTORY = new DefaultRuntimeEnvironmentFactory();

	private final Class<? extends AbstractWebComponent> componentType;

	private final ActivityInstance activity;

	private final DataContext dataContext;

	private final RecordingRuntimeEnvironment runtime = new RecordingRuntimeEnvironment();

	private final ClientSessionFactory client;

	private final EBPInstanceReference reference;

	private URL url;

	private Server server;

	private volatile HTMLContext htmlContext;

	private volatile AbstractWebComponent component;

	private volatile Thread thread;

	private volatile RuntimeException failure;

	/**
	 * @param componentType the class of the component, with a constructor {@code (ActivityInstance)}
	 * @param activity the activity instance
	 * @param inputValues the values of the input parameters, by name
	 * @param agent the agent who executes the activity
	 */
	public ExampleHost(final Class<? extends AbstractWebComponent> componentType, final ActivityInstance activity,
		final Map<String, Serializable> inputValues, final RichAgent agent) {
		this.componentType = componentType;
		this.activity = activity;
		this.dataContext = RUNTIME_FACTORY.createSerialisableDataContext(false, types(activity, AccessType.READ), inputValues,
			types(activity, AccessType.WRITE), null);
		this.client = new ClientSessionFactory() {

			@Override
			public RichAgent getAuthenticatedAgent() {
				return agent;
			}

			@Override
			public SessionToken getSessionToken(final URI[] callingComponent) {
				return null;
			}

			@Override
			public void setClientURIs(final URI[] clientURIs) {
				// the example host has no client URIs
			}
		};
		this.reference = new DefaultProcessModelFactory().createEBPInstanceReference(EBPType.ACTIVITY, UUID.randomUUID(),
			UUID.randomUUID(), UUID.randomUUID(), 1, 0, new URI[0]);
		try {
			this.url = new URL("http", "127.0.0.1", PATH);
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, AdeptDataType> types(final ActivityInstance activity, final AccessType type) {
		final Map<String, AdeptDataType> ret = new HashMap<>();
		for (final ProcessModelParameter param : activity.getParameters(type)) {
			ret.put(param.getName(), param.getDataType());
		}
		return ret;
	}

	/**
	 * Serves the sessions of the activity on Jetty on 127.0.0.1.
	 *
	 * @param port the port, 0 for a free one
	 * @return the URL of the activity's page
	 * @throws Exception if Jetty does not start
	 */
	public URL serve(final int port) throws Exception {
		this.server = new Server(new InetSocketAddress("127.0.0.1", port));
		final ServletContextHandler context = new ServletContextHandler();
		final ServletHolder holder = new ServletHolder(new FrontEnd());
		holder.getRegistration().setMultipartConfig(
			new MultipartConfigElement(Files.createTempDirectory("uploads").toString()));
		context.addServlet(holder, PATH);
		this.server.setHandler(context);
		this.server.start();
		this.url = new URL("http", "127.0.0.1", ((ServerConnector) this.server.getConnectors()[0]).getLocalPort(), PATH);
		return this.url;
	}

	/**
	 * Stops Jetty.
	 *
	 * @throws Exception if Jetty does not stop
	 */
	public void stop() throws Exception {
		if (this.server != null) {
			this.server.stop();
		}
	}

	/**
	 * Starts a session of the activity: a new component, resumed from the savepoint of the last session if that
	 * was suspended, initialised with a new HTML context and run on a thread of its own.
	 *
	 * @return the HTML context of the session
	 * @throws ReflectiveOperationException if the component cannot be created
	 */
	public HTMLContext start() throws ReflectiveOperationException {
		return start(ExecutionMode.PRODUCTION);
	}

	/**
	 * Starts a session of the activity as {@link #start()} does, in the given execution mode (such as
	 * {@link ExecutionMode#VIEW_ONLY}, which shows the activity without executing it).
	 *
	 * @param mode the execution mode of the session
	 * @return the HTML context of the session
	 * @throws ReflectiveOperationException if the component cannot be created
	 */
	public HTMLContext start(final ExecutionMode mode) throws ReflectiveOperationException {
		final String savepoint = this.runtime.getOutcome() == Outcome.SUSPENDED ? this.runtime.getLastSavepoint() : null;
		this.runtime.newSession();
		this.failure = null;
		final AbstractWebComponent c = this.componentType.getConstructor(ActivityInstance.class).newInstance(this.activity);
		final HTMLContext context = new HTMLContext(this.url);
		this.thread = new Thread(() -> {
			try {
				c.run();
			} catch (final RuntimeException e) {
				this.failure = e;
			}
		}, "activity " + this.activity.getName());
		final SessionContext session = RUNTIME_FACTORY.getInitialSessionContext(this.client, null, this.reference,
			this.dataContext, new DefaultExecutionFactory().getExecutionContext(
				this.client.getAuthenticatedAgent().getQualifiedAgent(), this.activity, null, mode,
				savepoint != null, null, null, null, null, null),
			context, this.runtime, this.thread);
		if (savepoint != null) {
			c.initResume(savepoint, session);
		} else {
			c.init(session);
		}
		this.component = c;
		this.htmlContext = context;
		this.thread.start();
		return context;
	}

	/**
	 * Waits for the end of the session.
	 *
	 * @return how it ended
	 * @throws InterruptedException if the waiting thread is interrupted
	 * @throws RuntimeException the failure of the component, such as an abort
	 */
	public Outcome await() throws InterruptedException {
		this.thread.join();
		if (this.failure != null) {
			throw this.failure;
		}
		return this.runtime.getOutcome();
	}

	/**
	 * Hands a request of the runtime to the running component and waits until the component took it: it reaches
	 * the component through {@link RecordingRuntimeEnvironment#dispatch()} when its thread is interrupted.
	 *
	 * @param request the call, e.g. {@code AbstractWebComponent::suspend}
	 * @return whether the component accepted the request; {@code false} also if it did not take it in time
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public boolean request(final Predicate<AbstractWebComponent> request) throws InterruptedException {
		final AbstractWebComponent c = this.component;
		final CompletableFuture<Boolean> accepted = new CompletableFuture<>();
		this.runtime.request(() -> {
			final boolean ret = request.test(c);
			accepted.complete(ret);
			return ret;
		});
		this.thread.interrupt();
		try {
			return accepted.get(ANSWER_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (final ExecutionException | TimeoutException e) {
			return false;
		}
	}

	/** @return the HTML context of the current session */
	public HTMLContext getHTMLContext() {
		return this.htmlContext;
	}

	/** @return the data context of the activity */
	public DataContext getDataContext() {
		return this.dataContext;
	}

	/** @return the runtime environment of the activity */
	public RecordingRuntimeEnvironment getRuntimeEnvironment() {
		return this.runtime;
	}

	/**
	 * The HTML front end: turns each request under {@link ExampleHost#PATH} into an {@link HTTPReply} for the current
	 * session's HTML context and writes back its answer.
	 */
	private class FrontEnd
	extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
			final Map<String, String> parameters = new LinkedHashMap<>();
			final Map<String, Attachment> attachments = new LinkedHashMap<>();
			Attachment body = null;
			final String type = req.getContentType();
			try {
				if (type != null && type.startsWith("multipart/form-data")) {
					for (final Part part : req.getParts()) {
						if (part.getSubmittedFileName() != null) {
							try (InputStream in = part.getInputStream()) {
								// by the name of the field (web forms look the file of a control up by it); a repeated
								// field gets its number too
								attachments.put(attachments.containsKey(part.getName()) ? part.getName() + attachments.size()
									: part.getName(),
									new Attachment(part.getSubmittedFileName(), part.getContentType(), in.readAllBytes()));
							}
						}
					}
				} else if (type != null && !type.startsWith("application/x-www-form-urlencoded")) {
					try (InputStream in = req.getInputStream()) {
						body = new Attachment(null, type, in.readAllBytes());
					}
				}
				req.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
				final HTMLContext context = ExampleHost.this.htmlContext;
				final Response answer = context == null ? null
					: context.handleRequest(new HTTPReply(parameters, body, attachments), ANSWER_TIMEOUT);
				if (answer == null) {
					resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "No answer of the activity");
					return;
				}
				resp.setStatus(answer.getStatus());
				resp.setContentType(answer.isText() ? answer.getMimeType() + ";charset=UTF-8" : answer.getMimeType());
				answer.getHeaders().forEach(resp::setHeader);
				try (InputStream in = answer.getContent(); OutputStream out = resp.getOutputStream()) {
					if (in != null) {
						in.transferTo(out);
					}
				}
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Interrupted");
			} catch (final javax.servlet.ServletException e) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			}
		}
	}

	// The example

	/**
	 * @param name the name
	 * @param type the data type
	 * @param udtName the name of the user-defined type, or {@code null}
	 * @param optional whether the parameter may stay without value
	 * @param configuration the parameter's configuration, may be {@code null}
	 * @return a parameter of an activity
	 */
	public static ProcessModelParameter parameter(final String name, final AdeptDataType type, final String udtName,
		final boolean optional, final Map<String, String> configuration) {
		return new DefaultProcessModelFactory().createProcessModelParameter(name, "", type, udtName, UUID.randomUUID(), optional,
			false, false, null, new DefaultActivityConfiguration(null, configuration, null, null, null), null, null);
	}

	/**
	 * @param ecName the name of the executable component
	 * @param operationName the name of its operation
	 * @param name the name of the activity (its node)
	 * @param configuration the activity's configuration
	 * @param inputs the input parameters
	 * @param outputs the output parameters
	 * @return an activity instance
	 */
	public static ActivityInstance activity(final String ecName, final String operationName, final String name,
		final Map<String, String> configuration, final Collection<ProcessModelParameter> inputs,
		final Collection<ProcessModelParameter> outputs) {
		return new DefaultExecutionFactory().createActivityInstance(UUID.randomUUID(), "Example", "1", "Example process",
			"Example instance", ecName, operationName, null, name, name, "", null, null, null, null, null, null, false, null,
			null, new DefaultActivityConfiguration(null, configuration, null, null, null), new LinkedHashSet<>(inputs),
			new LinkedHashSet<>(outputs), null, null, null, null, null);
	}

	/** The survey of the example: a name, a number, a date and a file. */
	private static final String SURVEY = "{\"pages\":[{\"elements\":["
		+ "{\"type\":\"html\",\"name\":\"intro\",\"html\":\"<p>Please tell us about yourself.</p>\"},"
		+ "{\"type\":\"text\",\"name\":\"name\",\"title\":\"Name\"},"
		+ "{\"type\":\"text\",\"name\":\"age\",\"title\":\"Age\",\"inputType\":\"number\"},"
		+ "{\"type\":\"text\",\"name\":\"birthday\",\"title\":\"Birthday\",\"inputType\":\"date\"},"
		+ "{\"type\":\"file\",\"name\":\"photo\",\"title\":\"Photo\",\"storeDataAsText\":false}]}]}";

	/**
	 * Serves the activity on 127.0.0.1 and runs its sessions until it closes: a suspended activity is resumed in a new
	 * session at once. Prints the URL of the form once a session has started, and how each session ended.
	 *
	 * @param port the port
	 * @throws Exception if Jetty does not start, the component cannot be created or the waiting is interrupted
	 */
	public void serveUntilClosed(final int port) throws Exception {
		final URL url = serve(port);
		Outcome outcome;
		do {
			start();
			System.out.println("Fill the form at " + url);
			outcome = await();
			System.out.println("The session ended: " + outcome);
		} while (outcome != Outcome.CLOSED);
	}

	/**
	 * Serves a SurveyJS form on 127.0.0.1 and prints the output parameters when the activity closes. A suspended
	 * activity is resumed in a new session at once (reload the page).
	 *
	 * @param args {@code [--generated] [port]}: with {@code --generated} the form is generated from the
	 *          parameters; the port defaults to 8090
	 * @throws Exception if the example fails
	 */
	public static void main(final String[] args) throws Exception {
		final boolean generated = args.length > 0 && "--generated".equals(args[0]);
		final int port = args.length > (generated ? 1 : 0) ? Integer.parseInt(args[generated ? 1 : 0]) : 8090;
		final Map<String, String> conf = new HashMap<>();
		conf.put("DataDir", System.getProperty("arflow.datadir", "data"));
		if (!generated) {
			conf.put(SurveyJsCompConstants.CONF_SURVEY_DEFINITION, SURVEY);
			conf.put(SurveyJsCompConstants.CONF_SHOW_ABORT_BUTTON, "true");
		}
		final Set<ProcessModelParameter> inputs = Set.of(parameter("greeting", AdeptDataType.STRING, null, false, null));
		final Set<ProcessModelParameter> outputs = new LinkedHashSet<>();
		outputs.add(parameter("name", AdeptDataType.STRING, null, false, Map.of("Position", "1")));
		outputs.add(parameter("age", AdeptDataType.INTEGER, null, true, Map.of("Position", "2")));
		outputs.add(parameter("birthday", AdeptDataType.DATE, null, true, Map.of("Position", "3")));
		outputs.add(parameter("photo", AdeptDataType.USERDEFINED, "File", true, Map.of("Position", "4")));
		final ActivityInstance activity = activity(SurveyJsCompConstants.EC_NAME,
			generated ? SurveyJsCompConstants.OP_GENERATED : SurveyJsCompConstants.OP_NAME, "Tell us about yourself", conf,
			inputs, outputs);
		final RichAgent agent = new RichAgent(QualifiedAgent.create(1, "example", 1, "Example"), "Example User", null,
			Locale.US, null);
		final ExampleHost host = new ExampleHost(generated ? GeneratedSurveyJsComponent.class : SurveyJsComponent.class,
			activity, Map.of("greeting", "Hello"), agent);
		try {
			host.serveUntilClosed(port);
			for (final ProcessModelParameter param : outputs) {
				System.out.println(param.getName() + " = " + value(host.getDataContext(), param));
			}
		} finally {
			host.stop();
		}
	}

	private static Object value(final DataContext data, final ProcessModelParameter param) throws Exception {
		final String name = param.getName();
		if (data.ignoredValue(name)) {
			return "(no value)";
		}
		switch (param.getDataType()) {
			case INTEGER:
				return data.storedIntegerParameterValue(name);
			case DATE:
				return data.storedDateParameterValue(name);
			case USERDEFINED:
				final UDTValue value = data.storedUDTParameterValue(name);
				final FileUDT file = new FileUDT(value);
				return file.getFileName() + " (" + file.getMimeType() + ", " + file.getData().length + " bytes)";
			default:
				return data.storedStringParameterValue(name);
		}
	}
}
