/*
 * Wraps one SurveyJS question object and reads its settings on demand. Most accessors give null,
 * false, an empty list or a default when a key is absent, but getName throws JSONException
 * instead.
 */
package de.bellero.adept2.extensions.surveyjs.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question {
	protected final JSONObject question;

	public Question(JSONObject question) {
		this.question = question;
	}

	public String getType() {
		return question.optString("type", null);
	}

	public String getName() {
		return question.getString("name");
	}

	public String getTitle() {
		return getLocalisedValue("title");
	}

	public boolean isListFileQuestion() {
		return question.has("allowMultiple") && question.getBoolean("allowMultiple");
	}

	public boolean isReadOnly() {
		return question.has("readOnly") && question.getBoolean("readOnly");
	}

	public boolean isRequired() {
		return question.has("isRequired") && question.getBoolean("isRequired");
	}

	/**
	 * Unlike the other flags, a missing storeDataAsText counts as true.
	 */
	public boolean isStoreDataAsTextFileQuestion() {
		return !question.has("storeDataAsText") || question.getBoolean("storeDataAsText");
	}

	/**
	 * A property may hold either a plain value or a localisation object. For an object only its
	 * "default" entry is read, so {"default":"Age"} gives "Age"; a number value comes back in its
	 * string form.
	 */
	public String getLocalisedValue(String prop) {
		String ret = null;
		if (question.has(prop)) {
			Object valueOrLocalisation = question.get(prop);
			if (valueOrLocalisation instanceof JSONObject) {
				ret = ((JSONObject) valueOrLocalisation).getString("default");
			} else {
				ret = valueOrLocalisation.toString();
			}
		}
		return ret;
	}

	public String getInputType() {
		return question.has("inputType") ? question.getString("inputType") : null;
	}

	/**
	 * Object choices contribute their value field and plain choices their string form, so ["a",
	 * {"value":"b","text":"B"}] gives ["a","b"]. When there are no choices, the result is the
	 * immutable empty list.
	 */
	public List<String> getChoices() {
		List<String> ret;
		if (question.has("choices")) {
			JSONArray jArr = question.getJSONArray("choices");
			ret = new ArrayList<>(jArr.length());
			for (Object choice : jArr) {
				if (choice instanceof JSONObject) {
					ret.add(((JSONObject) choice).getString("value"));
				} else {
					ret.add(choice.toString());
				}
			}
		} else {
			ret = Collections.emptyList();
		}
		return ret;
	}

	public List<Column> getColumns(String defCellType) {
		List<Column> ret;
		if (question.has("columns")) {
			JSONArray jArr = question.getJSONArray("columns");
			ret = new ArrayList<>(jArr.length());
			for (Object column : jArr) {
				// Every column entry must be a JSON object; anything else makes the cast throw
				// ClassCastException.
				ret.add(new Column((JSONObject) column, defCellType));
			}
		} else {
			ret = Collections.emptyList();
		}
		return ret;
	}

	public String getCellType(String defaultCellType) {
		return question.has("cellType") ? question.getString("cellType") : defaultCellType;
	}
}
