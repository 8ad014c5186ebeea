/*
 * Keeps the file values shown in SurveyJS file questions and turns them back into file UDTs when
 * answers come back. createFileJson and createFileArray store the FileUDT, or list of them, under
 * the question name in two maps and build the SurveyJS file JSON, with a base64 data URI as
 * content when inline is set. For returned answers, isInlinedFileValue decides whether the data
 * travels inside the answer. If it does, getFileUdt and getFilesListUdt decode it through
 * fileQuestionToFileUdt; otherwise they fall back to the stored objects. writeFileUdts writes
 * stored, non-inlined values to output parameters, and restoreWrittenFileUdts refills both maps
 * from those outputs, so all these calls share the two maps.
 */
package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractFileHandler
{
    protected final Logger logger;
    /**
     * Keyed by question name. After restoreWrittenFileUdts a value may be null, but the key still
     * marks the question as a single-file question for getFileUdt and writeFileUdts.
     */
    protected final Map<String, FileUDT> fileUdts;
    /**
     * Same key rule as fileUdts, for multi-file questions; values may be null after a restore.
     */
    protected final Map<String, List<FileUDT>> fileUdtLists;
    
    public AbstractFileHandler(Logger logger)
    {
        this.logger = logger;
        fileUdts = new HashMap<>();
        fileUdtLists = new HashMap<>();
    }
    
    public JSONObject createFileJson(String qName, boolean inline, FileUDT value)
    {
        // Storing the value first lets getFileUdt and writeFileUdts return it later when the
        // answer is not inlined.
        fileUdts.put(qName, value);
        JSONObject ret = createSurveyJsFileValue(value, inline);
        return ret;
    }
    
    
    public JSONArray createFileArray(String qName, boolean inline, ListUdt listUdt)
    {
        List<FileUDT> fileUdtList= new ArrayList<>();
        JSONArray jArr = new JSONArray();
        
        for (Serializable element : listUdt.getList()) {
            // Every list element is cast to UDTValue, so any other element type throws
            // ClassCastException.
            FileUDT fileUdt = new FileUDT((UDTValue) element);
            
            JSONObject fileJson = createSurveyJsFileValue(fileUdt, inline);
            jArr.put(fileJson);
            fileUdtList.add(fileUdt);
        }
        
        // An existing entry for the same question name is replaced, not merged.
        fileUdtLists.put(qName, fileUdtList);
        return jArr;
    }
    
    
    protected JSONObject createSurveyJsFileValue(FileUDT fileUdt, boolean inline)
    {
        JSONObject fileJson = new JSONObject();
        fileJson.put("name", fileUdt.getFileName());
        fileJson.put("type", fileUdt.getMimeType());
        
        // For mime type "image/png" the content is "data:image/png;base64," followed by the
        // encoded bytes. A null mime type gives "data:;base64,...", which fileQuestionToFileUdt
        // still parses, with an empty mime type.
        if (inline) {
            StringBuilder sb = new StringBuilder();
            sb.append("data:");
            if (fileUdt.getMimeType() != null) {
                sb.append(fileUdt.getMimeType());
            }
            sb.append(";base64,");
            sb.append(Base64.encodeBytes(fileUdt.getData()));
            String content = sb.toString();
            fileJson.put("content", content);
        }
        
        return fileJson;
    }
    
    
    /**
     * Act-file questions will return a {@link JSONObject} containing several
     * information about the uploaded file. If the answer is still (onValueChanged is 
     * triggered when writing json arrays in the file) inlined in the json object, the 
     * necessary information are available. This will check for inlined information 
     *
     * @param values The values from SurveyJS
     * @param qName The Question name to check
     * @return null if question name does not match a file question, otherwise whether the file data is inlined
     */
    protected Boolean isInlinedFileValue(JSONObject values, String qName)
    {
        Boolean ret = null;
        Object value = values.opt(qName);
        if (null != value) {
            // Only the first array element is inspected; an empty array stays a JSONArray and the
            // result stays null.
            if (value instanceof JSONArray && ((JSONArray) value).length() > 0) {
                value = ((JSONArray) value).get(0);
            }
            if (value instanceof JSONObject) {
                // optString yields an empty string for a missing key, so a file object without
                // content gives false rather than null.
                String content = ((JSONObject) value).optString("content");
                ret = null != content && content.startsWith("data:");
            }
        }
        return ret;
    }
    
    
    /**
     * Act-file questions will return a {@link JSONObject} containing several
     * information about the uploaded file. If the answer is still (onValueChanged is 
     * triggered when writing json arrays in the file) inlined in the json object, the 
     * necessary information are available. This will check for inlined information 
     *
     * @param values The values from SurveyJS
     * @param qName The Question name to check
     * @return null if question name does not match a file question, otherwise whether the file data is inlined
     */
    protected Boolean isInlinedFileValue(Map<String, Object> values, String qName)
    {
        Boolean ret = null;
        Object value = values.get(qName);
        if (null != value) {
            // As in the JSON variant, only the first list entry counts, and an empty list leaves
            // the result null.
            if (value instanceof List && !((List<?>) value).isEmpty()) {
                value = ((List<?>) value).get(0);
            }
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get("content");
                // A map without content gives false, while non-string content leaves the result
                // null.
                if (null == value) {
                    ret = false;
                } else if (value instanceof String) {
                    ret = ((String) value).startsWith("data:");
                }
            }
        } 
        return ret;
    }
    

    /**
     * Used for file act-files which are inlined in the json containing the values
     *
     * @param values The values from SurveyJS
     * @param qName The qName to check
     * @param report The report to add invalid file data to, may be null
     * @return An Xml based file UDT if the survey contains file data for the
     * question name, otherwise return null.
     */
    public UDTValue getFileUdt(Map<String, Object> values, String qName, JSONObject report)
    {
        UDTValue ret = null;
        Boolean inlined = isInlinedFileValue(values, qName);
        // Questions never registered through createFileJson or restoreWrittenFileUdts always yield
        // null, whatever the answer holds.
        if (fileUdts.containsKey(qName)) {
            if (null != inlined && inlined) {
                // Inlined answers are read as a list, and only the first entry is decoded.
                List<?> filesJson = (List<?>) values.get(qName);
                if (0 < filesJson.size()) {
                    try {
                        Map<String, Object> fileJson = (Map<String, Object>) filesJson.get(0);
                        ret = fileQuestionToFileUdt(fileJson).getAsXML();
                    } catch (IOException e) {
                        String msg = String.format("Question '%s' contained invalid file data '%s': %s", qName, filesJson, e.getMessage());
                        logger.log(Level.WARNING, msg, e);
                        if (null != report) {
                            report.put(qName, SurveyJsValidationTools.createReportEntry(msg));
                        }
                    }
                }
            } else {
                // The stored value may be null after a restore, which again gives null.
                FileUDT fudt = fileUdts.get(qName);
                if(null != fudt) {
                    ret = fudt.getAsXML();
                }
            }
        }
        return ret;
    }
    
    
    public ListUdt getFilesListUdt(Map<String, Object> values, String qName, JSONObject report)
    {
        ListUdt ret = null;
        List<FileUDT> list = null;
        Boolean inlined = isInlinedFileValue(values, qName);
        
        if (fileUdtLists.containsKey(qName)) {
            if (null != inlined && inlined) {
                List<?> filesJson = (List<?>) values.get(qName);
                if (0 < filesJson.size()) {
                    list = new ArrayList<>();
                    // A failing entry is skipped, so the result can be shorter than the answer
                    // list. Each failure overwrites the earlier report entry for this question.
                    for (Object fileJson : filesJson) {
                        try {
                            list.add(fileQuestionToFileUdt((Map<String, Object>) fileJson));
                        } catch (IOException e) {
                            String msg = String.format("Question '%s') contained invalid file data '%s': %s", qName, filesJson, e.getMessage());
                            logger.log(Level.WARNING, msg, e);
                            if (null != report) {
                                report.put(qName, SurveyJsValidationTools.createReportEntry(msg));
                            }
                        }
                    }
                }
            } else {
                list = fileUdtLists.get(qName);
            }
        }
        
        if (null != list) {
            // Each FileUDT is converted to its XML form and wrapped in a list typed "File". A null
            // list, for an unregistered question or an empty inlined answer, yields null.
            ret = new ListUdt(CollectionTools.transformList(list, f -> f.getAsXML()), "File");
        }
        
        return ret;
    }
    
    
    protected FileUDT fileQuestionToFileUdt(Map<String, Object> map) throws IOException
    {
        String content = (String) map.get("content");
        // The prefix strip relies on the caller having checked the "data:" prefix through
        // isInlinedFileValue.
        content = content.substring("data:".length());
        // There must be a ';' and a ',' after it. For "data:text/plain;base64,AAAA", the mime type
        // is "text/plain", the encoding is "base64" and the payload is "AAAA".
        if (content.indexOf(';') < 0 || content.indexOf(',', content.indexOf(';')) < 0) {
            throw new IOException("Invalid data URI");
        }
        String mimeType = content.substring(0, content.indexOf(';'));
        content = content.substring(mimeType.length() + 1);
        String dataEncoding = content.substring(0, content.indexOf(','));
        content = content.substring(dataEncoding.length() + 1);
        // Any other encoding only logs a warning; the payload is still base64-decoded below.
        if (0 != dataEncoding.compareToIgnoreCase("base64")) {
            String msg = "File encoding in URI doesn't seem to be Base 64 but '%s', continuing anyway";
            logger.warning(() -> String.format(msg, dataEncoding));
        }
        byte[] data = Base64.decode(content);
        // The name and the stored mime type come from the answer's "name" and "type" fields, not
        // from the URI, and the size is the decoded byte count.
        String filename = (String) map.get("name");
        String mimetype = (String) map.get("type");
        String encoding = null;
        return new FileUDT(data, filename, encoding, mimetype, data.length);
    }
    
    
    public void writeFileUdts(ActivityData actData, JSONObject currentValues)
    {
        /* Write single File Act-Files (if they are not inlined in the current values) */
        for (Map.Entry<String, FileUDT> entry : fileUdts.entrySet()) {
            String qName = entry.getKey();
            // Only questions with an output parameter of the same name are written.
            if (actData.hasOutputParam(qName)) {
                Boolean inlined = isInlinedFileValue(currentValues, qName);
                // Writing needs an answer for the question that is not inlined. A null result,
                // meaning no file answer, skips the question just like an inlined one.
                if (null != inlined && !inlined && null != entry.getValue()) {
                    actData.writeOutputUDT(qName, entry.getValue().getAsXML());
                }
            }
        }

        /* Write File Lists (if they are not inlined in the current values) */
        for (Map.Entry<String, List<FileUDT>> entry : fileUdtLists.entrySet()) {
            String qName = entry.getKey();
            if (actData.hasOutputParam(qName)) {
                Boolean inlined = isInlinedFileValue(currentValues, qName);
                if (null != inlined && !inlined && null != entry.getValue()) {
                    List<FileUDT> value = entry.getValue();
                    
                    try {
                        ListUdt listUdt = new ListUdt(CollectionTools.transformList(value, f -> f.getAsXML()), "File");
                        actData.writeOutputList(entry.getKey(), listUdt);
                    } catch (ApplicationFailedException afe) {
                        if (logger.isLoggable(Level.SEVERE)) {
                            String msg = "Unable to persist File UDT list of output parameter '%s'.";
                            msg = String.format(msg, entry.getKey());
                            logger.log(Level.SEVERE, msg, afe);
                        }
                    }
                }
            }
        }
    }
    
    
    public void restoreWrittenFileUdts(ActivityData actData, JSONObject currentValues)
    {
        for (Parameter parameter : actData.getOutputParams()) {

            String pName = parameter.getName();
            // The "Survey Data" output is not tied to a single question and is skipped.
            if (pName.equals("Survey Data")) {
                continue;
            }
            // The question name comes from the parameter's WRITE configuration entry "Question"
            // and defaults to the parameter name.
            String qName = actData.getParamConfString(
                            ActivityConstants.AccessType.WRITE, pName,
                            "Question", pName);

            if (SurveyJsTools.isFileUdt(parameter)) {
                Boolean inlined = isInlinedFileValue(currentValues, qName);
                FileUDT fudt;
                if (null != inlined && !inlined) {
                    // The Optional guards against a missing output value, so no FileUDT is built
                    // from null.
                    fudt = Optional.ofNullable(actData.readOutputUDT(pName)).map(FileUDT::new).orElse(null);
                } else {
                    fudt = null;
                }
                // The key is stored even with a null value, so later calls still treat the
                // question as a single-file question.
                fileUdts.put(qName, fudt);

            } else if (SurveyJsTools.isListFileUdt(parameter)) {
                Boolean inlined = isInlinedFileValue(currentValues, qName);
                List<FileUDT> fileUdtList = null;
                if (null != inlined && !inlined) {
                    UDTValue udtValue = actData.readOutputUDT(pName);
                    if (null != udtValue) {
                        List<Serializable> list;
                        try {
                            // An unreadable list skips the parameter entirely, leaving no map
                            // entry for that question.
                            list = new ListUdt(udtValue).getList();
                        } catch (IOException | XMLFormatException e) {
                            // unreadable list, skip this parameter
                            continue;
                        }
                        fileUdtList = new ArrayList<>();
                        for (Serializable entry : list) {
                            FileUDT fudt = new FileUDT((UDTValue) entry);
                            fileUdtList.add(fudt);
                        }
                    }
                }
                // As with single files, a null list is stored whenever the answer is inlined,
                // missing or unreadable as a file answer.
                fileUdtLists.put(qName, fileUdtList);
            }
        }
    }
}
