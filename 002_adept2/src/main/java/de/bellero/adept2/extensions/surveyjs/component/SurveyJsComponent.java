/*
 * Shows a SurveyJS form in a web component and exchanges data with the browser over HTTP. On start
 * it loads the localised date format and the survey, wraps the activity data together with a file
 * handler, adapts the survey, and returns the index page. The browser then fetches the survey and
 * its data through the "Survey" resource and posts answers as JSON, which replace currentValues.
 * Validation, the dirty check, the final output and the data sent back all work on initialValues
 * overlaid with currentValues. Saved state holds only currentValues, and files are written to the
 * activity data beforehand.
 */
package de.bellero.adept2.extensions.surveyjs.component;

import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.common.SurveyAdapter;
import de.bellero.adept2.extensions.surveyjs.common.SurveyJsActData;
import de.bellero.adept2.model.datamanagement.JsonUdtValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Attachment;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;
import de.bellero.adept2.ui.htmlgui.HTMLContext.Response;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent;
import de.bellero.adept2.util.JavaVersion;
import de.bellero.adept2.util.i18n.Utf8ResourceBundleControl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client component containing and showing a survey.js based form. Communication with the web page opened by the
 * browser is done via HTTP requests.
 */
public class SurveyJsComponent extends AbstractWebComponent {
	/**
	 * Holds the survey definition; after initialisation it is the adapted version that is sent to
	 * the client.
	 */
	protected JSONObject survey;
	protected HtmlContextFileHandler fileHandler;
	/**
	 * Input parameter values taken from the activity data during initialisation and not changed
	 * afterwards in this class.
	 */
	protected JSONObject initialValues;
	/**
	 * Holds the last JSON object posted by the client or restored from saved state; each post
	 * replaces it as a whole instead of merging into it.
	 */
	protected JSONObject currentValues;
	/**
	 * Pattern read from the bundle key "SimpleSurveyDateFormat" and passed to SurveyAdapter when
	 * the survey is adapted.
	 */
	protected String surveyDateFormat;

	public SurveyJsComponent(ActivityInstance actInst) {
		super("de.bellero.form.SurveyJS", actInst, "/de/bellero/adept2/extensions/surveyjs/resources");
	}

	@Override
	protected String initialiseAndGetInitialContent() {
		// load the localised survey date format
		Locale locale = sessionContext.getClientSessionFactory().getAuthenticatedAgent().getLocale();
		ResourceBundle bundle;
		// From Java 9 on, property bundles are read as UTF-8 by default; older runtimes need the
		// UTF-8 control to read them correctly.
		if (JavaVersion.getCurrent().satisfiesMinimumVersion("1.9")) {
			bundle = ResourceBundle.getBundle("de.bellero.adept2.extensions.surveyjs.SurveyJsBundle", locale);
		} else {
			bundle = ResourceBundle.getBundle("de.bellero.adept2.extensions.surveyjs.SurveyJsBundle", locale, new Utf8ResourceBundleControl());
		}
		surveyDateFormat = bundle.getString("SimpleSurveyDateFormat");

		fileHandler = new HtmlContextFileHandler(logger);
		survey = getInitialSurvey();
		// The wrapper has to exist before adaptSurvey runs, because adaptSurvey casts actData to
		// SurveyJsActData; the wrapper gets the unadapted survey, and the adapted one is set on it
		// afterwards.
		actData = new SurveyJsActData(actData, DateFormat.getDateInstance(DateFormat.SHORT, locale), survey, fileHandler);
		survey = adaptSurvey(survey);
		((SurveyJsActData) actData).setAdaptedSurvey(survey);

		// SurveyJS survey data specification may make it impossible to have null in the survey data object.
		// Therefore, it must be regarded as optional which input parameters will be present in this object.
		// We use two JSON objects instead: the initial input unchanged from the activity instance, and a result object.
		initialValues = ((SurveyJsActData) actData).getInputParamValues();
		// In view-only mode the values come from stored application state; a fresh start begins
		// with an empty object; on resume currentValues is left unchanged here.
		if (sessionContext.isViewOnly()) {
			deserialiseState(sessionContext.getRuntimeEnvironment().getApplicationState("AdditionalViewOnlyData"));
		} else if (!resumed) {
			currentValues = new JSONObject();
		}

		// in case of resume from suspend, restore possibly existing files
		fileHandler.restoreWrittenFileUdts(actData, currentValues);

		return getIndexHtml();
	}

	protected JSONObject getInitialSurvey() {
		return SurveyJsTools.loadSurvey(activityInstance.getConfiguration());
	}

	protected JSONObject adaptSurvey(JSONObject s) {
		SurveyAdapter.adaptSurvey((SurveyJsActData) actData, surveyDateFormat, s);
		return s;
	}

	private String getIndexHtml() {
		try {
			return getResourceAsString("index.tpl", false);
		} catch (IOException e) {
			throw new ApplicationFailedException("Could not read index.tpl as internal resource.", "Resource", 123003L);
		}
	}

	protected Map<String, Object> mergeParameterValues() {
		// Client values win when keys collide: initial {a:1,b:2} with current {b:3} gives
		// {a:1,b:3}.
		Map<String, Object> ret = initialValues.toMap();
		ret.putAll(currentValues.toMap());
		return ret;
	}

	@Override
	protected Response createResponseForInconsistentSend(HTTPReply httpReply) {
		JSONObject reply = new JSONObject();
		// An empty report means every parameter passed; here, as in every caller except
		// writeOutput, the flag is false.
		JSONObject report = ((SurveyJsActData) actData).checkAndWriteParameters(mergeParameterValues(), false);
		reply.put("valid", report.isEmpty());
		reply.put("report", report);
		return new Response(HttpURLConnection.HTTP_OK, "application/json", reply.toString());
	}

	/**
	 * Override base method to handle custom user signals
	 */
	@Override
	protected Response handleUnknownUserSignal(HTTPReply httpReply) {
		Response ret;
		String userSignal = httpReply.getParameters().get("UserSignal");
		// The posted data is stored before validating, so the report covers the latest answers;
		// unknown signals fall through to the index page.
		if ("Validate".equals(userSignal)) {
			updateCurrentData(httpReply);
			JSONObject report = ((SurveyJsActData) actData).checkAndWriteParameters(mergeParameterValues(), false);
			JSONObject reply = new JSONObject();
			reply.put("report", report);
			ret = new Response(HttpURLConnection.HTTP_OK, "application/json", reply.toString());
		} else if ("Upload".equals(userSignal)) {
			ret = fileHandler.handleUploadUserSignal(httpReply);
		} else if ("RemoveFile".equals(userSignal)) {
			ret = fileHandler.handleRemoveFileUserSignal(httpReply);
		} else {
			ret = new Response(HttpURLConnection.HTTP_OK, "text/html", getIndexHtml());
		}
		return ret;
	}

	@Override
	protected boolean isDirty() {
		boolean ret = false;
		// Only keys in currentValues are examined, so keys present only in initialValues never
		// make the form dirty. Because isNull is also true for a missing key, a non-null client
		// value with no initial value counts as a change. Classes that cannot be assigned to each
		// other count as a change, for example Integer 5 against String "5".
		if (!currentValues.isEmpty()) {
			for (String name : currentValues.keySet()) {
				if (currentValues.isNull(name) ^ initialValues.isNull(name)) {
					ret = true;
				} else if (!currentValues.isNull(name) && !initialValues.isNull(name)) {
					Object curr = currentValues.get(name);
					Object init = initialValues.get(name);
					if (!(curr.getClass().isAssignableFrom(init.getClass()) || init.getClass().isAssignableFrom(curr.getClass()))) {
						ret = true;
					} else if (curr instanceof JSONObject) {
						ret = !((JSONObject) curr).similar(init);
					} else if (curr instanceof JSONArray) {
						ret = !((JSONArray) curr).similar(init);
					} else {
						ret = !curr.equals(init);
					}
				}
				// Stopping at the first difference is required, because comparing a later key
				// would overwrite ret.
				if (ret) {
					break;
				}
			}
		}
		return ret;
	}

	@Override
	protected boolean isConsistent() {
		boolean ret;
		// An empty object means the client has not posted anything yet.
		if (!currentValues.isEmpty()) {
			ret = ((SurveyJsActData) actData).checkAndWriteParameters(mergeParameterValues(), false).isEmpty();
		} else {
			// No validation data exists yet, so we must check for optional parameter (as defined in process model)
			// and name Survey Data.
			// For Survey Data, we can only assume to be consistent, as no data has been entered yet.
			ret = actData.getOutputParams().stream().allMatch(p -> p.isOptional() || "Survey Data".equals(p.getName()));
		}
		return ret;
	}

	@Override
	protected Response handleReload(HTTPReply httpReply) {
		throw new UnsupportedOperationException("UserSignal reload is not yet supported");
	}

	@Override
	protected void handleKeepAliveParameters(HTTPReply httpReply) {
		// The data is updated first so that the saved state holds the latest answers; serialising
		// with false also writes files, and the savepoint allows a later resume.
		updateCurrentData(httpReply);
		sessionContext.getRuntimeEnvironment().setApplicationState(serialiseState(false));
		sessionContext.getRuntimeEnvironment().setSavepoint("SUSPENDED", true);
	}

	@Override
	protected void handleSuspendParameters(HTTPReply httpReply) {
		updateCurrentData(httpReply);
	}

	@Override
	protected void handleSendParameters(HTTPReply httpReply) {
		updateCurrentData(httpReply);
	}

	protected void updateCurrentData(HTTPReply httpReply) {
		// currentValues only contains the data for sent form params and nothing else
		Attachment body = httpReply.getBody();
		// A missing or non-JSON body leaves currentValues unchanged.
		if (null != body && null != body.getContentType() && body.getContentType().startsWith("application/json")) {
			String jsonString;
			try (Scanner s = new Scanner(body.getData())) {
				// The "\A" delimiter reads the whole stream as one token; an empty body yields "",
				// which fails to parse and triggers the exception below.
				jsonString = s.useDelimiter("\\A").hasNext() ? s.next() : "";
			}
			try {
				currentValues = new JSONObject(jsonString);
			} catch (JSONException e) {
				logger.log(Level.WARNING, e, () -> String.format("Unable to parse JSON: %s", jsonString));
				String msg = "The HTTP request did not contain valid survey data: %s";
				msg = String.format(msg, jsonString);
				throw new IllegalStateException(msg, e);
			}
		}
	}

	/**
	 * Override base method to handle custom resources.
	 */
	@Override
	protected Response handleCustomResourceSignal(HTTPReply httpReply) {
		Response ret = null;
		// If both "Survey" and "Attachment" are present, "Survey" is used.
		if (httpReply.getParameters().containsKey("Survey")) {
			JSONObject reply = new JSONObject();
			reply.put("survey", survey);
			reply.put("data", new JSONObject(mergeParameterValues()));
			JSONObject activityInstanceJson = new JSONObject();
			activityInstanceJson.put("name", activityInstance.getName());
			boolean useWebFormDesign = actData.getConfBoolean("Use Web Form Design", false);
			activityInstanceJson.put("useWebFormDesign", useWebFormDesign);
			boolean showAbortButton = actData.getConfBoolean("Show Abort Button", false);
			activityInstanceJson.put("showAbortButton", showAbortButton);
			reply.put("activityInstance", activityInstanceJson);
			reply.put("isViewOnly", sessionContext.isViewOnly());
			JSONObject agentJson = new JSONObject();
			agentJson.put("locale", sessionContext.getClientSessionFactory().getAuthenticatedAgent().getLocale().toString());
			reply.put("agent", agentJson);
			ret = new Response(HttpURLConnection.HTTP_OK, "application/json", reply.toString());
		} else if (httpReply.getParameters().containsKey("Attachment")) {
			ret = fileHandler.handleAttachmentRessourceSignal(httpReply);
		} else {
			ret = new Response(HttpURLConnection.HTTP_NOT_FOUND, "text/html", "not found");
		}
		return ret;
	}

	@Override
	protected byte[] serialiseState(boolean closing) {
		// Files are written into the activity data only when not closing.
		if (!closing) {
			fileHandler.writeFileUdts(actData, currentValues);
		}
		// initialValues are not saved, because they are rebuilt from the activity data on every
		// initialisation.
		return new JsonUdtValue(currentValues).getValueAsArray();
	}

	@Override
	protected void deserialiseState(byte[] serialisedState) {
		// Replaces any current values entirely.
		currentValues = JsonUdtValue.fromByteArray(serialisedState);
	}

	/**
	 * Writes the merged values with the flag set to true, the only call that does so.
	 */
	@Override
	protected void writeOutput() {
		((SurveyJsActData) actData).checkAndWriteParameters(mergeParameterValues(), true);
	}

	@Override
	protected String createCloseMessage() {
		return "closed";
	}
}
