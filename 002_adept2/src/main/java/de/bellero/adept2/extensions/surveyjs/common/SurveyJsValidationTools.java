package de.bellero.adept2.extensions.surveyjs.common;

import org.json.JSONObject;

/**
 * Collecting common tools.
 */
public class SurveyJsValidationTools {

	/**
	 * Creates error entry in ADEPT's validation report.
	 * @param message
	 *            Error message
	 * @return Returns the created report entry as JSON.
	 */
	protected static JSONObject createReportEntry(String message) {
		// Each report entry has the form {"message": text}, stored under the question name.
		JSONObject error = new JSONObject();
		error.put("message", message);
		return error;
	}
}
