package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.datatypes.FileUDT;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Level;

/**
 * Child class of the control class to draw attachment buttons.
 */
public class Attachment extends Control {
	/**
	 * Constructor.
	 */
	public Attachment() {
		// The subclass adds no state of its own, so the base constructor is all that runs.
		super();
	}

	@Override
	public boolean isDisabled() {
		// Disabled if there is no attachment value available, regardless of the "disabled" attribute

		boolean disabled = false;
		// In a subtable row the attachment URI is that row's initial input value, and an empty value
		// means the row has no attachment.
		if (isSubtableViewElement()) {
			String uriString = getRuntimeContext().getDataManager().getInitialInputValue(getName());
			if (uriString.isEmpty()) {
				disabled = true;
			}
		} else {
			String inputParamName = getRuntimeContext().getDataManager().getInputParameterOfControl(getName());
			// When no input parameter is mapped to this control, the button stays enabled.
			if (inputParamName != null) {
				disabled = !getRuntimeContext().getActivityData().hasInputValue(inputParamName);
			}
		}

		return disabled;
	}

	@Override
	public void draw(StringBuilder sb) {

		sb.append("<input type='button'");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" id='").append(getName()).append("'");
		sb.append(" name='").append(getName()).append("'");
		sb.append(" class='").append(getClassName());
		if (isReadOnly()) {
			sb.append(" readOnly");
		}
		if (isDisabled()) {
			sb.append(" disabled");
		}
		sb.append("'");
		// The class attribute is closed by now, so these flags are written a second time as real
		// HTML attributes and the browser blocks the button itself.
		if (isReadOnly()) {
			sb.append(" readonly");
		}
		if (isDisabled()) {
			sb.append(" disabled");
		}
		sb.append(" style='").append(getStyle()).append("'");
		// The window-open call always runs before any configured onclick script.
		sb.append(" onclick='").append(getWindowOpenScript()).append(getScript("onclick")).append("'");
		sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
		sb.append(" onfocus='").append(getScript("onfocus")).append("'");
		sb.append(" onblur='").append(getScript("onblur")).append("'");
		sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
		String text = getAttribute("text");
		// The file name is substituted before escaping, so it is escaped along with the rest of
		// the text.
		if (text.contains("${fileName}")) {
			text = text.replace("${fileName}", getFileName());
		}
		sb.append(" value='").append(escape(text)).append("'");
		sb.append(" />");
	}

	/**
	 * Generates the window open script that is responsible for displaying the attachment linked to
	 * the control.
	 * 
	 * @return the window open script
	 */
	private String getWindowOpenScript() {
		String attachmentName = getName();
		try {
			attachmentName = URLEncoder.encode(attachmentName, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			String msg = "UTF-8 seems to be not available on this system. This may lead to problems.";
			getRuntimeContext().getLogger().log(Level.SEVERE, msg, ex);
		}

		// get a window name by replacing all non-alphanumeric chars by "_"
		StringBuilder windowName = new StringBuilder(attachmentName);
		// Only letters, digits and '_' survive, applied after URL encoding, e.g. "my file.pdf"
		// encodes to "my+file.pdf" and gives the window name "my_file_pdf".
		for (int i = 0; i < windowName.length(); i++) {
			char c = windowName.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				windowName.setCharAt(i, '_');
			}
		}

		String width = getAttribute("WindowWidth");
		if ((width.length() == 0) || width.equals("0")) { // empty or 0 means no width given, use default
			width = "800";
		}
		String height = getAttribute("WindowHeight");
		if ((height.length() == 0) || height.equals("0")) { // empty or 0 means no height given, use default
			height = "600";
		}

		// The request identifies the attachment only by the URL-encoded control name.
		return "window.open(\"" + getRuntimeContext().getURL() + "?UserSignal=Resource&Attachment=" + attachmentName + "\","
				+ "\"window_" + windowName + "\","
				+ "\"width=" + width
				+ ",height=" + height
				+ ",left=100,top=200,scrollbars,resizable\");";
	}

	@Override
	protected Map<String, String> getStyleMap() {
		// Attachment buttons never show the configured background color, in the normal layout or
		// in a subtable.
		Map<String, String> styleMap = super.getStyleMap();
		styleMap.remove("background-color");
		return styleMap;
	}

	@Override
	protected Map<String, String> getSVStyleMap() {
		Map<String, String> styleMap = super.getSVStyleMap();
		styleMap.remove("background-color");
		return styleMap;
	}

	@Override
	public String getValue() {
		return getRuntimeContext().getDataManager().getInitialInputValue(getName());
	}

	/**
	 * Get the name of the file linked to this attachment (or "&lt;unkown&gt;" if it cannot be
	 * determined).
	 *
	 * @return the file name
	 */
	private String getFileName() {
		// Stays null, and ends as the placeholder, for unmapped parameters, types other than
		// STRING, URI or USERDEFINED, and invalid URIs.
		String fileName = null;
		try {
			if (isSubtableViewElement()) {
				// The value posted is the URI of an attachment for this row, only

				String uriString = getRuntimeContext().getDataManager().getInitialInputValue(getName());
				if (!uriString.isEmpty()) {
					URI uri = new URI(uriString);
					fileName = new java.io.File(uri).getName();
				}
			} else {
				String inputParamName = getRuntimeContext().getDataManager().getInputParameterOfControl(getName());
				if (inputParamName != null) {
					ActivityData activityData = getRuntimeContext().getActivityData();
					ProcessModelParameter inputParam = activityData.getInputParam(inputParamName);
					if ((inputParam.getDataType() == ProcessConstants.AdeptDataType.STRING)
							|| (inputParam.getDataType() == ProcessConstants.AdeptDataType.URI)) {

						URI uri;
						if (inputParam.getDataType() == ProcessConstants.AdeptDataType.URI) {
							uri = activityData.readInputURI(inputParamName);
						} else {
							String value = activityData.readInputString(inputParamName);
							// The string must parse as a URI, and java.io.File needs an absolute
							// file: URI; otherwise the file name stays unknown.
							uri = new URI(value);
						}
						fileName = new java.io.File(uri).getName();
					} else if (inputParam.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED) {
						// Get attachment name

						UDTValue value = activityData.readInputUDT(inputParamName);
						if (value != null
								&& ("File".equals(value.getUserDefinedType()) || "FileUDT".equals(value.getUserDefinedType()))) {

							FileUDT fileUDT = new FileUDT(value);
							// Only the last path segment is kept, e.g. "docs/report.pdf" gives
							// "report.pdf".
							fileName = new java.io.File(fileUDT.getFileName()).getName();
						} else {
							// Not a file UDT value => use the input parameter name

							fileName = inputParamName;
						}
					}
				}
			}
		} catch (URISyntaxException e) {
			// Invalid URI: the file name stays unknown
		} catch (IllegalArgumentException e) {
			// Not an absolute file URI: the file name stays unknown
		}

		if (fileName == null) {
			fileName = "<unkown>";
		}

		return fileName;
	}

}
