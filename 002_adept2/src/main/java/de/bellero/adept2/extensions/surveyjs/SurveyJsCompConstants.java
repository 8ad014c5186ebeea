package de.bellero.adept2.extensions.surveyjs;

/**
 * Names shared between process models, activity configurations and the SurveyJS data exchanged
 * with the form. Every value is matched by exact string equality, so renaming one breaks existing
 * models or the form data. An inline definition under CONF_SURVEY_DEFINITION takes precedence over
 * CONF_SURVEY_DEFINITION_URL when a survey is loaded. Activities whose operation equals
 * OP_GENERATED are treated as generated and skipped by the component check. The SV_META_DATA_
 * values are JSON keys in the survey data, for example the agent locale under "agent" then
 * "locale".
 */
public class SurveyJsCompConstants
{


	/**
	 * The executable components name.
	 */
	public static final String EC_NAME = "de.bellero.form.SurveyJS";

	/**
	 * The operations name.
	 */
	public static final String OP_NAME = "Survey";

	/**
	 * The name of the operation for generated forms.
	 */
	public static final String OP_GENERATED = "Generated";

	/**
	 * The bundle containing the info text.
	 */
	public static final String BUNDLE = "de.bellero.adept2.extensions.surveyjs.SurveyJsBundle";


	// Parameter names

	/**
	 * The survey data.
	 */
	public static final String PARAM_SURVEY_DATA = "Survey Data";


	// Configuration parameter names

	/**
	 * The full survey definition in JSON format.
	 */
	public static final String CONF_SURVEY_DEFINITION = "Survey Definition";

	/**
	 * The URL of a file that contains the survey definition in JSON format.
	 */
	public static final String CONF_SURVEY_DEFINITION_URL = "Survey Definition URL";

	/**
	 * Whether the surveyJS designer settings should be used with this survey.
	 */
	public static final String CONF_USE_WEB_FORM_DESIGN = "Use Web Form Design";

	/**
	 * Whether to show an 'Abort' button that the user can always click to abort the activity.
	 */
	public static final String CONF_SHOW_ABORT_BUTTON = "Show Abort Button";


	// Configurations from different 'View As' options, which are part of the multi survey configuration

	/**
	 * Configurations are separated by questions.
	 */
	public static final String PARAM_CONF_QUESTION = "Question";

	/**
	 * Configurations are within columns of the ToDo-List.
	 */
	public static final String PARAM_CONF_COLUMN = "Column";

	/**
	 * Configurations are for different pages.
	 */
	public static final String PARAM_CONF_SECTION = "Section";

	/**
	 * Configurations are for different Activity Instances.
	 */
	public static final String PARAM_CONF_POSITION = "Position";

	/**
	 * Configurations are for different columns if started out of the ToDo-List table.
	 */
	public static final String PARAM_CONF_COLUMNS = "Columns";

	/**
	 * Configurations are for different lines.
	 */
	public static final String PARAM_CONF_LINES = "Lines";

	/**
	 * Configurations are per Activity Instance
	 */
	public static final String PARAM_CONF_SELECT = "Select";

	/**
	 * Preselect configuration.
	 */
	public static final String PARAM_CONF_SELECT_PRESELCT = "Preselect";


	/**
	 * Configurations for the SelectItem
	 */
	public static final String PARAM_CONF_CHECK_DEFAULT = "CheckBoxDefault";

	/**
	 * Browser URL configuration.
	 */
	public static final String PARAM_CONF_BROWSER_URL = "BrowserURL";

	/**
	 * Configurations are for different AIs presented in a table.
	 */
	public static final String PARAM_CONF_TABLE = "Table";


	// Fields within SurveyJS data

	/**
	 * Survey metadata key.
	 */
	public static final String SV_META_DATA_SURVEY = "survey";

	/**
	 * Data key within a survey.
	 */
	public static final String SV_META_DATA_DATA = "data";

	/**
	 * AI Name key.
	 */
	public static final String SV_META_DATA_ACT_INST_NAME = "name";

	/**
	 * AI construct key.
	 */
	public static final String SV_META_DATA_ACT_INST = "activityInstance";

	/**
	 * UseWebFormDesign key.
	 */
	public static final String SV_META_DATA_USE_WEB_FORM_DESIGN = "useWebFormDesign";

	/**
	 * ShowAbortButton key.
	 */
	public static final String SV_META_DATA_SHOW_ABORT_BUTTON = "showAbortButton";

	/**
	 * IsViewOnly key.
	 */
	public static final String SV_META_DATA_IS_VIEW_ONLY = "isViewOnly";

	/**
	 * Agent key.
	 */
	public static final String SV_META_DATA_AGENT = "agent";

	/**
	 * Locale key within agent under metadata.
	 */
	public static final String SV_META_DATA_AGENT_LOCALE = "locale";
}
