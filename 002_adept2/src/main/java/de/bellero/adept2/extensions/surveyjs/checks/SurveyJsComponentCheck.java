/*
 * Checks a SurveyJS activity's configuration at model-check time and records each problem as a
 * report entry. performCheckSpi skips generated activities and loads the configured survey
 * definition. It then walks every survey element through SurveyJsTools.visitSurveyElements and
 * passes each one to checkSurveyElement, and afterwards checks the Survey Data parameters for each
 * activity-related access type. checkSurveyElement acts only on file questions: it looks up read
 * and write parameters with the question's name and hands the UDT type tests to two helpers that
 * ignore null parameters.
 */
package de.bellero.adept2.extensions.surveyjs.checks;

import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.BUNDLE;
import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.EC_NAME;
import static de.bellero.adept2.extensions.surveyjs.SurveyJsCompConstants.PARAM_SURVEY_DATA;
import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.CheckReport;

import java.util.function.Consumer;

import org.apache.commons.configuration2.Configuration;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A check that walks over all SurveyJS elements and reports invalid configurations.
 */
public class SurveyJsComponentCheck extends AbstractExecutableComponentCheck
{


	private static final String CHECK_ID = "SurveyJS Activity Check";


	/**
	 * Creates a new instance.
	 * 
	 * @param configuration
	 *            The configuration to read from.
	 * @param checkProvider
	 *            The implementation of the provider.
	 * @param registryService
	 *            The registry.
	 */
	public SurveyJsComponentCheck(Configuration configuration,
			AllExecutableComponentChecks checkProvider,
			Registry registryService)
	{
		// Binds this check to activities whose executable component is EC_NAME, reported under
		// CHECK_ID.
		super(EC_NAME, CHECK_ID, checkProvider);
	}


	@Override
	protected void performCheckSpi(AbstractActivity activity)
	{
		// Generated activities are left out entirely, so their Survey Data parameters are not
		// checked either.
		if (SurveyJsTools.isGenerated(activity))
		{
			return;
		}

		JSONObject survey;
		try
		{
			// isSurveyConfigured is asked first, so an unconfigured activity yields null and a
			// NoSurveyDefinitionFound entry rather than the exception loadSurvey throws; an empty
			// definition string with no URL counts as unconfigured.
			survey = SurveyJsTools.isSurveyConfigured(activity.getConfiguration()) ? SurveyJsTools.loadSurvey(activity.getConfiguration()) : null;
			if (null == survey)
			{
				addReportEntry(CheckReport.ResultType.FAILURE, "NoSurveyDefinitionFound",
						BUNDLE);
			}
			else
			{
				Consumer<JSONObject> consumer = element -> SurveyJsComponentCheck.this.checkSurveyElement(activity, element);
				SurveyJsTools.visitSurveyElements(survey, consumer);
			}
		}
		catch (ApplicationFailedException | JSONException e)
		{
			// Load failures, a survey without a pages array and a file question without a name all
			// end up here. The element walk stops at the first such error, but the parameter
			// checks below still run.
			addReportEntry(CheckReport.ResultType.FAILURE, "ErrorParsingSurvey",
					BUNDLE, nonLoc(e.getMessage()));
		}

		// Data parameter checks
		for (ActivityConstants.AccessType at : ActivityConstants.AccessType.activityRelatedValues())
		{
			Parameter p = activity.getParameter(PARAM_SURVEY_DATA, at);
			// A Survey Data parameter that exists and passes the inherited user-defined-type check
			// must also have the UDT name application/json; each failing access type adds its own
			// entry.
			if (null != p && checkParameter(p, at, ProcessConstants.AdeptDataType.USERDEFINED))
			{
				if (!"application/json".equals(p.getUDTName()))
				{
					addReportEntry(CheckReport.ResultType.FAILURE, "SurveyDataParamWrongType",
							BUNDLE, nonLoc(p.getName()), nonLoc(p.getUDTName()));
				}
			}
		}
	}

	protected void checkSurveyElement(AbstractActivity activity, JSONObject element)
	{
		Question q = new Question(element);
		// Panels and matrix columns reach here too, but only file questions need a name.
		if (!"file".equals(q.getType()))
		{
			return;
		}
		// getString throws JSONException for a file question without a name, which performCheckSpi
		// reports as ErrorParsingSurvey.
		String qName = element.getString("name");
		Parameter inputParam = activity.getParameter(qName, ActivityConstants.AccessType.READ);
		Parameter outputParam = activity.getParameter(qName, ActivityConstants.AccessType.WRITE);
		boolean hasOutput = outputParam != null;
		boolean hasInput = inputParam != null;
		if ("file".equals(q.getType()))
		{
			// Storing data as text gives only an INFO entry, yet it is what allows a file question
			// to have no parameter at all further down.
			boolean isStoreDataAsText = q.isStoreDataAsTextFileQuestion();
			if (isStoreDataAsText)
			{
				addReportEntry(CheckReport.ResultType.INFO,
						"FileQuestionStoreDataAsTextWarning", BUNDLE,
						nonLoc(qName));
			}

			// Check if we have an associated UDT
			if (hasOutput || hasInput)
			{
				// Either parameter may be null. Example: for question cv with isListFileQuestion
				// true, a write parameter cv of UDT File fails and is reported by name, while a
				// read parameter of the list-of-File UDT passes.
				if (q.isListFileQuestion())
				{
					checkListFileUdtParam(outputParam);
					checkListFileUdtParam(inputParam);
				}
				else
				{
					checkFileUdtParam(outputParam);
					checkFileUdtParam(inputParam);
				}
			}
			else
			{
				// If no UDT was specified, then the data must be set to be stored as plain text...
				if (!isStoreDataAsText)
				{
					addReportEntry(CheckReport.ResultType.FAILURE,
							"FileQuestionNeedsUdtParameter", BUNDLE,
							nonLoc(qName));
				}
			}
		}
	}

	/**
	 * Null is accepted so that both read and write parameters can be passed unconditionally; a
	 * wrong type reuses the missing-parameter key, with the parameter name as argument.
	 */
	protected void checkFileUdtParam(Parameter param)
	{
		if (null != param && !SurveyJsTools.isFileUdt(param))
		{
			addReportEntry(CheckReport.ResultType.FAILURE, "FileQuestionNeedsUdtParameter",
					BUNDLE, nonLoc(param.getName()));
		}
	}

	protected void checkListFileUdtParam(Parameter param)
	{
		if (null != param && !SurveyJsTools.isListFileUdt(param))
		{
			addReportEntry(CheckReport.ResultType.FAILURE, "FileQuestionNeedsUdtParameter",
					BUNDLE, nonLoc(param.getName()));
		}
	}
}
