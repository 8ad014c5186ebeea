/*
 * Stand-in: an example of the host that runs web forms, on the example host of the SurveyJS components
 * (ExampleHost); the engine's runtime manager and HTML front end are not in this repository.
 */
package de.bellero.adept2.extensions.webforms.environments.example;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.webforms.environments.WebFormComponent;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.ui.htmlgui.example.ExampleHost;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Runs a web form in the example host: an order with the inputs {@code customer} and {@code due} and the outputs
 * {@code customer} (required), {@code colour}, {@code due} and {@code express}; the form is {@code order-form.xml}
 * beside this class or a file of the same parameters. With {@code --print} it writes the printable page of the form
 * instead.
 */
public final class WebFormExample {

	/** The form of the example. */
	public static final String FORM = "order-form.xml";

	private WebFormExample() {
	}

	/**
	 * A web form that shows its printable page ({@link de.bellero.adept2.extensions.webforms.environments.WebFormManager#initPrintableForm(String)})
	 * instead of the form.
	 */
	public static class PrintableWebForm
	extends WebFormComponent {

		/**
		 * @param activityInstance the activity instance
		 */
		public PrintableWebForm(final ActivityInstance activityInstance) {
			super(activityInstance);
		}

		@Override
		protected String initialiseAndGetInitialContent() {
			getInputParameterManager().createValues();
			try {
				return getFormManager().initPrintableForm(this.actData.requireConfString("xmlForm"));
			} catch (final Exception e) {
				throw new ApplicationFailedException("The printable form could not be built.", "", 1, e);
			}
		}
	}

	/**
	 * @param componentType the component, {@link WebFormComponent} or {@link PrintableWebForm}
	 * @param form the XML of the form
	 * @param configuration further configuration of the activity
	 * @param inputs the input values
	 * @return the host of the example's activity
	 */
	public static ExampleHost host(final Class<? extends AbstractWebComponent> componentType, final String form,
		final Map<String, String> configuration, final Map<String, java.io.Serializable> inputs) {
		final Map<String, String> conf = new HashMap<>(configuration);
		conf.put("xmlForm", form);
		conf.putIfAbsent("DataDir", System.getProperty("arflow.datadir", "data"));
		final Set<ProcessModelParameter> in = new LinkedHashSet<>();
		in.add(ExampleHost.parameter("customer", AdeptDataType.STRING, null, true, null));
		in.add(ExampleHost.parameter("due", AdeptDataType.DATE, null, true, null));
		final Set<ProcessModelParameter> out = new LinkedHashSet<>();
		out.add(ExampleHost.parameter("customer", AdeptDataType.STRING, null, false, null));
		out.add(ExampleHost.parameter("colour", AdeptDataType.STRING, null, true, null));
		out.add(ExampleHost.parameter("due", AdeptDataType.DATE, null, true, null));
		out.add(ExampleHost.parameter("express", AdeptDataType.BOOLEAN, null, true, null));
		return new ExampleHost(componentType, ExampleHost.activity(WebFormComponent.EC_NAME, "WebForm", "Order", conf, in, out),
			inputs, new RichAgent(QualifiedAgent.create(1, "example", 1, "Example"), "Example User", null, Locale.US, null));
	}

	/**
	 * @return the XML of the example's form
	 * @throws IOException if it cannot be read
	 */
	public static String form() throws IOException {
		try (InputStream in = WebFormExample.class.getResourceAsStream(FORM)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Serves the web form on 127.0.0.1 and prints the output parameters when the activity closes; a suspended
	 * activity is resumed in a new session at once (reload the page).
	 *
	 * @param args {@code [--print] [form.xml] [port]}: the form defaults to the example's, the port to 8090; with
	 *          {@code --print} the printable page is written to the standard output
	 * @throws Exception if the example fails
	 */
	public static void main(final String[] args) throws Exception {
		int i = 0;
		final boolean print = args.length > i && "--print".equals(args[i]);
		if (print) {
			i++;
		}
		final String form = args.length > i && !args[i].matches("\\d+") ? Files.readString(Paths.get(args[i++])) : form();
		final int port = args.length > i ? Integer.parseInt(args[i]) : 8090;
		final ExampleHost host = host(print ? PrintableWebForm.class : WebFormComponent.class, form, Map.of(),
			Map.of("customer", "Example Ltd.", "due", new Date()));
		if (print) {
			System.out.println(host.start().getInitialContent());
			host.request(AbstractWebComponent::reset);
			host.await();
			return;
		}
		try {
			host.serveUntilClosed(port);
			final DataContext data = host.getDataContext();
			for (final String name : new String[] { "customer", "colour", "due", "express" }) {
				System.out.println(name + " = " + (data.ignoredValue(name) ? "(no value)" : value(data, name)));
			}
		} finally {
			host.stop();
		}
	}

	private static Object value(final DataContext data, final String name) throws Exception {
		switch (name) {
			case "due":
				return data.storedDateParameterValue(name);
			case "express":
				return data.storedBooleanParameterValue(name);
			default:
				return data.storedStringParameterValue(name);
		}
	}
}
