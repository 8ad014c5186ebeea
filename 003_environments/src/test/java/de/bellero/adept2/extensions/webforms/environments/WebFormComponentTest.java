/*
 * Drives the web form component through the example host the way the front end does. Each test
 * builds a host around a form definition, starts it, and then posts parameter maps through the
 * host's HTML context, reading each reply page as UTF-8 text. Every request goes to the field
 * host, so a test must set and start a host before its first request. Assertions check both the
 * markup of the pages and what the data context holds once await reports the outcome of the run.
 * Starting the same host again after a close or a suspension shows how values carry over between
 * runs, and view-only mode shows them read only.
 */
package de.bellero.adept2.extensions.webforms.environments;

import static de.bellero.adept2.ui.htmlgui.example.ExampleHost.activity;
import static de.bellero.adept2.ui.htmlgui.example.ExampleHost.parameter;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.core.runtimemanager.RecordingRuntimeEnvironment.Outcome;
import de.bellero.adept2.extensions.webforms.environments.example.WebFormExample;
import de.bellero.adept2.extensions.webforms.environments.example.WebFormExample.PrintableWebForm;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.ui.htmlgui.example.ExampleHost;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Web forms run by the example host, driven through their request loop as the front end does. */
class WebFormComponentTest {

	/**
	 * Midnight of the first of March in the default time zone, so the first page renders it as
	 * 2025-03-01 in whatever zone the test runs; a sent date is compared with UTC midnight
	 * instead, as the first test expects.
	 */
	private static final Date MARCH_1 = Date.from(LocalDate.of(2025, 3, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());

	/**
	 * A fresh directory for each test, passed to every form as its DataDir, so each test starts
	 * with an empty data directory.
	 */
	@TempDir
	Path dataDir;

	/**
	 * Set by each test, directly or through startOrder, and used by request; calling start on it
	 * again begins a new run of the same activity on the data context the last run left.
	 */
	private ExampleHost host;

	/** The example's order form: text box customer, combo box colour, date due, check box express. */
	private void startOrder() throws Exception {
		// Only customer and due are given as inputs, so colour starts at the form's own default,
		// green on the first page, and express starts unchecked.
		this.host = WebFormExample.host(WebFormComponent.class, WebFormExample.form(), Map.of("DataDir", this.dataDir.toString()),
			Map.of("customer", "Ann", "due", MARCH_1));
		this.host.start();
	}

	/**
	 * Takes names and values in alternating order, so the count must be even; with no arguments it
	 * just fetches the current page.
	 */
	private String request(final String... parameters) throws Exception {
		final Map<String, String> all = new HashMap<>();
		for (int i = 0; i < parameters.length; i += 2) {
			all.put(parameters[i], parameters[i + 1]);
		}
		final InputStream content = this.host.getHTMLContext().handleRequest(new HTTPReply(all, null, null), 10_000).getContent();
		return new String(content.readAllBytes(), UTF_8);
	}

	/**
	 * Loads a form definition stored as a resource next to this class, such as lines-form.xml or
	 * query-form.xml.
	 */
	private static String form(final String name) throws Exception {
		try (InputStream in = WebFormComponentTest.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	@Test
	void aFormShowsTheInputValuesRefusesAnInvalidDateAndWritesTheOutputsOnSend() throws Exception {
		startOrder();
		// The first page shows the customer prefilled, colour on its default, the due date as an
		// ISO date and express unchecked.
		final String page = request();
		assertTrue(page.contains("name='customer'"), page);
		assertTrue(page.contains("value='Ann'"));
		assertTrue(page.contains("selected value='green'"));
		assertTrue(page.contains("value='2025-03-01'"));
		assertTrue(page.contains("type='checkbox' id='express'"));
		assertFalse(page.contains(" checked"));

		// A date the form cannot parse fails validation: the reply puts the localized DATE message
		// into __formFeedback, and each of the four outputs stays ignored in the data context.
		final String refused = request("UserSignal", "Send", "customer", "Bob", "colour", "red", "due", "first of April",
			"express", "true");
		final String message = ResourceBundle.getBundle(WebFormComponent.class.getPackageName() + ".FormBundle", Locale.US)
			.getString("Validation.DATE");
		assertTrue(refused.contains("var __formFeedback = ") && refused.contains(message), refused);
		final DataContext data = this.host.getDataContext();
		for (final String name : List.of("customer", "colour", "due", "express")) {
			assertTrue(data.ignoredValue(name), name);
		}

		// Sent again with an ISO date, the form closes and each output is stored with its own
		// type: a string, a date at UTC midnight and a boolean.
		request("UserSignal", "Send", "customer", "Bob", "colour", "red", "due", "2025-04-02", "express", "true");
		assertEquals(Outcome.CLOSED, this.host.await());
		assertEquals("Bob", data.storedStringParameterValue("customer"));
		assertEquals("red", data.storedStringParameterValue("colour"));
		assertEquals(Date.from(LocalDate.of(2025, 4, 2).atStartOfDay(ZoneOffset.UTC).toInstant()),
			data.storedDateParameterValue("due"));
		assertTrue(data.storedBooleanParameterValue("express"));
	}

	@Test
	void entriesOfASuspendedFormComeBackOnResumeAndAViewOnlySessionShowsThemReadOnly() throws Exception {
		startOrder();
		// Suspend keeps the entries of the page without writing them: customer stays ignored, yet
		// the next start shows all three entries again.
		request("UserSignal", "Suspend", "customer", "Carl", "colour", "blue", "due", "2025-05-06");
		assertEquals(Outcome.SUSPENDED, this.host.await());
		assertTrue(this.host.getDataContext().ignoredValue("customer"));

		this.host.start();
		final String resumed = request();
		assertTrue(resumed.contains("value='Carl'") && resumed.contains("selected value='blue'")
			&& resumed.contains("value='2025-05-06'"), resumed);
		request("UserSignal", "Send", "customer", "Carl", "colour", "blue", "due", "2025-05-06");
		assertEquals(Outcome.CLOSED, this.host.await());

		// In view-only mode the stored customer appears in a readonly text box, the check box is
		// disabled and a script makes the whole form read only; a send then closes the run without
		// changing the stored value.
		this.host.start(ExecutionMode.VIEW_ONLY);
		final String shown = request();
		assertTrue(shown.contains("class='textbox readOnly required' readonly"), shown);
		assertTrue(shown.contains("value='Carl'"));
		assertTrue(shown.contains("class='checkbox disabled' disabled='disabled'"));
		assertTrue(shown.contains("af_makeFormReadOnly();"));
		request("UserSignal", "Send");
		assertEquals(Outcome.CLOSED, this.host.await());
		assertEquals("Carl", this.host.getDataContext().storedStringParameterValue("customer"));
	}

	@Test
	void anAttachmentOfAWebAddressShowsAnUnknownFileName() throws Exception {
		// The added Attachment control takes its value from customer, here a web address, and its
		// text from ${fileName}; for such a value the page shows an HTML-escaped placeholder
		// instead of a file name.
		this.host = WebFormExample.host(WebFormComponent.class, WebFormExample.form().replace("</Layout>",
			"<Control type='Attachment' name='doc' text='${fileName}'><Geometry top='0' left='0' height='20' width='80' zorder='9'/>"
				+ "<Design forecolor='FF000000' backcolor='FFFFFFFF' font-name='Arial' font-size='9'/><ProcessData>"
				+ "<DataSource variable='customer'/><DataDestination variable=''/></ProcessData><Scripts/></Control></Layout>"),
			Map.of("DataDir", this.dataDir.toString()), Map.of("customer", "http://example.org/a.pdf", "due", MARCH_1));
		this.host.start();
		final String page = request();
		assertTrue(page.contains("value='&lt;unkown&gt;'"), page);
		request("UserSignal", "Close");
	}

	@ParameterizedTest
	@ValueSource(strings = { "SubtableView", "Subtable" })
	void rowsAddedToASubtableAndAContainersFieldAreWrittenAsTheirUserDefinedValuesAndShownAgainReadOnly(final String subtableType)
		throws Exception {
		// A three-byte file is written as the logo; its path replaces LOGO in the form, and the
		// parameter chooses the subtable control type, so both types must behave alike.
		final Path logo = Files.write(this.dataDir.resolve("logo.png"), new byte[] { 1, 2, 3 });
		final String lines = form("lines-form.xml").replace("LOGO", logo.toString()).replace("\"SubtableView\"", "\"" + subtableType + "\"");
		this.host = new ExampleHost(WebFormComponent.class, activity(WebFormComponent.EC_NAME, "WebForm", "lines",
			Map.of("xmlForm", lines, "DataDir", this.dataDir.toString()),
			Set.of(), List.of(parameter("address", AdeptDataType.USERDEFINED, "Container", false, null),
				parameter("lines", AdeptDataType.USERDEFINED, "Subtable", false, null))), Map.<String, Serializable>of(),
			new RichAgent(QualifiedAgent.create(1, "ann", 2, "clerk"), "Ann", null, Locale.US, null));
		this.host.start();
		final String page = request();
		// A subtable without input rows renders the empty row template row_lines_0 and a row count
		// of 0.
		assertTrue(page.contains("id='row_lines_0'") && page.contains("name='lines_count' id='lines_count' value='0'"), page);

		// The count is 2 while rows 0 to 2 are posted; only the rows of indexes 1 and 2 are
		// written, under those ids, so the all-empty row 0 is not written.
		request("UserSignal", "Send", "street", "Main St 1", "lines_count", "2", "lines:item:0", "", "lines:qty:0", "",
			"lines:item:1", "Pen", "lines:qty:1", "3", "lines:unit:1", "pcs", "lines:item:2", "Ink", "lines:qty:2", "1",
			"lines:unit:2", "kg");
		assertEquals(Outcome.CLOSED, this.host.await());
		final DataContext data = this.host.getDataContext();
		// Both user-defined values come back as XML bytes: the container holds Field elements with
		// a value attribute, and the subtable holds Row elements with an id and one Element per
		// cell.
		final Element address = xml(data.storedUDTParameterValue("address").getValueAsArray());
		assertEquals("Main St 1", ((Element) address.getElementsByTagName("Field").item(0)).getAttribute("value"));
		final List<String> rows = new ArrayList<>();
		final NodeList rowElements = xml(data.storedUDTParameterValue("lines").getValueAsArray()).getElementsByTagName("Row");
		for (int i = 0; i < rowElements.getLength(); i++) {
			final Element row = (Element) rowElements.item(i);
			final NodeList cells = row.getElementsByTagName("Element");
			// A TreeMap orders the cells by name, so the comparison does not depend on their order
			// in the XML.
			final Map<String, String> values = new TreeMap<>();
			for (int j = 0; j < cells.getLength(); j++) {
				values.put(((Element) cells.item(j)).getAttribute("name"), ((Element) cells.item(j)).getAttribute("value"));
			}
			rows.add(row.getAttribute("id") + " " + values);
		}
		assertEquals(List.of("1 {item=Pen, qty=3, unit=pcs}", "2 {item=Ink, qty=1, unit=kg}"), rows);

		// Shown again read only, the cells keep their values, a unit is displayed with its label
		// and colour, the attachment cell is disabled, and the logo is served through a Resource
		// request as a PNG with status 200.
		this.host.start(ExecutionMode.VIEW_ONLY);
		final String shown = request();
		assertTrue(shown.contains("name='lines:item:2'") && shown.contains("value='Ink'"), shown);
		assertTrue(shown.contains(";color:#112233;") && shown.contains(">Kilogram</div>"));
		assertTrue(shown.contains("id='lines:doc:1' name='lines:doc:1' class='svAttachment readOnly disabled'"));
		assertTrue(shown.contains("alt='Logo'/>"));
		final Response image = this.host.getHTMLContext().handleRequest(new HTTPReply(Map.of("UserSignal", "Resource", "Image",
			"logo"), null, null), 10_000);
		assertEquals(200, image.getStatus());
		assertEquals("image/png", image.getMimeType());
		request("UserSignal", "Send");
		assertEquals(Outcome.CLOSED, this.host.await());
	}

	@Test
	void aConnectionOfAnUnknownDatabaseTypeEndsTheFormWithThatReason() throws Exception {
		// The DataSource.shop.ServerType property names a server type the component does not know,
		// so start fails with an ApplicationFailedException whose cause carries that type in its
		// message.
		this.host = new ExampleHost(WebFormComponent.class, activity(WebFormComponent.EC_NAME, "WebForm", "colours",
			Map.of("xmlForm", form("query-form.xml"), "DataDir", this.dataDir.toString(), "DataSource.shop.ServerType", "Sybase"),
			Set.of(), List.of(parameter("colour", AdeptDataType.STRING, null, true, null))), Map.<String, Serializable>of(),
			new RichAgent(QualifiedAgent.create(1, "ann", 2, "clerk"), "Ann", null, Locale.US, null));
		final ApplicationFailedException e = assertThrows(ApplicationFailedException.class, this.host::start);
		assertEquals("Unknown database type: Sybase", e.getCause().getMessage());
	}

	/**
	 * Parses the bytes of a stored user-defined value and returns the root element of the
	 * document.
	 */
	private static Element xml(final byte[] value) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(value))
			.getDocumentElement();
	}

	@Test
	void aComboBoxIsFilledByItsQueryAndAReloadRunsItAgainWithTheEntriesOfThePage() throws Exception {
		// Needs a PostgreSQL server on the local default port; each run creates its own randomly
		// named schema and drops it in the finally block, so runs never see each other's tables.
		final String url = "jdbc:postgresql://127.0.0.1:5432/test";
		final String schema = "wf_" + UUID.randomUUID().toString().replace("-", "");
		try (Connection con = DriverManager.getConnection(url, "postgres", "")) {
			try (Statement stmt = con.createStatement()) {
				stmt.execute("CREATE SCHEMA " + schema);
				stmt.execute("CREATE TABLE " + schema + ".colours (category VARCHAR(10), name VARCHAR(10))");
			}
			try (PreparedStatement insert = con.prepareStatement("INSERT INTO " + schema + ".colours VALUES (?, ?)")) {
				for (final String[] row : new String[][] { { "warm", "red" }, { "warm", "orange" }, { "cold", "blue" } }) {
					insert.setString(1, row[0]);
					insert.setString(2, row[1]);
					insert.executeUpdate();
				}
			}
			try {
				// The Database property adds currentSchema to the connection, so the form's query
				// finds the colours table in the new schema without naming the schema.
				this.host = new ExampleHost(WebFormComponent.class, activity(WebFormComponent.EC_NAME, "WebForm", "colours",
					Map.of("xmlForm", form("query-form.xml"), "DataDir", this.dataDir.toString(), "DataSource.shop.Server",
						"127.0.0.1:5432", "DataSource.shop.Database", "test?currentSchema=" + schema), Set.of(),
					List.of(parameter("colour", AdeptDataType.STRING, null, true, null))), Map.<String, Serializable>of(),
					new RichAgent(QualifiedAgent.create(1, "ann", 2, "clerk"), "Ann", null, Locale.US, null));
				this.host.start();
				final String page = request();
				// The first fill lists only the warm rows, so blue is absent, and the combo box
				// carries the script call that asks for a reload.
				assertTrue(page.contains("value='orange'>orange</option>") && page.contains("value='red'>red</option>"), page);
				assertFalse(page.contains("blue"));
				assertTrue(page.contains("reloadElement(\"colour\", this.id, \"0\", \"combobox\");"));

				// Reload runs the query again with the category entered on the page, here cold,
				// and returns only the new options.
				final String options = request("UserSignal", "Reload", "elementName", "colour", "elementType", "combobox",
					"category", "cold");
				assertTrue(options.contains("value='blue'>blue</option>") && !options.contains("red"), options);
				// an entry with SQL in it is a category like any other, so no colour is found
				final String none = request("UserSignal", "Reload", "elementName", "colour", "elementType", "combobox",
					"category", "cold' OR category = 'warm");
				assertFalse(none.contains("blue") || none.contains("red"), none);
				request("UserSignal", "Close");
				// Closing without a send ends the run as RESET rather than CLOSED.
				assertEquals(Outcome.RESET, this.host.await());
			} finally {
				try (Statement stmt = con.createStatement()) {
					stmt.execute("DROP SCHEMA " + schema + " CASCADE");
				}
			}
		}
	}

	@Test
	void thePrintablePageShowsTheFormReadOnlyWithItsScriptsAndStylesInline() throws Exception {
		// The printable form renders the whole page at start: the combo box becomes a readonly
		// text input showing the item's text, and the scripts are embedded in the page rather than
		// fetched through File=prototype.js.
		this.host = WebFormExample.host(PrintableWebForm.class, WebFormExample.form(), Map.of("DataDir", this.dataDir.toString()),
			Map.of("customer", "Ann"));
		final String page = this.host.start().getInitialContent();
		assertTrue(page.contains("<input type='text' name='colour' id='colour' class='combobox' value='Green' readonly"), page);
		assertTrue(page.contains("value='Ann'") && page.contains("af_makeFormReadOnly();"));
		assertTrue(page.contains("var Prototype") && !page.contains("File=prototype.js"));
		// No send follows the printable page, so the component is reset directly through the host,
		// which ends the run as RESET.
		assertTrue(this.host.request(AbstractWebComponent::reset));
		assertEquals(Outcome.RESET, this.host.await());
	}
}
