/*
 * Tests that start SurveyJS components in an example host, then drive them with the requests the
 * page would send. Each host gets an activity with its configuration, its parameters, input values
 * and an agent. Each request carries a UserSignal, an optional JSON body and optional uploaded
 * files. Most tests first fetch the survey and its data, then send answers, suspend or close. They
 * check the reply text, the outcome the host awaits and the values stored in the data context.
 * Each test must set the host field before any request helper is called.
 */
package de.bellero.adept2.extensions.surveyjs.component;

import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.CONF_SURVEY_DEFINITION;
import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.EC_NAME;
import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.OP_GENERATED;
import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.OP_NAME;
import static de.bellero.adept2.ui.htmlgui.example.ExampleHost.activity;
import static de.bellero.adept2.ui.htmlgui.example.ExampleHost.parameter;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.core.runtimemanager.RecordingRuntimeEnvironment.Outcome;
import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.ui.htmlgui.example.ExampleHost;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SurveyJS components run by the example host, driven through their request loop as the front end does. */
class SurveyJsComponentTest {

	/**
	 * The agent's US locale is what makes the date question use m/d/yy and lets the short US
	 * format parse 12/24/25 in the generated survey test.
	 */
	private static final RichAgent AGENT = new RichAgent(QualifiedAgent.create(1, "ann", 2, "clerk"), "Ann", null, Locale.US,
		null);

	/**
	 * The tests address questions by index in the first page's elements: 0 is greeting, 1 is name,
	 * 2 is the panel holding the number question age, and 3 is the date question birthday.
	 */
	private static final String SURVEY = "{\"pages\":[{\"elements\":[{\"type\":\"text\",\"name\":\"greeting\"},"
		+ "{\"type\":\"text\",\"name\":\"name\"},{\"type\":\"panel\",\"elements\":[{\"type\":\"text\",\"name\":\"age\","
		+ "\"inputType\":\"number\"}]},"
		+ "{\"type\":\"text\",\"name\":\"birthday\",\"inputType\":\"date\"}]}]}";

	/**
	 * JUnit gives each test a fresh directory, which every activity receives as its DataDir
	 * configuration.
	 */
	@TempDir
	Path dataDir;

	/**
	 * Null until a test builds it, so a test must construct a host before calling request, send or
	 * survey.
	 */
	private ExampleHost host;

	/** An activity with the input greeting and the outputs name (required), age and birthday, on the configured survey. */
	private void startConfigured() throws Exception {
		// greeting is the only input, with the value Hello, and name is the only required output,
		// since its optional flag is false. The first test's assertions expect greeting to be
		// read-only and name to be required.
		this.host = new ExampleHost(SurveyJsComponent.class, activity(EC_NAME, OP_NAME, "form",
			Map.of(CONF_SURVEY_DEFINITION, SURVEY, "DataDir", this.dataDir.toString()),
			Set.of(parameter("greeting", AdeptDataType.STRING, null, false, null)),
			Set.of(parameter("name", AdeptDataType.STRING, null, false, null), parameter("age", AdeptDataType.INTEGER, null, true,
				null), parameter("birthday", AdeptDataType.DATE, null, true, null))), Map.of("greeting", "Hello"), AGENT);
		this.host.start();
	}

	/**
	 * Builds the reply the page would post and waits up to 10,000 ms for the component's response.
	 */
	private Response request(final String signal, final String json, final Map<String, String> parameters,
		final Map<String, Attachment> files) throws InterruptedException {
		// Copied because the callers pass immutable Map.of maps, which could not take the added
		// signal.
		final Map<String, String> all = new LinkedHashMap<>(parameters);
		// A null signal sends no UserSignal at all, as the first page load does; the first test
		// expects that reply to name survey-page.js.
		if (signal != null) {
			all.put("UserSignal", signal);
		}
		// A null json means the reply carries no body attachment.
		return this.host.getHTMLContext().handleRequest(new HTTPReply(all,
			json == null ? null : new Attachment(null, "application/json", json.getBytes(UTF_8)), files), 10_000);
	}

	private String send(final String signal, final String json) throws Exception {
		return text(request(signal, json, Map.of(), null));
	}

	private static String text(final Response response) throws IOException {
		// Reads the whole response content as UTF-8 text.
		return new String(response.getContent().readAllBytes(), UTF_8);
	}

	/** @return what the page fetches first: the survey, its data and the activity */
	private JSONObject survey() throws Exception {
		// A Resource request with an empty Survey parameter; the reply's data object holds the
		// input values, and after a resume also the suspended answers.
		return new JSONObject(text(request("Resource", null, Map.of("Survey", ""), null)));
	}

	@Test
	void aConfiguredSurveyWritesTheAnswersOnSendAndRefusesAMissingRequiredAnswer() throws Exception {
		startConfigured();
		assertTrue(send(null, null).contains("File=survey-page.js"));
		final JSONObject survey = survey();
		assertEquals("Hello", survey.getJSONObject("data").getString("greeting"));
		final JSONArray elements = survey.getJSONObject("survey").getJSONArray("pages").getJSONObject(0).getJSONArray("elements");
		// greeting is an input and not an output, so its question is read-only.
		assertTrue(elements.getJSONObject(0).getBoolean("readOnly"));
		assertTrue(elements.getJSONObject(1).getBoolean("isRequired"));

		// Sends only age, leaving out the required name. The reply is JSON with valid false and a
		// report keyed by name alone, and nothing is written, so age still has no stored value.
		final Response refused = request("Send", "{\"age\":33}", Map.of(), null);
		assertEquals("application/json", refused.getMimeType());
		final JSONObject reply = new JSONObject(text(refused));
		assertFalse(reply.getBoolean("valid"));
		assertEquals(Set.of("name"), reply.getJSONObject("report").keySet());
		final DataContext data = this.host.getDataContext();
		assertTrue(data.ignoredValue("age"));

		// A complete send is answered with the text closed, the outcome is CLOSED, and age is
		// stored as the integer 33.
		assertEquals("closed", send("Send", "{\"name\":\"Ann\",\"age\":33}"));
		assertEquals(Outcome.CLOSED, this.host.await());
		assertEquals("Ann", data.storedStringParameterValue("name"));
		assertEquals(33, data.storedIntegerParameterValue("age"));
	}

	@Test
	void aDateBefore1950InTheFormatOfTheDateQuestionKeepsItsCentury() throws Exception {
		startConfigured();
		final JSONObject birthday = survey().getJSONObject("survey").getJSONArray("pages").getJSONObject(0).getJSONArray(
			"elements").getJSONObject(3);
		// The page writes the year as the format says: yy with four digits.
		assertEquals("m/d/yy", birthday.getString("dateFormat"));
		// The year is written with four digits although the format says yy, and 7/4/1940 must be
		// stored as July 4, 1940.
		assertEquals("closed", send("Send", "{\"name\":\"Ann\",\"birthday\":\"7/4/1940\"}"));
		assertEquals(Outcome.CLOSED, this.host.await());
		assertEquals(new GregorianCalendar(1940, Calendar.JULY, 4).getTime(), this.host.getDataContext()
			.storedDateParameterValue("birthday"));
	}

	@Test
	void answersSuspendedOnTheRuntimesRequestComeBackWhenTheActivityIsResumed() throws Exception {
		startConfigured();
		// Asks the component to suspend. The next KeepAlive is answered with SystemSignal=Suspend,
		// and the page answers that with a Suspend signal carrying its current answers.
		assertTrue(this.host.request(AbstractWebComponent::suspend));
		assertEquals("SystemSignal=Suspend", send("KeepAlive", null));
		assertEquals("closed", send("Suspend", "{\"name\":\"Ann\"}"));
		assertEquals(Outcome.SUSPENDED, this.host.await());
		assertEquals("SUSPENDED", this.host.getRuntimeEnvironment().getLastSavepoint());
		// The suspended answer is not stored as an output; after the host starts again it comes
		// back in the survey data.
		assertTrue(this.host.getDataContext().ignoredValue("name"));

		this.host.start();
		final JSONObject data = survey().getJSONObject("data");
		assertEquals("Ann", data.getString("name"));
		assertEquals("Hello", data.getString("greeting"));
		assertEquals("closed", send("Close", null));
		// Closing without sending ends the resumed activity with RESET rather than CLOSED.
		assertEquals(Outcome.RESET, this.host.await());
	}

	@Test
	void aSendWhileTheRuntimeAsksToSuspendClosesTheActivity() throws Exception {
		startConfigured();
		assertTrue(this.host.request(AbstractWebComponent::suspend));
		// A Send still closes the activity and stores its answers, even while the suspend request
		// is pending.
		assertEquals("closed", send("Send", "{\"name\":\"Ann\"}"));
		assertEquals(Outcome.CLOSED, this.host.await());
		assertEquals("Ann", this.host.getDataContext().storedStringParameterValue("name"));
	}

	@Test
	void resourcesAreServedFromTheComponentAndPathsLeavingItAreRefused() throws Exception {
		startConfigured();
		// A path starting with ./ is served; the following requests expect 404 for a path leaving
		// the component's directory, for ExtFile and for an attachment that was never uploaded.
		final Response script = request("Resource", null, Map.of("File", "./survey-page.js"), null);
		assertEquals(200, script.getStatus());
		assertEquals("text/javascript", script.getMimeType());
		assertEquals(404, request("Resource", null, Map.of("File", "../component/SurveyJsComponent.class"), null).getStatus());
		assertEquals(404, request("Resource", null, Map.of("ExtFile", "custom.js"), null).getStatus());
		assertEquals(404, request("Resource", null, Map.of("Attachment", "x", "Question", "name"), null).getStatus());
		assertEquals("closed", send("Close", null));
		// Waits for the closed activity to end.
		this.host.await();
	}

	@Test
	void aGeneratedSurveyTakesAnUploadedFileIntoItsFileParameter() throws Exception {
		// The Position values order the generated questions, so the expected list follows title,
		// count, due, doc.
		final List<ProcessModelParameter> outputs = List.of(parameter("title", AdeptDataType.STRING, null, false, Map.of("Position",
			"1")), parameter("count", AdeptDataType.INTEGER, null, false, Map.of("Position", "2")), parameter("due",
				AdeptDataType.DATE, null, false, Map.of("Position", "3")), parameter("doc", AdeptDataType.USERDEFINED, "File", false,
					Map.of("Position", "4")));
		this.host = new ExampleHost(GeneratedSurveyJsComponent.class, activity(EC_NAME, OP_GENERATED, "form", Map.of("DataDir",
			this.dataDir.toString()), Set.of(), outputs), Map.<String, Serializable>of(), AGENT);
		this.host.start();
		final JSONArray elements = survey().getJSONObject("survey").getJSONArray("pages").getJSONObject(0).getJSONArray("elements");
		final List<String> widgets = new ArrayList<>();
		for (int i = 0; i < elements.length(); i++) {
			final JSONObject element = elements.getJSONObject(i);
			widgets.add(element.getString("name") + ":" + element.getString("type") + ":" + element.optString("inputType"));
		}
		// Each data type becomes a question type: STRING gives plain text, INTEGER a number input,
		// DATE datetime-local, and the File type a file question.
		assertEquals(List.of("title:text:", "count:text:number", "due:text:datetime-local", "doc:file:"), widgets);

		final byte[] content = "minutes".getBytes(UTF_8);
		// Uploads under the question doc as the part file0.
		assertEquals("{\"msg\":\"ok\"}", text(request("Upload", null, Map.of("Question", "doc"), Map.of("file0", new Attachment(
			"notes.txt", "text/plain", content)))));
		// The file answer does not carry the data itself but points back to the upload by Question
		// and Attachment. On Send, the stored FileUDT holds the uploaded name, type and bytes.
		final JSONObject file = new JSONObject().put("name", "notes.txt").put("type", "text/plain").put("content",
			"/activity?UserSignal=Resource&Question=doc&Attachment=notes.txt");
		assertEquals("closed", send("Send", new JSONObject().put("title", "Minutes").put("count", 2).put("due", "12/24/25").put(
			"doc", new JSONArray().put(file)).toString()));
		assertEquals(Outcome.CLOSED, this.host.await());
		final DataContext data = this.host.getDataContext();
		final FileUDT doc = new FileUDT(data.storedUDTParameterValue("doc"));
		assertEquals("notes.txt", doc.getFileName());
		assertEquals("text/plain", doc.getMimeType());
		assertArrayEquals(content, doc.getData());
		assertEquals(2, data.storedIntegerParameterValue("count"));
		// 12/24/25 parsed with the US short date format is the date the component is expected to
		// store.
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse("12/24/25"), data.storedDateParameterValue("due"));
	}

	@Test
	void fileQuestionsWithoutStoredFilesAreAutoSavedAndTheirDownloadIsNotFound() throws Exception {
		// doc is both input and output, and its input value is the XML of an empty FileUDT named
		// x.txt.
		final ProcessModelParameter doc = parameter("doc", AdeptDataType.USERDEFINED, "File", true, null);
		this.host = new ExampleHost(SurveyJsComponent.class, activity(EC_NAME, OP_NAME, "form", Map.of(CONF_SURVEY_DEFINITION,
			"{\"pages\":[{\"elements\":[{\"type\":\"file\",\"name\":\"doc\",\"storeDataAsText\":false},{\"type\":\"file\","
				+ "\"name\":\"docs\",\"allowMultiple\":true,\"storeDataAsText\":false}]}]}", "DataDir", this.dataDir.toString()),
			Set.of(doc), Set.of(doc, parameter("docs", AdeptDataType.USERDEFINED, "List<USERDEFINED,File>", true, null))),
			Map.of("doc", new FileUDT(new byte[0], "x.txt", null, "text/plain", 0).getAsXML()), AGENT);
		this.host.start();
		final JSONArray file = new JSONArray().put(new JSONObject().put("name", "a.txt").put("type", "text/plain"));
		// A KeepAlive with a JSON body is answered AutoSave complete, even though the file answers
		// name a.txt without any content.
		assertEquals("AutoSave complete", send("KeepAlive", new JSONObject().put("doc", file).put("docs", file).toString()));
		// No file was uploaded for docs, so its download is not found.
		assertEquals(404, request("Resource", null, Map.of("Question", "docs", "Attachment", "x"), null).getStatus());
		assertEquals("closed", send("Close", null));
		this.host.await();
	}

	@Test
	void aGeneratedParameterThatIsBothInputAndOutputIsEditable() throws Exception {
		// as a template read from XML has them: an input and an output object of the same name, here five of them
		final Set<ProcessModelParameter> in = new HashSet<>();
		final Set<ProcessModelParameter> out = new HashSet<>();
		for (final String name : List.of("a", "b", "c", "d", "e")) {
			in.add(parameter(name, AdeptDataType.STRING, null, false, null));
			out.add(parameter(name, AdeptDataType.STRING, null, false, null));
		}
		// Only a has an input value, yet all five questions must be editable.
		this.host = new ExampleHost(GeneratedSurveyJsComponent.class, activity(EC_NAME, OP_GENERATED, "form", Map.of("DataDir",
			this.dataDir.toString()), in, out), Map.of("a", "x"), AGENT);
		this.host.start();
		final JSONArray elements = survey().getJSONObject("survey").getJSONArray("pages").getJSONObject(0).getJSONArray("elements");
		assertEquals(5, elements.length());
		for (int i = 0; i < elements.length(); i++) {
			// optBoolean yields false when readOnly is absent; the element's JSON is the failure
			// message.
			assertFalse(elements.getJSONObject(i).optBoolean("readOnly"), elements.getJSONObject(i).toString());
		}
		assertEquals("closed", send("Close", null));
		this.host.await();
	}
}
