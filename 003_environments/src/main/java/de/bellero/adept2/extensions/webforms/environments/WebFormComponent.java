/*
 * Shows an activity's form as an HTML page and handles the HTTP requests the page sends back. It
 * decodes the configured form definition and has the form manager render it. It then answers
 * reload, keep-alive, suspend, send, image and attachment requests. Every manager field gets this
 * component as its RuntimeContext, so the managers share one data manager whose posted values are
 * what gets validated, serialised for suspend and view-only display, and finally converted into
 * typed output parameters. The action field records whether the component is initialising,
 * resuming or reloading, and collaborators read it through getAction.
 */
package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.extensions.webforms.environments.controls.Checkbox;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;
import de.bellero.adept2.extensions.webforms.environments.controls.Textbox;
import de.bellero.adept2.extensions.webforms.environments.reload.ReloadManager;
import de.bellero.adept2.extensions.webforms.environments.udts.UDTManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ControlManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DBConnectionManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.DateManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ScriptManager;
import de.bellero.adept2.extensions.webforms.environments.xmlelements.ValueConverter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.ui.htmlgui.executionenvironments.AbstractWebComponent;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.JavaVersion;
import de.bellero.adept2.util.i18n.Utf8ResourceBundleControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebFormComponent is the implementation of the HTML based (X)Form user interface for ADEPT2.
 */
public class WebFormComponent extends AbstractWebComponent implements RuntimeContext {

	/**
	 * The execution environment name.
	 */
	public static final String EC_NAME = "de.bellero.form.WebForm";

	/**
	 * The resource folder of the component.
	 */
	public static final String RESOURCE_PATH = "/de/bellero/adept2/extensions/webforms/environments/htdocs/";

	/**
	 * Configuration key read by writeOutput with a default of false. When it is true, empty values
	 * are still written with a fallback value for their type instead of being skipped.
	 */
	public static final String CONF_WRITE_OPTIONAL_PARAMETERS = "WriteOptionalParameters";

	/**
	 * Page returned by createCloseMessage. The single %s receives the localised "CloseMessage"
	 * text, so the template must keep exactly one format specifier.
	 */
	public static final String CLOSE_MESSAGE_TEMPLATE = "<html><head><title></title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body>%s</body></html>";

	/** Approximate size of a Control in the form. */
	public static final int AVERAGE_CONTROL_SIZE = 800;

	/** The resource bundle used for the component. */
	private ResourceBundle bundle;

	/** The locale that is used within the (X)Form. */
	private Locale formLocale;

	/**
	 * Determines the overall behaviour for this implementation class of the WebForm component. Default value is {@link Actions#INIT INIT}.
	 * The allowed values are declared as constants in the {@link Actions} interface.
	 */
	private int action = Actions.INIT;

	// managers; those are provided to simplify data and event handling
	private ControlManager controlManager = new ControlManager(this);
	/**
	 * Each manager is built with this component as its context, so they reach each other and the
	 * shared activity data through the RuntimeContext getters below.
	 */
	private DBConnectionManager dbConnectionManager = new DBConnectionManager(this);
	private DataManager dataManager = new DataManager(this);
	private DateManager dateManager = new DateManager(this);
	private ValueConverter valueConverter = new ValueConverter(this);
	/**
	 * extScripts and extCssFiles are not declared here, so they belong to the base class. Field
	 * initialisers run right after the superclass constructor returns, so those fields are already
	 * set up at this point.
	 */
	private WebFormManager formManager = new WebFormManager(this, extScripts, extCssFiles);
	private InputParameterManager inputParameterManager = new InputParameterManager(this);
	private OutputParameterManager outputParameterManager = new OutputParameterManager(this);
	private ScriptManager scriptManager = new ScriptManager(this);
	private UDTManager udtManager = new UDTManager(this);

	/**
	 * Constructor for creating an activity-instance-specific WebForm component.
	 * 
	 * @param activityInstance
	 */
	public WebFormComponent(ActivityInstance activityInstance) {
		// Must stay the first statement. The manager fields above are initialised right after it,
		// before the parameter lists below are handed to them.
		super(EC_NAME, activityInstance, RESOURCE_PATH);
		// created for initialisation of the (X)Form
		outputParameterManager.addParameters(activityInstance.getParameters(ActivityConstants.AccessType.WRITE));
		// Outputs are the parameters the activity writes and inputs those it reads. writeOutput
		// later iterates the parameters held by the output manager.
		inputParameterManager.addParameters(activityInstance.getParameters(ActivityConstants.AccessType.READ));
		this.action = Actions.INIT;
	}

	@Override
	public void init(SessionContext sd) {
		super.init(sd);
	}

	/**
	 * Builds the first HTML page in this order: get the form bytes, restore a stored state in
	 * view-only mode, prepare input values, then let the form manager parse and render. Parsing
	 * and rendering failures surface as ApplicationFailedException.
	 */
	@Override
	protected String initialiseAndGetInitialContent() {

		byte[] xmlBytes;
		try {
			// The form data is usually stored as Base64.
			String xmlForm = actData.requireConfString("xmlForm");

			// A form that starts as XML is not Base64 (null). It is then taken as the raw XML
			// text and encoded as UTF-8.
			byte[] formBytes = xmlForm.trim().startsWith("<") ? null : Base64.decode(xmlForm);
			if (formBytes != null) {
				xmlBytes = formBytes;
			}
			else { // provide backwards compatibility
				xmlBytes = xmlForm.getBytes("UTF-8");
			}
		}
		catch (UnsupportedEncodingException uee) {
			// Every Java runtime must support UTF-8, so this branch points to a broken runtime
			// rather than bad form data.
			throw new RuntimeException("Could not use UTF-8 encoding. This is a serious problem with the JRE.", uee);
		}
		catch (IOException ioe) {
			// Checked failures while reading or decoding the configured form are rethrown
			// unchecked, which aborts initialisation.
			throw new RuntimeException("IOException occured while reading the xmlForm.", ioe);
		}

		// In view-only mode the stored posted values are put into the data manager before the form
		// is built. The action becomes RESUME, so collaborators treat the display like a resumed
		// form.
		if (isViewOnly()) {
			// Prefer the "AdditionalViewOnlyData" state, fall back to the state stored under Integer.MAX_VALUE
			byte[] state = sessionContext.getRuntimeEnvironment().getApplicationState("AdditionalViewOnlyData");
			if (state == null) {
				// The fallback key is the decimal text of Integer.MAX_VALUE, that is "2147483647".
				state = sessionContext.getRuntimeEnvironment().getApplicationState(Integer.toString(Integer.MAX_VALUE));
			}

			// deserialiseState replaces the data manager's posted values with the map read from
			// these bytes.
			deserialiseState(state);
			this.action = Actions.RESUME;
		}

		// ----- fill the map of input parameters -----
		inputParameterManager.createValues();

		// Kept in the inherited url field so that getURL can hand it to the managers.
		url = htmlContext.getURL().toString();

		// The timing covers only parsing and rendering, not the decoding and state restore above.
		long startDate = System.currentTimeMillis();
		String htmlContent;
		try {
			formManager.initForm(xmlBytes);
			// A null feedback object renders the form without validation messages.
			// createResponseForInconsistentSend passes a filled object instead.
			htmlContent = formManager.buildForm(null);
		}
		catch (Exception ex) {
			// Any exception from parsing or rendering, checked or not, becomes
			// ApplicationFailedException, using the same extra arguments as the other failures in
			// this class.
			throw new ApplicationFailedException("The form could not be initialised!", "", 1, ex);
		}
		long endDate = System.currentTimeMillis();
		logger.info("Time needed to init WebForm: " + (endDate - startDate) + " ms");

		return htmlContent;
	}

	@Override
	public void initResume(String savePoint, SessionContext sessionContext) {
		// Set before the base class runs its resume logic, so anything that queries getAction
		// during super.initResume already sees RESUME.
		action = Actions.RESUME;
		super.initResume(savePoint, sessionContext);
	}

	@Override
	protected void cleanup() {
		logger.fine("Closing database connections.");
		// Releases the connections opened through the shared dbConnectionManager.
		dbConnectionManager.closeAll();
	}

	@Override
	protected HTMLContext.Response handleReload(HTMLContext.HTTPReply httpReply) {
		// WebFormComponent is created for RELOAD action
		this.action = Actions.RELOAD;

		// Set action before this call. ReloadManager receives this component and can therefore see
		// RELOAD through getAction. The reply is plain text; the form is not rebuilt.
		String reloadResponse = ReloadManager.reloadDataElement(httpReply.getParameters(), this);

		return new HTMLContext.Response(200, "text/plain", reloadResponse);
	}

	@Override
	protected void handleKeepAliveParameters(HTMLContext.HTTPReply httpReply) {
		Map<String, String> parameters = httpReply.getParameters();

		// A request with a single parameter is a bare keep-alive and leaves the posted values
		// untouched. With two or more, for example the signal plus one field, the values are
		// stored.
		if (parameters.size() > 1) {
			// save values even on keepalive signals
			dataManager.setPostedValues(parameters);
		}
	}

	@Override
	protected void handleSuspendParameters(HTMLContext.HTTPReply httpReply) {
		// Suspend stores the posted values without any condition, so serialiseState can save what
		// the user has entered so far.
		dataManager.setPostedValues(httpReply.getParameters());
	}

	@Override
	protected void handleSendParameters(HTMLContext.HTTPReply httpReply) {
		// Both text values and uploaded files are stored. writeOutput later reads files through
		// getPostedFileForUDT and text through getValueForOutputParameter.
		this.action = Actions.RESUME;
		dataManager.setPostedValues(httpReply.getParameters());
		Map<String, HTMLContext.Attachment> attachments = httpReply.getAttachments();
		dataManager.setPostedFiles(attachments);
	}

	@Override
	protected HTMLContext.Response createResponseForInconsistentSend(HTMLContext.HTTPReply httpReply) {
		// Create feedback object for Warnings, Errors, and Problems.
		JSONObject errorFeedback = new JSONObject();
		// Fills errorFeedback with one entry per mapped control. The boolean result is not needed
		// here because the form is simply re-rendered with that feedback.
		isConsistent(errorFeedback);
		String htmlContent = formManager.buildForm(errorFeedback);
		return new HTMLContext.Response(200, "text/html", htmlContent);
	}

	@Override
	protected String createCloseMessage() {
		String closeMessage = CLOSE_MESSAGE_TEMPLATE;

		// getBundle may load and cache the bundle at this point.
		closeMessage = String.format(closeMessage, getBundle().getString("CloseMessage"));
		return closeMessage;
	}

	@Override
	protected HTMLContext.Response handleCustomResourceSignal(HTMLContext.HTTPReply httpReply) {
		Map<String, String> parameters = httpReply.getParameters();
		// Image is checked first, so a request carrying both Image and Attachment keys is served
		// as an image.
		if (parameters.containsKey("Image")) {
			return handleResourceImage(parameters, httpReply);
		}

		if (parameters.containsKey("Attachment")) {
			return handleResourceAttachment(parameters, httpReply);
		}

		// Unknown resource request.
		return new HTMLContext.Response(404, "text/plain", "request was not understood");
	}

	/**
	 * Streams the image a control points to. An unknown control name or an unreadable source gives
	 * a 404. Read errors are logged, not thrown.
	 */
	protected HTMLContext.Response handleResourceImage(Map<String, String> parameters, HTMLContext.HTTPReply httpReply) {
		InputStream resourceContent = null;
		String mimeType = null;
		String imageControlName = parameters.get("Image");
		Control imageControl = controlManager.getControl(imageControlName);
		if (imageControl != null) {
			try {
				URL imageUrl;
				try {
					// Without a scheme, for example "images/logo.png", the URL constructor throws
					// MalformedURLException. The value is then taken as a local path and turned
					// into a file: URL.
					imageUrl = new URL(imageControl.getValue());
				}
				catch (MalformedURLException ex) {
					// maybe it is a filename
					imageUrl = new File(imageControl.getValue()).toURI().toURL();
				}

				// The MIME type comes from the inherited getMimeType, looked up by the path of the
				// URL.
				resourceContent = imageUrl.openStream();
				// The MIME type is looked up by the image's file name, not taken from the opened
				// connection.
				mimeType = getMimeType(imageUrl.getPath());
			}
			catch (IOException ex) {
				String msg = "The image could not be retrieved from '%s'.";
				msg = String.format(msg, imageControl.getValue());
				logger.log(Level.SEVERE, msg, ex);
			}
		}

		if (resourceContent != null) {
			// stream the corresponding data-connected image
			return new HTMLContext.Response(200, mimeType, resourceContent);
		}

		return new HTMLContext.Response(404, "text/plain", "file not found");
	}

	/**
	 * Streams the file behind an Attachment control. On success it returns 200 with the stream and
	 * a Content-Disposition header. Otherwise it returns 404 with errorMessage or "file not
	 * found". Every exception is logged and ends in the 404 path.
	 */
	protected HTMLContext.Response handleResourceAttachment(Map<String, String> parameters, HTMLContext.HTTPReply httpReply) {
		Map<String, String> header = new HashMap<String, String>();
		InputStream resourceContent = null;
		String errorMessage = null;
		String mimeType = null;

		String controlName = parameters.get("Attachment");
		try {
			// For example "a:b:c" gives three tokens and takes this branch. "a:b" or a plain name
			// uses the connected input parameter instead.
			String[] tokens = controlName.split(":");
			if (tokens.length == 3) {
				/*
				 * control name consists of three tokens => get the initial input value from the data manager
				 */
				String uriString = dataManager.getInitialInputValue(controlName);
				URI uri = new URI(uriString);
				// new URI throws URISyntaxException for bad text, which the last handler below
				// logs.
				URLConnection con = uri.toURL().openConnection();
				resourceContent = con.getInputStream();
				mimeType = con.getContentType();
				// Use the third '$'-separated part of the file name as filename
				String fileName = new File(uri).getName();
				// A file name such as "x$y$report.pdf" splits into ["x","y","report.pdf"], so
				// index 2 gives "report.pdf". With fewer than two '$' the index is out of bounds.
				// new File(uri) also rejects non-file URIs. Both cases are RuntimeExceptions,
				// caught below, and end in a 404.
				fileName = fileName.split("\\$")[2];

				String dispo = "attachment; filename=\"%s\"";
				dispo = String.format(dispo, fileName);
				// This branch always offers a download, unlike the other branch, which checks the
				// control's executiontype.
				header.put("Content-Disposition", dispo);
			}
			else {
				String inputParamName = dataManager.getInputParameterOfControl(controlName);
				// A control without a connected input parameter sets nothing, so the response
				// becomes 404 "file not found".
				if (inputParamName != null) {
					ProcessModelParameter inputParam = actData.getInputParam(inputParamName);
					String fileName = null;
					// STRING and URI parameters are opened as URIs and USERDEFINED parameters
					// deliver their UDT bytes. Any other type gets an explanatory 404 message.
					if (inputParam.getDataType() != ProcessConstants.AdeptDataType.STRING
							&& inputParam.getDataType() != ProcessConstants.AdeptDataType.URI) {
						if (inputParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
							// Provide the file from the UDT input.
							UDTValue value = actData.readInputUDT(inputParamName);
							if (value != null) {
								// "File" and "FileUDT" values are unpacked through FileUDT to get
								// data, MIME type and name. Any other UDT is streamed raw with an
								// empty MIME type and the parameter name as file name.
								if (!"File".equals(value.getUserDefinedType())
										&& !"FileUDT".equals(value.getUserDefinedType())) {
									// supports e.g. datatype container
									resourceContent = value.getValueAsStream();
									mimeType = "";
									fileName = inputParamName;
								}
								else {
									FileUDT fileUDT = new FileUDT(value);
									resourceContent = new ByteArrayInputStream(fileUDT.getData());
									mimeType = fileUDT.getMimeType();
									// getName keeps only the last path element, so "docs/a.pdf"
									// becomes "a.pdf".
									fileName = new File(fileUDT.getFileName()).getName();
								}

							}
							else {
								errorMessage = "There was no attached file.";
							}
						}
						else {
							errorMessage = "Attachment controls may only be connected to URI, STRING or USERDEFINED parameters.";
						}
					}
					else {
						URI uri;
						if (inputParam.getDataType() == ProcessConstants.AdeptDataType.URI) {
							uri = actData.readInputURI(inputParamName);
						} else {
							// STRING
							String value = actData.readInputString(inputParamName);
							// A null STRING value means no attachment. A non-null value must parse
							// as a URI.
							uri = (value == null) ? null : new URI(value);
						}
						if (uri != null) {
							URLConnection con = uri.toURL().openConnection();
							resourceContent = con.getInputStream();
							mimeType = con.getContentType();
							// Use last entry of the parsed uri as filename
							fileName = new File(uri).getName();
						}
						else {
							errorMessage = "There was no attached file.";
						}
					}
					// fileName is set only where content was found, so the header is added only on
					// success paths.
					if (fileName != null) {
						Control control = controlManager.getControl(controlName);
						String dispo;
						// The comparison ignores case. "Download" sends an attachment disposition,
						// which browsers usually save. Any other value sends inline, which
						// browsers usually display.
						if (control.getAttribute("executiontype").equalsIgnoreCase("Download")) {
							dispo = "attachment; filename=\"%s\"";
						}
						else {
							dispo = "inline; filename=\"%s\"";
						}
						dispo = String.format(dispo, fileName);
						header.put("Content-Disposition", dispo);
					}
				}
			}
		}
		catch (RuntimeException ex) {
			String msg = "The attached file for control '%s' could not be provided.";
			msg = String.format(msg, controlName);
			logger.log(Level.SEVERE, msg, ex);
		}
		catch (IOException ex) {
			String msg = "Could not retrieve the attachment for control '%s'.";
			msg = String.format(msg, controlName);
			logger.log(Level.SEVERE, msg, ex);
		}
		catch (URISyntaxException ex) {
			String msg = "The input of an Attachment control was expected to be a file URI: '%s'";
			msg = String.format(msg, controlName);
			logger.log(Level.SEVERE, msg, ex);
		}

		if (mimeType == null) {
			// A missing content type is sent as an empty string rather than null.
			mimeType = "";
		}
		if (resourceContent != null) {
			HTMLContext.Response res = new HTMLContext.Response(200, mimeType, resourceContent);

			// The collected headers go only on the success response.
			for (String name : header.keySet()) {
				res.addHeader(name, header.get(name));
			}
			return res;
		}

		if (errorMessage == null) {
			errorMessage = "file not found";
		}
		return new HTMLContext.Response(404, "text/plain", errorMessage);
	}

	@Override
	protected HTMLContext.Response handleUnknownUserSignal(HTMLContext.HTTPReply httpReply) {
		// An unrecognised user signal re-renders the current form without feedback.
		String htmlContent = formManager.buildForm(null);
		return new HTMLContext.Response(200, "text/html", htmlContent);
	}

	@Override
	protected void writeOutput() {
		// For each registered output parameter, the data manager derives a text value, which is
		// then written into the activity data according to the parameter's type.
		for (ProcessModelParameter pmp : outputParameterManager.getParameters()) {
			String pmpName = pmp.getName();
			String pmpDataType = pmp.getDataType().toString();
			String pmpUDTName = pmp.getUDTName();
			String outputValue = dataManager.getValueForOutputParameter(pmpName, pmpDataType, pmpUDTName);
			String controlName = dataManager.getControlMappedToOutputParameter(pmpName);
			// The checkbox flag matters only for BOOLEAN, because an unchecked checkbox posts
			// nothing.
			boolean controlIsCheckbox = controlManager.controlIsCheckbox(controlName);

			logger.log(Level.FINE, "OutputParameter: " + pmpName + ", Value: " + outputValue);

			// If optional parameters are to be written or not.
			boolean writeOptionalParameters = actData.getConfBoolean(CONF_WRITE_OPTIONAL_PARAMETERS, false);

			// Checks, if an empty optional parameter is empty or configured with NullValue.
			boolean isNullValue = false;
			// Example: an optional STRING with "" and NullValue "n/a" writes "n/a". An optional
			// INTEGER with NullValue "0" passes "0" through parseInteger. Without a NullValue and
			// with the flag false, the parameter is skipped. Non-optional empty values fall
			// through to the switch, which writes them only via the fallbacks.
			if (pmp.isOptional() && outputValue.equals("") && pmp.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED) {
				// USERDEFINED NullValues are handled below when reading the file
				if (pmp.getConfiguration().getString("NullValue") != null) {
					outputValue = pmp.getConfiguration().getString("NullValue");
					isNullValue = true;
					String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
					msg = String.format(msg, pmpName, outputValue);
					logger.log(Level.FINE, msg);
				}
				else if (writeOptionalParameters == false) {
					logger.log(Level.FINE, "empty optional parameter (don't write): " + pmpName);
					continue;
				}
			}

			// write the appropriate output value according to its data type
			switch (pmp.getDataType()) {
			case BOOLEAN: {
				// An empty checkbox writes false even when WriteOptionalParameters is false.
				if (controlIsCheckbox && outputValue.equals("")) { // Non-checked checkboxes do not return values.
					actData.writeOutputBoolean(pmpName, false);
				}
				else if (outputValue.length() > 0) {
					// The converter gets the control name along with the text, so parsing can
					// depend on the control.
					boolean value = valueConverter.parseBoolean(controlName, outputValue);
					actData.writeOutputBoolean(pmpName, value);
				}
				else if (writeOptionalParameters) {
					actData.writeOutputBoolean(pmpName, false);
				}

				break;
			}
			case FLOAT: {
				if (outputValue.length() > 0) {
					double value = valueConverter.parseFloat(controlName, outputValue);
					actData.writeOutputFloat(pmpName, value);
				}
				else if (writeOptionalParameters) {
					// This fallback equals Integer.MIN_VALUE (-2147483648) as a double, the same
					// sentinel the INTEGER case writes.
					actData.writeOutputFloat(pmpName, -2.147483648E09);
				}

				break;
			}
			case INTEGER: {
				if (outputValue.length() > 0) {
					long value = valueConverter.parseInteger(controlName, outputValue);
					actData.writeOutputInteger(pmpName, value);
				}
				else if (writeOptionalParameters) {
					actData.writeOutputInteger(pmpName, Integer.MIN_VALUE);
				}

				break;
			}
			case STRING: {
				// isNullValue lets a configured NullValue that is itself empty still be written,
				// even when the flag is false.
				if (outputValue.length() > 0 || isNullValue) {
					actData.writeOutputString(pmpName, outputValue);
				}
				else if (writeOptionalParameters) {
					actData.writeOutputString(pmpName, "");
				}

				break;
			}
			case URI: {
				if (outputValue.length() > 0) {
					URI uri = valueConverter.parseURI(controlName, outputValue);
					actData.writeOutputURI(pmpName, uri);
				}
				else if (writeOptionalParameters) {
					// URI.create("") gives an empty relative URI as the fallback.
					actData.writeOutputURI(pmpName, URI.create(""));
				}

				break;
			}
			case DATE: {
				if (outputValue.length() > 0) {
					Date date = valueConverter.parseDate(controlName, outputValue);
					actData.writeOutputDate(pmpName, date);
				}
				else if (writeOptionalParameters) {
					// An empty DATE with the flag set writes the current time, not a fixed
					// sentinel.
					actData.writeOutputDate(pmpName, new Date());
				}

				break;
			}
			// Here the value comes from the UDT manager for containers and subtables, or from an
			// uploaded file for everything else. outputValue is only logged.
			case USERDEFINED: {
				UDTValue udtValue = null;

				// Special handling of containers, subtables, files and all other UDTs
				if ("container".equalsIgnoreCase(pmpUDTName)) {
					udtValue = udtManager.getContainer(pmpName);
				}
				else if ("subtable".equalsIgnoreCase(pmpUDTName)) {
					udtValue = udtManager.getSubtable(pmpName);
				}
				else if ("File".equalsIgnoreCase(pmpUDTName) || "FileUDT".equalsIgnoreCase(pmpUDTName)) {
					HTMLContext.Attachment attachment = dataManager.getPostedFileForUDT(controlName);
					// An upload counts only if it has a name or a non-zero size. An empty file
					// input with name "" and size 0 is treated as missing.
					if (attachment != null && (attachment.getFileName().length() != 0 || attachment.getSize() != 0)) {
						try {
							FileUDT fileUDT = new FileUDT(attachmentToByteArray(attachment), attachment.getFileName(), null,
									attachment.getContentType(), attachment.getSize());
							udtValue = fileUDT.getAsXML();
						}
						catch (IOException ex) {
							String msg = "An error occured while accessing an uploaded file.";
							throw new ApplicationFailedException(msg, "", 1, ex);
						}
					}
					else if (pmp.getConfiguration().getString("NullValue") != null) {
						// Special handling for USERDEFINED output parameters if a NullValue is configured
						String fileName = pmp.getConfiguration().getString("NullValue");
						// A NullValue for a file parameter becomes the file name of an empty
						// text/plain file of size 0.
						udtValue = new FileUDT(new byte[0], fileName, null, "text/plain", 0).getAsXML();

						String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
						msg = String.format(msg, pmpName, outputValue);
						logger.log(Level.FINE, msg);
					}
					else {
						logger.log(Level.FINE, "empty optional parameter (don't write): " + pmpName);
						// With no upload and no NullValue, a file parameter is skipped whatever
						// WriteOptionalParameters says and whether or not it is optional.
						continue;
					}
				}
				else {
					// Try to process anything else than containers, subtables and files as a UDT
					HTMLContext.Attachment attachment = dataManager.getPostedFileForUDT(controlName);
					if (attachment != null && (attachment.getFileName().length() != 0 || attachment.getSize() != 0)) {
						try {
							// Any other UDT takes the uploaded bytes unchanged as its value,
							// tagged with the parameter's UDT name.
							udtValue = new ADEPT2UDTValue(pmpUDTName, attachmentToByteArray(attachment));
						}
						catch (IOException ex) {
							String msg = "An error occured while accessing an uploaded file.";
							throw new ApplicationFailedException(msg, "", 1, ex);
						}
					}
					else if (pmp.getConfiguration().getString("NullValue") != null) {
						// Special handling for USERDEFINED output parameters if a NullValue is configured
						udtValue = new ADEPT2UDTValue(pmpUDTName, new byte[0]);

						String msg = "empty optional parameter '%s', using value of NullValue configuration entry instead: %s";
						msg = String.format(msg, pmpName, outputValue);
						logger.log(Level.FINE, msg);
					}
					else {
						logger.log(Level.FINE, "empty optional parameter (don't write): " + pmpName);
						continue;
					}
				}

				// Actually write the UDT value, if there is one
				if (udtValue != null) {
					// If it's not an ADEPT2UDTValue instance, create one next
					if (!(udtValue instanceof ADEPT2UDTValue)) {
						// Values of another UDTValue class, for example from the managers or
						// FileUDT, are rewrapped with the same type name and bytes before writing.
						udtValue = new ADEPT2UDTValue(udtValue.getUserDefinedType(), udtValue.getValueAsArray());
					}

					actData.writeOutputUDT(pmpName, udtValue);
				}
				else if (writeOptionalParameters) {
					// Write an empty UDT value, but an UDT value nonetheless
					actData.writeOutputUDT(pmpName, new ADEPT2UDTValue(pmp.getUDTName(), new byte[0]));
				}

				break;
			}
			} // End of switch
		}
	}

	/**
	 * Converts an HTML form's attachment to a byte array.
	 * 
	 * @param attachment
	 * @return
	 * @throws IOException
	 */
	private byte[] attachmentToByteArray(HTMLContext.Attachment attachment) throws IOException {
		// Reads exactly getSize() bytes. Each read fills from the current offset until the buffer
		// is full or the stream returns -1. Example: size 10, a first read of 6, then 4 more at
		// offset 6. If the stream ends early, the remaining bytes stay zero. The int cast limits
		// files to Integer.MAX_VALUE bytes.
		int fileSize = (int) attachment.getSize();
		byte[] fileContent = new byte[fileSize];
		InputStream in = attachment.getData();
		for (int offset = 0, bytesRead; offset < fileSize
				&& (bytesRead = in.read(fileContent, offset, fileSize - offset)) > -1; offset += bytesRead) {
		}

		return fileContent;
	}

	@Override
	protected boolean isDirty() {
		// Any stored posted values make the component dirty, including values from keep-alive,
		// suspend or a restored state.
		return 0 != dataManager.getPostedValues().size();
	}

	/**
	 * Checks, if the posted values for the XForm are consistent with the values/references specified in the corresponding
	 * output parameters.
	 * 
	 * @return true, iff the posted values for the XForm are consistent with the values/references
	 *         specified in the corresponding output parameters
	 */
	@Override
	protected boolean isConsistent() {
		// Without a feedback object only the overall result is computed.
		return isConsistent(null);
	}

	/**
	 * Iterates the activity's output parameters and skips USERDEFINED ones. An unmapped mandatory
	 * parameter throws rather than returning false. Every mapped control is validated even after a
	 * failure, so the feedback covers the whole form. The result is true only if all controls
	 * pass.
	 */
	protected boolean isConsistent(JSONObject formFeedback) {
		boolean isFormConsistent = true;
		for (ProcessModelParameter pmp : actData.getOutputParams()) {

			if (pmp.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
				// No checks for USERDEFINED.
				continue;
			}

			String controlName = dataManager.getControlMappedToOutputParameter(pmp.getName());
			// An empty control name means the parameter is not mapped to any control.
			if (controlName.length() == 0) {

				if (pmp.isOptional()) {
					// If the parameter is optional, we simply log a warning.
					String msg = "The optional output parameter '%s' is not mapped to any control.";
					msg = String.format(msg, pmp.getName());
					logger.warning(msg);
				}
				else {
					String msg = "The mandatory output parameter '%s' is not mapped to any control.";
					msg = String.format(msg, pmp.getName());
					throw new ApplicationEnvironmentException(msg, 0);
				}

				// Jump to next parameter.
				continue;
			}

			Control control = controlManager.getControl(controlName);
			String controlValue = dataManager.getPostedValue(controlName);

			// Create feedback object for Warnings, Errors, and Problems.
			JSONObject controlFeedback = new JSONObject();

			boolean isControlConsistent = isControlValid(control, controlValue, controlFeedback);

			if (formFeedback != null) {
				try {
					// Valid controls get an entry too, carrying isValid true.
					formFeedback.put(controlName, controlFeedback);
				}
				catch (JSONException jse) {
					throw new RuntimeException("Error while validating JSON object", jse);
				}
			}

			if (!isControlConsistent) {
				String msg = "consistency check failed: control = '%s', value = '%s': %s";
				msg = String.format(msg, controlName, controlValue, controlFeedback.toString());
				logger.log(Level.INFO, msg);
			}

			isFormConsistent = isFormConsistent && isControlConsistent;
		}

		return isFormConsistent;
	}

	/**
	 * Checks one posted value against its control's data type and collects localised messages. If
	 * controlFeedback is given, it stores "isValid" and, on failure, a "problems" array.
	 */
	protected boolean isControlValid(Control control, String controlValue, JSONObject controlFeedback) {
		String controlName = control.getName();

		boolean isControlValid = true;
		List<String> problems = new ArrayList<String>();

		// BOOLEAN checkboxes always pass, even when required, because an unchecked box posts
		// nothing.
		if (control.getDataType() == ProcessConstants.AdeptDataType.BOOLEAN && control instanceof Checkbox) {
			// Skip consistency check for checkboxes, which are boolean.
		}
		else if (controlValue.length() > 0) {
			switch (control.getDataType()) {
			case BOOLEAN:
				Boolean parsedValue = valueConverter.parseBoolean(controlName, controlValue);
				if (parsedValue == null) {
					isControlValid = false;
					problems.add(getBundle().getString("Validation.BOOLEAN"));
				}
				break;

			case DATE:
				Date parsedDate = valueConverter.parseDate(controlName, controlValue);
				if (parsedDate == null) {
					isControlValid = false;
					problems.add(getBundle().getString("Validation.DATE"));
				}
				break;

			case FLOAT:
				Double parsedDouble = valueConverter.parseFloat(controlName, controlValue);
				if (parsedDouble == null) {
					isControlValid = false;
					problems.add(getBundle().getString("Validation.FLOAT"));
				}
				break;

			case INTEGER:
				Long parsedInteger = valueConverter.parseInteger(controlName, controlValue);
				if (parsedInteger == null) {
					isControlValid = false;
					problems.add(getBundle().getString("Validation.INTEGER"));
				}
				break;

			case STRING:
				// Check the maximum length of the textbox control.
				if (control instanceof Textbox) {
					Textbox textbox = (Textbox) control;
					// A maximum length of zero or less means no limit. With a limit of 5, "abcdef"
					// (6 characters) fails, and MessageFormat inserts 5 into the bundle text.
					if (textbox.getMaxLength() > 0 && controlValue.length() > textbox.getMaxLength()) {
						isControlValid = false;
						problems.add(MessageFormat.format(getBundle().getString("Validation.STRING.MaxLength"),
								textbox.getMaxLength()));
					}
				}
				break;

			case URI:
				URI parsedURI = valueConverter.parseURI(controlName, controlValue);
				if (parsedURI == null) {
					isControlValid = false;
					problems.add(getBundle().getString("Validation.URI"));
				}
				break;

			case USERDEFINED:
				// Currently no check for USERDEFINED.
				break;

			default:
				break;
			}

		}
		else {
			// If the value is empty then check, if the control is marked as 'required'. A non USERDEFINED control
			// cannot be saved, if this attribute is set and no value is provided.
			if (control.isRequired() && !(control.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)) {
				isControlValid = false;
				problems.add(getBundle().getString("Validation.Required"));
			}
			else if (control.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
				// Currently no check for USERDEFINED.
			}

		}

		if (controlFeedback != null) {
			try {
				controlFeedback.put("isValid", isControlValid);
				if (!isControlValid) {
					for (String problem : problems) {
						// org.json's append creates a JSON array under "problems" on the first
						// call and adds to it on later calls.
						controlFeedback.append("problems", problem);
					}
				}
			}
			catch (JSONException jse) {
				throw new RuntimeException("Exception while adding to the feedback JSON object!", jse);
			}
		}

		return isControlValid;
	}

	/**
	 * The saved state is only the posted values map, written with Java serialisation. The closing
	 * flag does not change it. deserialiseState reads back exactly this object.
	 */
	@Override
	protected byte[] serialiseState(boolean closing) {
		try {
			ByteArrayOutputStream state = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(state);
			oos.writeObject(dataManager.getPostedValues());
			state.close();

			return state.toByteArray();
		}
		catch (IOException ioe) {
			String msg = "Serialisation of the activity state failed.";
			logger.log(Level.SEVERE, msg, ioe);
			throw new ApplicationFailedException(msg, null, 1, ioe);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void deserialiseState(byte[] serialisedState) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(serialisedState);
			ObjectInputStream ois = new ObjectInputStream(bis);
			dataManager.setPostedValues((Map<String, String>) ois.readObject());
		}
		catch (IOException ex) {
			String msg = String.format("IOException encountered while deserialising the state of activity '%1$s'.", activityInstance);
			logger.log(Level.SEVERE, msg, ex);
			throw new ApplicationFailedException(msg, "", 1, ex);
		}
		catch (ClassNotFoundException ex) {
			String msg = String
					.format("ClassNotFoundException encountered while deserialising the state of activity '%1$s'.", activityInstance);
			logger.log(Level.SEVERE, msg, ex);
			throw new ApplicationFailedException(msg, "", 1, ex);
		}
	}

	// Access to the association classes of the WebFormComponent
	@Override
	public boolean isViewOnly() {
		// The getters below give the managers access to this component's state through
		// RuntimeContext.
		return this.sessionContext.isViewOnly();
	}

	@Override
	public boolean isResumed() {
		return this.resumed;
	}

	@Override
	public String getSavepoint() {
		return this.savepoint;
	}

	@Override
	public String getURL() {
		return this.url;
	}

	@Override
	public int getAction() {
		return this.action;
	}

	@Override
	public ActivityData getActivityData() {
		return this.actData;
	}

	@Override
	public ActivityInstance getActivityInstance() {
		// Returns the inherited localisedActInst field.
		return this.localisedActInst;
	}

	@Override
	public ControlManager getControlManager() {
		return this.controlManager;
	}

	@Override
	public DBConnectionManager getDBConnectionManager() {
		return this.dbConnectionManager;
	}

	@Override
	public DataManager getDataManager() {
		return this.dataManager;
	}

	@Override
	public DateManager getDateManager() {
		return this.dateManager;
	}

	@Override
	public ValueConverter getValueConverter() {
		return this.valueConverter;
	}

	@Override
	public WebFormManager getFormManager() {
		return this.formManager;
	}

	@Override
	public InputParameterManager getInputParameterManager() {
		return this.inputParameterManager;
	}

	@Override
	public Logger getLogger() {
		return this.logger;
	}

	@Override
	public OutputParameterManager getOutputParameterManager() {
		return this.outputParameterManager;
	}

	@Override
	public ScriptManager getScriptManager() {
		return this.scriptManager;
	}

	@Override
	public SessionContext getSessionContext() {
		return this.sessionContext;
	}

	@Override
	public UDTManager getUDTManager() {
		return udtManager;
	}

	@Override
	public boolean isInPrintMode() {
		// Whether the form is in print mode is decided by the form manager.
		return formManager.isInPrintMode();
	}

	@Override
	public Locale getFormLocale() {
		return formLocale;
	}

	@Override
	public void setFormLocale(Locale locale) {
		this.formLocale = locale;
	}

	@Override
	public ResourceBundle getBundle() {
		// Loaded once and cached. A later setFormLocale does not change an already loaded bundle.
		// The form locale is used if set, otherwise the agent's locale.
		if (bundle == null) {
			String baseName = "de.bellero.adept2.extensions.webforms.environments.FormBundle";

			// One bundle is used for the whole form, based on the form locale if set.
			Locale locale = getFormLocale();

			if (locale == null) {
				// If the form has no dedicated locale, use the one from the agent
				locale = getAgent().getLocale();
			}

			// From Java 9 on, properties-based bundles are read as UTF-8 by default, so the custom
			// control is needed only on older runtimes.
			if (JavaVersion.getCurrent().satisfiesMinimumVersion("1.9")) {
				this.bundle = ResourceBundle.getBundle(baseName, locale);
			}
			else {
				// Older Java versions need an explicit control to read UTF-8 encoded bundles
				this.bundle = ResourceBundle.getBundle(baseName, locale, new Utf8ResourceBundleControl());
			}
		}

		return this.bundle;
	}

	@Override
	public String getResourceAsString(String simpleName, boolean external) throws FileNotFoundException, IOException {
		// Delegates unchanged to the base class to fulfil the RuntimeContext method.
		return super.getResourceAsString(simpleName, external);
	}

	@Override
	public String getResourceLink(String simpleName, boolean external) {
		return super.getResourceLink(simpleName, external);
	}

	// CHECKSTYLE:OFF
	/**
	 * Collection of possible values for the <br/>
	 * {@link WebFormComponent}.action member.
	 */
	public interface Actions {
		/** Initialisation of the WebForm component. */
		int INIT = 1;

		/**
		 * Initialisation in resume scenario.
		 */
		int RESUME = 2;

		/**
		 * Set when a data element is reloaded.
		 */
		int RELOAD = 4;
	}
	// CHECKSTYLE:ON
}
