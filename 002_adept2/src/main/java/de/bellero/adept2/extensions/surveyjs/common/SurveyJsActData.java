package de.bellero.adept2.extensions.surveyjs.common;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.model.Question;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.JsonUdtValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements mapping of ADEPT input and output parameter values to and from SurveyJs JSON.
 */
public class SurveyJsActData extends ActivityData {

	protected JSONObject survey;
	/**
	 * Becomes true only through setAdaptedSurvey. The survey passed to a constructor can still be
	 * replaced once.
	 */
	protected boolean surveySetFinally;

	/**
	 * Maps a table question name to the array of row objects being built for it, per thread.
	 */
	protected final ThreadLocal<Map<String, JSONArray>> readTables = new ThreadLocal<>();
	
	/**
	 * Collects validation entries while checkAndWriteParameters runs on this thread. Outside it
	 * the getters find no report and drop their messages.
	 */
	protected final ThreadLocal<JSONObject> outParamReport = new ThreadLocal<>();

	/**
	 * Shared by all conversions here, so per the constructor note each thread needs its own
	 * instance.
	 */
	protected final DateFormat javaDateFormat;
	
	protected final AbstractFileHandler fileHandler;

	/**
	 * 
	 * @param actData
	 *            The activity data in ADEPT terminology which we enhance
	 *            further.
	 * @param javaDateFormat
	 *            See {@link SurveyJsTools#getJavaDateFormat()}. Note, that
	 *            {@link DateFormat} is not thread save so always use a separate
	 *            instance per thread.
	 * @param survey
	 *            The instance of {@link JSONObject} which is by convention
	 *            the model.json.
	 * @param fileHandler
	 *            Implementation of {@link AbstractFileHandler}, for your file
	 *            handling requirements.
	 */
	public SurveyJsActData(ActivityData actData, DateFormat javaDateFormat, JSONObject survey,
			AbstractFileHandler fileHandler) {
		super(actData);
		this.javaDateFormat = ArgChecks.notNull(javaDateFormat, "javaDateFormat");
		this.survey = ArgChecks.notNull(survey, "survey");
		this.surveySetFinally = false;
		// Not checked for null. It is dereferenced only for file and file-list parameters.
		this.fileHandler = fileHandler;
	}

	/**
	 * 
	 * @param actInst
	 *            See {@link ActivityData#ActivityData(ActivityInstance, DataContext, Logger)}.
	 * @param dc     
	 *            See {@link ActivityData#ActivityData(ActivityInstance, DataContext, Logger)}.
	 * @param logger    
	 *            See {@link ActivityData#ActivityData(ActivityInstance, DataContext, Logger)}.
	 * @param javaDateFormat
	 *            See {@link SurveyJsTools#getJavaDateFormat()}. Note, that
	 *            {@link DateFormat} is not thread save so always use a separate
	 *            instance per thread.
	 * @param survey
	 *            The instance of {@link JSONObject} which is by convention
	 *            the model.json.
	 * @param fileHandler
	 *            Implementation of {@link AbstractFileHandler}, for your file
	 *            handling requirements.
	 */
	public SurveyJsActData(ActivityInstance actInst, DataContext dc, DateFormat javaDateFormat, JSONObject survey,
			AbstractFileHandler fileHandler, Logger logger) {
		super(actInst, dc, logger);
		this.javaDateFormat = ArgChecks.notNull(javaDateFormat, "javaDateFormat");
		this.survey = ArgChecks.notNull(survey, "survey");
		this.surveySetFinally = false;
		this.fileHandler = fileHandler;
	}

	/**
	 * Stores the model.json which is to use for read/write operations on parameter values.
	 * @param survey Activity instance specific model.json which is to use for read/write operations on 
	 * parameter values.
	 */
	public void setAdaptedSurvey(JSONObject survey) {
		// Only one adapted survey per instance: a second call throws, even with the same object.
		if (surveySetFinally) {
			throw new IllegalStateException("The survey definition can not be changed.");
		}
		this.survey = survey;
		this.surveySetFinally = true;
	}

	@Override
	public ProcessModelParameter getInputParam(String qName) {
		ProcessModelParameter ret = super.getInputParam(qName);
		if (null != ret) {
			return ret;
		}
		// Falls back to an input parameter whose "Question" configuration equals the name. The
		// first match in getInputParams order wins, and the result is null if there is none.
		for (ProcessModelParameter p : getInputParams()) {
			if (qName
					.equals(this.getParamConfString(AccessType.READ, p.getName(), "Question", null))) {
				return p;
			}
		}
		return ret;
	}

	/**
	 * Subclasses can override this method with a different conversion result.
	 * 
	 * @param param
	 *            The parameter for which to provide a NULL value.
	 * @param output
	 *            If this method is providing a parameter for reading or writing
	 *            it and parameter options like "storeAsTextFile" which depend on
	 *            that can be interpreted.
	 * @return Returns {@link JSONObject#NULL}.
	 */
	public Object toNativeNull(ProcessModelParameter param, boolean output) {
		// getInputParamValues drops values equal to JSONObject.NULL, so null inputs are left out
		// of its result.
		return JSONObject.NULL;
	}

	/**
	 * Subclasses can override this method with a different conversion result.
	 * 
	 * @param value
	 *            The Java type value to convert.
	 * @param parameter
	 *            The parameter for which to provide a Boolean.
	 * @param output
	 *            If this method is providing a parameter for reading or writing
	 *            it and parameter options like "storeAsTextFile" which depend on
	 *            that can be interpreted.
	 * @return Returns the value as {@link String} in common {@link Object} return type.
	 */
	public Object booleanToNativeTypedValue(Boolean value, ProcessModelParameter parameter, boolean output) {
		// Rendered as text, for example true gives "true". getBoolean accepts both the Boolean and
		// the string form.
		return Boolean.toString(value);
	}

	/**
	 * Subclasses can override this method with a different conversion result.
	 * 
	 * @param value
	 *            The Java type value to convert.
	 * @param parameter
	 *            The parameter for which to provide a {@link Long}.
	 * @param output
	 *            If this method is providing a parameter for reading or writing
	 *            it and parameter options like "storeAsTextFile" which depend on
	 *            that can be interpreted.
	 * @return Returns in common {@link Object} retun type.
	 */
	public Object integerToNativeTypedValue(Long value, ProcessModelParameter parameter, boolean output) {
		// For example 7 gives "7". getLong accepts both a Number and a decimal string.
		return Long.toString(value);
	}

	/**
	 * Subclasses can override this method with a different conversion result.
	 * 
	 * @param value
	 *            The Java type value to convert.
	 * @param parameter
	 *            The parameter for which to provide a {@link Double}.
	 * @param output
	 *            If this method is providing a parameter for reading or writing
	 *            it and parameter options like "storeAsTextFile" which depend on
	 *            that can be interpreted.
	 * @return Returns in common {@link Object} retun type.
	 */
	public Object floatToNativeTypedValue(Double value, ProcessModelParameter parameter, boolean output) {
		// For example 2.5 gives "2.5".
		return Double.toString(value);
	}

	/**
	 * Subclasses can override this method with a different conversion result.
	 * 
	 * @param value
	 *            The Java type value to convert.
	 * @param param
	 *            The parameter for which to provide a {@link Date}.
	 * @param output
	 *            If this method is providing a parameter for reading or writing
	 *            it and parameter options like "storeAsTextFile" which depend on
	 *            that can be interpreted.
	 * @return Returns in common {@link Object} retun type.
	 */
	public Object dateToNativeTypedValue(Date value, ProcessModelParameter param, boolean output) {
		// Text in javaDateFormat. getDate parses with the same instance.
		return javaDateFormat.format(value);
	}

	/**
	 * Subclasses can override this method with a different conversion result.
	 * 
	 * @param value
	 *            The Java type value to convert.
	 * @param parameter
	 *            The parameter for which to provide a {@link URI}.
	 * @param output
	 *            If this method is providing a parameter for reading or writing
	 *            it and parameter options like "storeAsTextFile" which depend on
	 *            that can be interpreted.
	 * @return Returns in common {@link Object} retun type.
	 */
	public Object uriToNativeTypedValue(URI value, ProcessModelParameter parameter, boolean output) {
		// Non-ASCII characters are percent-escaped, for example "ä" in a path becomes "%C3%A4".
		return value.toASCIIString();
	}

	/**
	 * Subclasses can override this method with a different conversion result.
	 * 
	 * @param value
	 *            The Java type value to convert.
	 * @param param
	 *            The parameter for which to provide the converted {@link UDTValue}.
	 * @param output
	 *            If this method is providing a parameter for reading or writing
	 *            it and parameter options like "storeAsTextFile" which depend on
	 *            that can be interpreted.
	 * @return Returns in common {@link Object} retun type. For a single file
	 *         UDT a {@link JSONObject} is returned, for a list UDT a
	 *         {@link JSONArray} (or {@code null} if no table storage is
	 *         available). For other UDTs {@code null} is returned.
	 */
	public Object userdefinedToNativeTypedValue(UDTValue value, ProcessModelParameter param, boolean output) {
		Object ret = null;
		String udtName = param.getUDTName();
		String pName = param.getName();
		// Parameter is a file UDT?
		if (udtName.equals("File")) {
			// which question obtains its value?
			String qName = getParamConfString(AccessType.READ, pName, "Question",
					pName);
			// Whether the file is stored inline as text comes from the question's definition in
			// the survey.
			boolean inline = SurveyJsTools.isStoreDataAsTextFileQuestion(survey, qName);
			// Create file property for a single file.
			ret = fileHandler.createFileJson(qName, inline, new FileUDT(value));
		} else
		// Parameter is a list UDT?
		if (udtName.startsWith("List")) {
			ListUdt listUdt;
			try {
				listUdt = new ListUdt(value);
			} catch (IOException | XMLFormatException e) {
				String msg = String.format("Unable to parse List UDT: %s", e.getMessage());
				// An unreadable list value aborts the activity instead of producing a report
				// entry.
				throw new ApplicationFailedException(msg, "List UDT Input Error", 123009);
			}
			// Get inner type of list UDT:
			Pair<AdeptDataType, String> innerType = listUdt.getInnerType();
			JSONArray jArr = null;
			// Does the parameter have an inner file UDT?
			if ("File".equals(innerType.getSecond())) {
				// which question obtains its value?
				String qName = getParamConfString(AccessType.READ, pName, "Question",
						pName);
				boolean inline = SurveyJsTools.isStoreDataAsTextFileQuestion(survey, qName);
				// Create file property for a list of files.
				jArr = fileHandler.createFileArray(qName, inline, listUdt);
			}
			// Should be a list of primitive type entries:
			else {
				// We need both, the table question name which we create, and the column name for our inner loop.
				String qName = requireParamConfString(AccessType.READ, pName,
						"Question");
				String colName = requireParamConfString(AccessType.READ, pName,
						"Column");
				// Table storage exists only while getInputParamValues runs. At any other time a
				// list of primitive values converts to null. Several list parameters naming the
				// same question share one array, and each fills its own column. For example, A
				// (column "x", 3 values) and B (column "y", 2 values) give 3 rows: rows 0 and 1
				// hold x and y, and row 2 holds only x.
				Map<String, JSONArray> tables = readTables.get();
				if (null != tables) {
					jArr = tables.get(qName);
					if (null == jArr) {
						jArr = new JSONArray();
						tables.put(qName, jArr);
					}
					List<Serializable> list = listUdt.getList();
					for (int i = 0; i < list.size(); i++) {
						JSONObject row;
						// Reuses the row an earlier parameter created at this index, so columns
						// are merged rather than rows appended.
						if (jArr.length() > i) {
							row = jArr.getJSONObject(i);
						} else {
							row = new JSONObject();
							jArr.put(i, row);
						}
						Object o = list.get(i);
						//	Convert to native type
						if (null == o) {
							// With the default toNativeNull the cell holds JSON null instead of
							// being left out, so every listed position still shows in its row.
							o = toNativeNull(param, output);
						} else if (o instanceof Boolean) {
							o = booleanToNativeTypedValue((Boolean) o, param, output);
						} else if (o instanceof Long) {
							o = integerToNativeTypedValue((Long) o, param, output);
						} else if (o instanceof Double) {
							o = floatToNativeTypedValue((Double) o, param, output);
						} else if (o instanceof Date) {
							o = dateToNativeTypedValue((Date) o, param, output);
						} else if (o instanceof URI) {
							o = uriToNativeTypedValue((URI) o, param, output);
						} else if (o instanceof UDTValue) {
							// Nested UDTs recurse. A file UDT yields a JSONObject, a list yields a
							// JSONArray, and any other UDT yields null.
							o = userdefinedToNativeTypedValue((UDTValue) o, param, output);
						} else if (!(o instanceof String)) {
							if (logger.isLoggable(Level.WARNING)) {
								String msg = "Could not convert object '%s' of type '%s' to native type." + 
										" Storing this type directly in the parameter JSON but" + 
										" some operations may fail.";
								msg = String.format(msg, o, o.getClass());
								logger.warning(msg);
							}
						}
						//	Overwrite existing cell or create new
						row.put(colName, o);
					}
				}
			}
			// For file lists this comes from the file handler. For primitive lists it is null when
			// no table storage is set.
			ret = jArr;
		}
		return ret;
	}
	
	/**
	 * Marshals all relevant input parameters to native JSON.
	 * 
	 * @return The input parameter values as JSON object keyed by question name.
	 */
	public JSONObject getInputParamValues() {
		JSONObject ret = null;
		// Check if we can get the survey data:
		if (hasInputParam("Survey Data") && hasInputValue("Survey Data")) {
			// OK, so we can simple de-serialise the JSON UDT value:
			ret = JsonUdtValue
					.fromUDTValue(readInputUDT("Survey Data"));
		} else {
			// Maybe, survey data is null or not mapped at all. 
			// Create an empty JSON object:
			ret = new JSONObject();
		}
		// Create thread safe storage for tables.
		readTables.set(new HashMap<>());
		try {
			// Add all primitive parameters to our object (list parameters are added in the meantime):
			for (Parameter param : getInputParams()) {
				String pName = param.getName();
				// Is the parameter the survey data parameter:
				if (pName.equals("Survey Data")) {
					// Skip, as we already used it to initialise our object above.
					continue;
				}
				String qName = getParamConfString(AccessType.READ, pName, "Question",
						pName);
				Object inputValue = getInputValue(pName);
				//	Put value into JSON if it is non-null
				if (inputValue != null && inputValue != JSONObject.NULL) {
					ret.put(qName, inputValue);
				}
			}
			//	Tables read
			Map<String, JSONArray> tables = readTables.get();
			// Tables are added after the single parameters, so a table overwrites any key of the
			// same name set by them or by "Survey Data".
			for (Entry<String,JSONArray> entry : tables.entrySet()) {
				ret.put(entry.getKey(), entry.getValue());
			}
		} finally {
			// Removed in finally so a reused thread never sees tables from an earlier call, even
			// after an exception.
			readTables.remove();
		}
		return ret;
	}

	@Override
	public ProcessModelParameter getOutputParam(String qName) {
		ProcessModelParameter ret = super.getOutputParam(qName);
		if (null != ret) {
			return ret;
		}
		// Same fallback for outputs, using the WRITE configuration.
		for (ProcessModelParameter p : getOutputParams()) {
			if (qName.equals(
					this.getParamConfString(AccessType.WRITE, p.getName(), "Question", null))) {
				return p;
			}
		}
		return ret;
	}

	protected String getSimpleType(Map<String, Object> values, Parameter param, String name, boolean output,
			boolean checkMandatory) {
		String ret = null;
		// A present value must be a String, since any other non-null type fails the cast with
		// ClassCastException.
		if (values.containsKey(name) && null != values.get(name)) {
			ret = (String) values.get(name);
		} else {
			//	Add error warning that the parameter is not optional:
			if (checkMandatory && output && !param.isOptional()) {
				JSONObject report = outParamReport.get();
				if (null != report) {
					report.put(name, SurveyJsValidationTools.createReportEntry("A value is required"));
				}
			}
		}
		return ret;
	}

	protected Boolean getBoolean(Map<String, Object> values, Parameter param, String name, boolean output,
			boolean checkMandatory) {
		Boolean ret = null;
		// Check if the question is a Checkbox. This question type requires special handling.
		Question question = SurveyJsTools.getQuestionByName(survey, name);
		String type = question.getType();
		Object object = values.get(name);
		// Handle Checkbox question in a special way:
		if ("checkbox".equals(type)) {
			List<String> choices = question.getChoices();
			// If only one checkbox is defined, we will interpret the value as Boolean:
			if (null != choices && 1 == choices.size()) {
				// The checkbox is checked.
				ret = (object != null && 
						object instanceof List &&
						1 == ((List<?>) object).size());
			}
		}
		if (null == ret) {
			// Fallback or default handling for all questions (including those types of Checkbox questions
			// which were handled above).
			if ((object instanceof Boolean)) {
				// A non-Boolean value is parsed as text. Only "true", in any letter case, gives
				// true, and any other string gives false.
				ret = (Boolean) object;
			} else {
				String booleString = getSimpleType(values, param, name, output, checkMandatory);
				if (null != booleString) {
					ret = Boolean.parseBoolean(booleString);
				}
			}
		}
		return ret;
	}

	protected Long getLong(Map<String, Object> values, Parameter param, String name, boolean output,
			boolean checkMandatory) {
		Long ret = null;
		Object object = values.get(name);
		// Numbers are truncated: 3.9 gives 3. A string goes through Long.parseLong, so "3.9"
		// throws NumberFormatException.
		if (object instanceof Number) {
			ret = ((Number) object).longValue();
		} else {
			String longString = getSimpleType(values, param, name, output, checkMandatory);
			if (null != longString) {
				ret = Long.parseLong(longString);
			}
		}
		return ret;
	}

	protected Double getDouble(Map<String, Object> values, Parameter param, String name, boolean output,
			boolean checkMandatory) {
		Double ret = null;
		Object object = values.get(name);
		if (object instanceof Number) {
			ret = ((Number) object).doubleValue();
		} else {
			String doubleString = getSimpleType(values, param, name, output, checkMandatory);
			if (null != doubleString) {
				ret = Double.parseDouble(doubleString);
			}
		}
		return ret;
	}

	protected String getString(Map<String, Object> values, Parameter param, String name, boolean output,
			boolean checkMandatory) {
		return getSimpleType(values, param, name, output, checkMandatory);
	}

	protected Date getDate(Map<String, Object> values, Parameter param, String name, boolean output,
			boolean checkMandatory) {
		Date ret = null;
		String dateString = getSimpleType(values, param, name, output, checkMandatory);
		if (null != dateString) {
			try {
				// The same format as dateToNativeTypedValue, so written dates parse back. A parse
				// failure yields null plus a report entry, not an exception.
				ret = javaDateFormat.parse(dateString);
			} catch (ParseException e) {
				String msg = String.format(
						"Parameter '%s' (question: '%s') is not a valid date '%s', cause: %s", 
						param.getName(), name, dateString, e.getMessage());
				logger.log(Level.WARNING, msg, e);
				// We add a validation error:
				JSONObject report = outParamReport.get();
				if (null != report) {
					report.put(name, SurveyJsValidationTools.createReportEntry(msg));
				}
			}
		}
		return ret;
	}

	protected URI getUri(Map<String, Object> values, Parameter param, String name, boolean output,
			boolean checkMandatory) {
		URI ret = null;
		String uriString = getSimpleType(values, param, name, output, checkMandatory);
		if (null != uriString) {
			try {
				// An invalid URI yields null plus a report entry, not an exception.
				ret = new URI(uriString);
			} catch (URISyntaxException e) {
				String msg = String.format(
						"Parameter '%s' (question: '%s') is not a valid URI '%s', cause: %s", param.getName(),
						name, uriString, e.getMessage());
				logger.log(Level.WARNING, msg, e);
				// We add a validation error:
				JSONObject report = outParamReport.get();
				if (null != report) {
					report.put(name, SurveyJsValidationTools.createReportEntry(msg));
				}
			}
		}
		return ret;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected UDTValue getUdt(Map<String, Object> values, Parameter param, String qName,
			boolean output, boolean checkMandatory) {
		Object o = null;
		ListUdt listUdt = null;
		String pName = param.getName();
		//	Survey data parameter?
		if (pName.equals("Survey Data")) {
			// We just can initialise a JSON UDT value by the data in our Survey object.
			o = new JsonUdtValue(new JSONObject(values));
		}
		else if (null != values && JSONObject.NULL != values) {
			if (SurveyJsTools.isFileUdt(param)) {
				o = fileHandler.getFileUdt(values, qName, outParamReport.get());
			}
			//	Table / list of file UDTs
			else if (SurveyJsTools.isListFileUdt(param)) {
				listUdt = fileHandler.getFilesListUdt(values, qName, outParamReport.get());
			} else if (param.getUDTName().startsWith("List")) {
				String colName = requireParamConfString(AccessType.READ, pName,
						"Column");
				List<Serializable> list = new ArrayList<>();
				AdeptDataType innerType = SystemDataConstants.getInnerType(param.getUDTName()).getFirst();
				// A missing or null table answer leaves listUdt null, so the required check below
				// may report it.
				if (values.containsKey(qName) && null != values.get(qName)) {
					List<?> rows = (List<?>) values.get(qName);
					for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
						Map<String, Object> row = (Map<String, Object>) rows.get(rowIdx);
						// Missing or null cells become null entries, so list positions stay
						// aligned with row indexes.
						if (row.containsKey(colName) && null != row.get(colName)) {
							try {
								switch (innerType) {
								case BOOLEAN:
									// Cells pass checkMandatory false: an empty cell is never a
									// required error.
									list.add(getBoolean(row, param, colName, output, false));
									break;
								case DATE:
									list.add(getDate(row, param, colName, output, false));
									break;
								case FLOAT:
									list.add(getDouble(row, param, colName, output, false));
									break;
								case INTEGER:
									list.add(getLong(row, param, colName, output, false));
									break;
								case STRING:
									list.add(getString(row, param, colName, output, false));
									break;
								case URI:
									list.add(getUri(row, param, colName, output, false));
									break;
								case USERDEFINED:
									((List) list).add(getUdt(row, param, colName, output, false));
									break;
								default:
									String msg = String.format("Unsupported inner list data type: %s", param.getDataType());
									throw new ApplicationFailedException(msg, "Unsupported Type", -401001);
								}
							} catch (JSONException e) {
								String msg = "Value of parameter '%s', row %s, column %s could not be "
										+ "converted to its type %s, due to %s: '%s'";
								msg = String.format(msg, pName, rowIdx, colName, innerType, e.getMessage(),
										row.get(colName));
								logger.log(Level.WARNING, msg, e);
								// We add a validation error:
								JSONObject report = outParamReport.get();
								if (null != report) {
									report.put(String.format("%s[%s][%s]",qName,rowIdx,colName),
											SurveyJsValidationTools.createReportEntry(msg));
								}
							}
						} else {
							list.add(null);
						}
					}
					listUdt = new ListUdt(list, innerType);
				}
			}
			if (null != listUdt) {
				try {
					o = listUdt.saveToUdtValue();
				} catch (IOException e) {
					String msg = String.format("Failed serialising List UDT: %s", pName);
					// Failing to serialise the collected list aborts the activity.
					throw new ApplicationFailedException(msg, "List UDT IO Exception", 123003);
				}
			}
		}
		//	Add error warning that the parameter is not optional:
		if (null == o && checkMandatory && output && !param.isOptional()) {
			JSONObject report = outParamReport.get();
			if (null != report) {
				String msg = "Parameter '%s' (question '%s') is required.";
				report.put(qName,
						SurveyJsValidationTools.createReportEntry(String.format(msg, pName, qName)));
			}
		}
		return (UDTValue) o;
	}

	@Override
	public Boolean objectToBoolean(Object value, ProcessModelParameter param, boolean output) {
		Boolean ret = null;
		// A Map is the whole survey answer set, so the value is looked up by question name. Any
		// other value goes to the base conversion.
		if (value instanceof Map) {
			String pName = param.getName();
			// Writing reads the WRITE configuration and reading reads READ. The question name
			// defaults to the parameter name.
			AccessType at = output ? AccessType.WRITE : AccessType.READ;
			String qName = getParamConfString(at, pName, "Question",
					pName);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			ret = getBoolean(map, param, qName, output, true);
		} else {
			ret = super.objectToBoolean(value, param, output);
		}
		return ret;
	}

	@Override
	public Long objectToInteger(Object value, ProcessModelParameter param, boolean output) {
		Long ret = null;
		if (value instanceof Map) {
			String pName = param.getName();
			AccessType at = output ? AccessType.WRITE : AccessType.READ;
			String qName = getParamConfString(at, pName, "Question",
					pName);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			ret = getLong(map, param, qName, output, true);
		} else {
			ret = super.objectToInteger(value, param, output);
		}
		return ret;
	}

	@Override
	public Double objectToFloat(Object value, ProcessModelParameter param, boolean output) {
		Double ret = null;
		if (value instanceof Map) {
			String pName = param.getName();
			AccessType at = output ? AccessType.WRITE : AccessType.READ;
			String qName = getParamConfString(at, pName, "Question",
					pName);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			ret = getDouble(map, param, qName, output, true);
		} else {
			ret = super.objectToFloat(value, param, output);
		}
		return ret;
	}

	@Override
	public String objectToString(Object value, ProcessModelParameter param, boolean output) {
		String ret = null;
		if (value instanceof Map) {
			String pName = param.getName();
			AccessType at = output ? AccessType.WRITE : AccessType.READ;
			String qName = getParamConfString(at, pName, "Question",
					pName);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			ret = getString(map, param, qName, output, true);
		} else {
			ret = super.objectToString(value, param, output);
		}
		return ret;
	}

	@Override
	public Date objectToDate(Object value, ProcessModelParameter param, boolean output) {
		Date ret = null;
		if (value instanceof Map) {
			String pName = param.getName();
			AccessType at = output ? AccessType.WRITE : AccessType.READ;
			String qName = getParamConfString(at, pName, "Question",
					pName);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			ret = getDate(map, param, qName, output, true);
		} else {
			ret = super.objectToDate(value, param, output);
		}
		return ret;
	}

	@Override
	public URI objectToUri(Object value, ProcessModelParameter param, boolean output) {
		URI ret = null;
		if (value instanceof Map) {
			String pName = param.getName();
			AccessType at = output ? AccessType.WRITE : AccessType.READ;
			String qName = getParamConfString(at, pName, "Question",
					pName);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			ret = getUri(map, param, qName, output, true);
		} else {
			ret = super.objectToUri(value, param, output);
		}
		return ret;
	}

	@Override
	public UDTValue objectToUserdefined(Object value, ProcessModelParameter param, boolean output) {
		UDTValue ret = null;
		if (value instanceof Map) {
			String pName = param.getName();
			AccessType at = output ? AccessType.WRITE : AccessType.READ;
			String qName = getParamConfString(at, pName, "Question",
					pName);
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			ret = getUdt(map, param, qName, output, true);
		} else {
			ret = super.objectToUserdefined(value, param, output);
		}
		return ret;
	}

	/**
	 * Validates optionally that this {@link ActivityData}'s internally handled
	 * output parameters are in compliance to this instance's underlying SurveyJs
	 * Model. If they are comply then the values are de-serialised and the output
	 * parameter values are written to the underlying {@link ActivityData}.
	 * 
	 * @param values
	 *            The {@link Map} of values to verify and optionally write.
	 * @param writeParameters
	 *            Set this to true, if output parameter values are supposed to be
	 *            set.
	 * @return A JSON report is created, which is empty if there are no
	 *         validation issues.
	 */
	public JSONObject checkAndWriteParameters(Map<String, Object> values, boolean writeParameters) {
		JSONObject ret = new JSONObject();
		// Bound to the thread so the nested getters can add entries without passing the report
		// along. Removed in finally.
		outParamReport.set(ret);
		try {
			for (ProcessModelParameter param : getOutputParams()) {
				try {
					if (writeParameters) {
						writeOutputValue(param, true, values);
					} else {
						verifyOutputValue(param, values);
					}
				} catch (JSONException e) {
					String pName = param.getName();
					String qName = getParamConfString(AccessType.WRITE, pName,
							"Question", pName);
					String msg = "Value of parameter '%s' (question: '%s') could not be converted to its type %s,"
							+ " due to '%s': '%s'";
					msg = String.format(msg, pName, qName, param.getDataType(), e.getMessage(), values.get(qName));
					logger.log(Level.WARNING, msg, e);
					// We add a validation error:
					ret.put(qName, SurveyJsValidationTools.createReportEntry(msg));
				}
			}
		} finally {
			outParamReport.remove();
		}
		return ret;
	}

	/**
	 * Runs the same conversions as writing but discards the results. Only the report entries they
	 * add matter.
	 */
	protected void verifyOutputValue(ProcessModelParameter param, Map<String, Object> values) {
		ArgChecks.notNull(param, "param");
		AdeptDataType type = param.getDataType();
		switch (type) {
		case BOOLEAN:
			objectToBoolean(values, param, true);
			break;
		case DATE:
			objectToDate(values, param, true);
			break;
		case FLOAT:
			objectToFloat(values, param, true);
			break;
		case INTEGER:
			objectToInteger(values, param, true);
			break;
		case STRING:
			objectToString(values, param, true);
			break;
		case URI:
			objectToUri(values, param, true);
			break;
		case USERDEFINED:
			objectToUserdefined(values, param, true);
			break;
		default:
			String msg = "Unsupported data type '%s' of parameter '%s'.";
			msg = String.format(msg, type, param.getName());
			// An unsupported type aborts with an exception instead of a report entry.
			throw new ApplicationEnvironmentException(msg, -401001);
		}
	}

	/**
	 * @return Gets {@link #survey}.
	 */
	public JSONObject getSurvey() {
		return survey;
	}
	
	/**
	 * 
	 * @return Gets {@link #fileHandler}.
	 */
	public AbstractFileHandler getFileHandler() {
		return fileHandler;
	}
}
