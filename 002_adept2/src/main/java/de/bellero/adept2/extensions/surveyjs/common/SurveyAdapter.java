package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;

import org.json.JSONObject;

/**
 * This class is used to adapt a survey checking the output parameter configurations
 */
public class SurveyAdapter
{
    protected final ActivityData actData;
    protected final String surveyDateFormat;
    
    protected SurveyAdapter(ActivityData actData, String surveyDateFormat)
    {
        this.actData = actData;
        this.surveyDateFormat = surveyDateFormat;
    }
    
    /**
     * Applies specific Survey JS fixtures to the question element based on the underlying
     * parameter configuration.
     * This includes the question type, the questions according parameters as well as
     * whether an according answer is mandatory or read-only.
     *
     * @param surveyElement The JSONObject representing the Question on the survey
     */
    protected void applySurveyFixturesToQuestion(JSONObject surveyElement)
    {
        // Elements without "type" are read through "cellType". The key that was found is reused
        // when the type is overwritten with "datepicker".
        String qName, typeKey;
        typeKey = "type";
        String type = surveyElement.optString(typeKey, null);
        if (null == type) {
            typeKey = "cellType";
            type = surveyElement.optString(typeKey, null);
        }
        // Elements without a name, such as panels, are skipped.
        qName = surveyElement.optString("name", null);
        if (null == qName) {
            return;
        }
        Parameter inputParam = actData.getInputParam(qName); 
        Parameter outputParam = actData.getOutputParam(qName);
        
        boolean hasOutput = null != outputParam;
        boolean hasJsonOutput = actData.hasOutputParam("Survey Data");
        boolean isFloat = (null != inputParam && ProcessConstants.AdeptDataType.FLOAT == inputParam.getDataType()) 
                          || (hasOutput && ProcessConstants.AdeptDataType.FLOAT == outputParam.getDataType());
        
        // FLOAT Input or Output Parameter? => Force decimal input mask
        if (isFloat && "text".equals(type)) {
            // Removing inputType also keeps float questions out of the date branch below.
            surveyElement.remove("inputType");
            surveyElement.put("inputMask", "decimal");
        }
        
        // Question has an input type, possibly date?
        if (surveyElement.has("inputType")) {
            String inputType = surveyElement.getString("inputType");
            
            // Writable text question with date input type
            if ((hasOutput || hasJsonOutput) && "text".equals(type) 
                && "date".equals(inputType)) {
                // Overwrite question type
                surveyElement.put(typeKey, "datepicker");
                // Add format
                surveyElement.put("dateFormat", this.surveyDateFormat);
            }
        }

        // A mandatory output parameter makes the answer required. An answer captured only through
        // "Survey Data" stays editable but optional. The question becomes read-only only when
        // neither output exists.
        if (hasOutput && !outputParam.isOptional()) {
            surveyElement.put("isRequired", true);
        } else if (!hasOutput && !hasJsonOutput) {
            // no output for the question, force readonly
            surveyElement.put("readOnly", true);
        }

        if ("file".equals(type)) {
            surveyElement.put("showPreview", true);
        }
    }
    
    
    protected JSONObject doAdaptSurvey(JSONObject survey)
    {
        SurveyJsTools.visitSurveyElements(survey, this::applySurveyFixturesToQuestion);
        return survey;
    }
    
    
    /**
     * The given survey is modified in place.
     */
    public static void adaptSurvey(SurveyJsActData actData, String surveyDateFormat, JSONObject survey)
    {
        new SurveyAdapter(actData, surveyDateFormat).doAdaptSurvey(survey);
    }
}
