package de.bellero.adept2.extensions.surveyjs;

import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.CONF_SURVEY_DEFINITION;
import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.CONF_SURVEY_DEFINITION_URL;
import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.OP_GENERATED;

import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.JsonUdtValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for loading a SurveyJS definition and walking its element tree.
 */
public class SurveyJsTools
{


	/**
	 * An inline definition wins over the URL even when both are set. Unlike isSurveyConfigured, an
	 * empty definition string counts as present here, so it is parsed and fails with 1001 instead
	 * of falling back to the URL. With neither set, this throws with 1000.
	 */
	public static JSONObject loadSurvey(ActivityConfiguration conf)
	{
		ArgChecks.notNull(conf, "conf");

		JSONObject survey = null;
		String json = conf.getString(CONF_SURVEY_DEFINITION);
		URI surveyUri = conf.getURI(CONF_SURVEY_DEFINITION_URL);
		try
		{
			if (null != json)
			{
				survey = new JSONObject(json);
			}
			else if (null != surveyUri)
			{
				survey = loadSurveyFromUri(surveyUri);
			}
			else
			{
				throw new ApplicationFailedException("No SurveyJS definition found", "No Survey",
						1000L);
			}
			return survey;
		}
		catch (MalformedURLException e)
		{
			// This catch must come before the IOException one, because MalformedURLException is an
			// IOException subclass and would otherwise be unreachable.
			String msg = "The configured survey URI '%s' is invalid: %s";
			msg = String.format(msg, surveyUri, e.getLocalizedMessage());
			throw new ApplicationFailedException(msg, "Malformed URL", 123002L, e);
		}
		catch (IOException | JSONException e)
		{
			String msg = "Unable to parse the configured SurveyJS definition from '%s': %s";
			msg = String.format(msg, surveyUri, e.getLocalizedMessage());
			throw new ApplicationFailedException(msg, "Invalid Survey", 1001L, e);
		}
	}

	/**
	 * The whole resource is read into memory before parsing. Try-with-resources closes the stream
	 * even when reading or parsing throws.
	 */
	public static JSONObject loadSurveyFromUri(URI surveyUri)
			throws MalformedURLException, IOException,
			JSONException
	{
		JSONObject survey;
		try (InputStream stream = surveyUri.toURL().openStream())
		{
			byte[] bytes = StreamTools.copyStreamToByteArray(stream);
			survey = JsonUdtValue.fromByteArray(bytes);
		}
		return survey;
	}

	/**
	 * Checks whether the given parameter is a UDT of type "File"
	 * 
	 * @param parameter
	 *            The parameter that should be checked
	 * @return true if this parameter is a UDT of type _UDT_File
	 */
	public static boolean isFileUdt(Parameter parameter)
	{
		ArgChecks.notNull(parameter, "parameter");
		return ProcessConstants.AdeptDataType.USERDEFINED == parameter.getDataType()
				&& "File".equals(parameter.getUDTName());
	}

	/**
	 * Checks whether the given parameter is a UDT of type "File List"
	 * 
	 * @param parameter
	 *            The parameter that should be checked
	 * @return true if this parameter is a UDT of type _UDT_List_UDT_File
	 */
	public static boolean isListFileUdt(Parameter parameter)
	{
		ArgChecks.notNull(parameter, "parameter");
		return ProcessConstants.AdeptDataType.USERDEFINED == parameter.getDataType()
				&& SystemDataConstants.getUdtNameListUdtOfUdt("File")
						.equals(parameter.getUDTName());
	}

	/**
	 * Checks whether the given question stores the files as plain text.
	 * 
	 * @param survey
	 *            The survey to be inspected. Must not be {@code null}.
	 * @param qName
	 *            The name of the question to be checked.
	 * @return {@code true} if the given question stores the files as plain text, {@code false}
	 *         otherwise.
	 */
	public static boolean isStoreDataAsTextFileQuestion(JSONObject survey, String qName)
	{
		Question q = getQuestionByName(survey, qName);
		return null != q && q.isStoreDataAsTextFileQuestion();
	}

	/**
	 * Gets the String or String[] compatible type of questions. Currently those are Text, Dropdown,
	 * Radiogroup, Comment, Image Picker and Expression.
	 * 
	 * @return all SurveyJS question types that work with String or String[]
	 */
	public static Collection<String> getStringCompatibleTypes()
	{
		// A fresh mutable set is built on each call, so a caller that changes it does not affect
		// other callers.
		Collection<String> ret = new HashSet<>(6);
		ret.add("text");
		ret.add("dropdown");
		ret.add("radiogroup");
		ret.add("comment");
		ret.add("imagepicker");
		ret.add("expression");

		return ret;
	}

	/**
	 * Returns the question where the 'name' attribute has the given value.
	 * 
	 * @param survey
	 *            The survey to be inspected. Must not be {@code null}.
	 * @param name
	 *            The name to match. May be {@code null}.
	 * @return The question or {@code null} if it does not exist.
	 */
	public static Question getQuestionByName(JSONObject survey, String name)
	{
		ArgChecks.notNull(survey, "survey");

		JSONObject ret = null;
		if (null != name)
		{
			// Elements without a name, such as panels, never match.
			ret = findElement(survey, element -> name.equals(element.optString("name", null)));
		}

		return null != ret ? new Question(ret) : null;
	}

	/**
	 * Finds the first element that satisfies the given predicate.
	 * 
	 * @param survey
	 *            The survey to be inspected. Must not be {@code null}.
	 * @param matcher
	 *            The predicate of the search. Must not be {@code null}.
	 * @return The found element or {@code null} if no element matches.
	 */
	public static JSONObject findElement(JSONObject survey, Predicate<JSONObject> matcher)
	{
		ArgChecks.notNull(survey, "survey");
		ArgChecks.notNull(matcher, "matcher");

		// A one-element array, because the lambda can only capture effectively final locals.
		// Returning true stops the walk, so this holds the first match in visit order.
		JSONObject[] res = new JSONObject[1];
		SurveyJsTools.visitSurveyElements(survey, element ->
		{
			boolean ret = matcher.test(element);
			if (ret)
			{
				res[0] = element;
			}
			return ret;
		});

		return res[0];
	}

	/**
	 * See {@link #visitSurveyElements(JSONObject, Function)}.
	 * 
	 * @param survey
	 *            The survey to be inspected. Must not be {@code null}.
	 * @param visitor
	 *            The visitor. Must not be {@code null}.
	 */
	public static void visitSurveyElements(JSONObject survey, Consumer<JSONObject> visitor)
	{
		ArgChecks.notNull(survey, "survey");
		ArgChecks.notNull(visitor, "visitor");

		// Always returning false makes the walk visit every element.
		SurveyJsTools.visitSurveyElements(survey, element ->
		{
			visitor.accept(element);
			return false;
		});
	}

	/**
	 * Visits all survey elements (e.g. questions, panels, matrix columns etc.). The visitor
	 * receives these elements and returns {@code true} if SurveyJsTools should stop the search at
	 * that element and terminate the method's execution or {@code false} otherwise.
	 * 
	 * @param survey
	 *            The survey to be inspected. Must not be {@code null}.
	 * @param visitor
	 *            The visitor. Must not be {@code null}.
	 * 
	 * @return {@code true} if the visitor has returned {@code true} on at least one element,
	 *         {@code false} otherwise.
	 */
	public static boolean visitSurveyElements(JSONObject survey, Function<JSONObject, Boolean> visitor)
	{
		ArgChecks.notNull(survey, "survey");
		ArgChecks.notNull(visitor, "visitor");

		boolean ret = false;
		// "pages" is required: getJSONArray throws JSONException if it is missing, and a page that
		// is not an object throws ClassCastException.
		for (Object page : survey.getJSONArray("pages"))
		{
			ret = visitElementContainer((JSONObject) page, "elements", visitor);
			if (ret)
			{
				break;
			}
		}

		return ret;
	}

	/**
	 * A missing array is treated as empty and yields false.
	 */
	protected static boolean visitElementContainer(JSONObject surveyContainer, String elementName,
			Function<JSONObject, Boolean> visitor)
	{
		boolean ret = false;
		if (surveyContainer.has(elementName))
		{
			for (Object element : surveyContainer.getJSONArray(elementName))
			{
				ret = SurveyJsTools.visitQuestion((JSONObject) element, visitor);
				if (ret)
				{
					break;
				}
			}
		}

		return ret;
	}

	protected static boolean visitQuestion(JSONObject surveyElement,
			Function<JSONObject, Boolean> visitor)
	{
		boolean ret = false;
		// Matrix columns carry "cellType" instead of "type".
		String type = surveyElement.optString("type", null);
		if (null == type)
		{
			type = surveyElement.optString("cellType", null);
		}
		// Children are visited before the element itself, so a match inside a panel is found
		// before the panel. Only elements with a type or cellType ever reach the visitor.
		if (null != type)
		{
			if ("panel".equals(type))
			{
				ret = visitElementContainer(surveyElement, "elements", visitor);
			}
			else if ("paneldynamic".equals(type))
			{
				ret = visitElementContainer(surveyElement, "templateElements", visitor);
			}
			else if ("matrixdynamic".equals(type) || "matrixdropdown".equals(type))
			{
				ret = visitElementContainer(surveyElement, "columns", visitor);
			}
			else
			{
				// Other typed elements may hold nested "questions". If that array is absent, this
				// does nothing.
				ret = visitElementContainer(surveyElement, "questions", visitor);
			}

			if (!ret)
			{
				ret = visitor.apply(surveyElement);
			}
		}
		else
		{
			// An untyped element is never passed to the visitor. Only its "questions" array is
			// descended into.
			ret = visitElementContainer(surveyElement, "questions", visitor);
		}

		return ret;
	}

	/**
	 * Checks whether there is a survey definition set in the given configuration.
	 * 
	 * @param conf
	 *            The configuration to check.
	 * @return {@code true} if there is a survey definition, {@code false} otherwise.
	 */
	public static boolean isSurveyConfigured(ActivityConfiguration conf)
	{
		// An empty definition string counts as not configured.
		return StringTools.hasValue(conf.getString(CONF_SURVEY_DEFINITION)) || null != conf.getURI(CONF_SURVEY_DEFINITION_URL);
	}

	/**
	 * Returns true if the <b>given</b> activity is considered generated, that is its operation is
	 * the generated one or its executable component is a (generated) form.
	 * 
	 * @param activity
	 *            The activity to be inspected
	 * @return {@code true} if this activity is considered to be generated, {@code false} otherwise.
	 */
	public static boolean isGenerated(AbstractActivity activity)
	{
		String operationName = activity.getOperationName();
		// Besides the generated operation, two fixed form component names also count as generated.
		return isGenerated(operationName) || activity.getExecutableComponentName().equals("de.bellero.form.Form") || activity.getExecutableComponentName().equals("de.bellero.form.GeneratedForm");
	}

	/**
	 * Returns true if a given operation describes a generated activity
	 * 
	 * @param operationName
	 *            The name of the operation that should be checked
	 * @return true if the given operation is the generated operation
	 */
	public static boolean isGenerated(String operationName)
	{
		// operationName must not be null, since equals is called on it.
		return operationName.equals(OP_GENERATED);
	}

}
