/*
 * Renders a file upload input from the control's attributes. getValue always returns an empty
 * string, and draw writes no value attribute. The onblur handler runs the validation call before
 * any configured onblur script. getSVStyleMap adds the "width" attribute to the inherited style
 * map as a pixel value.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import java.util.Map;

public class File extends Control {

	@Override
	public void draw(StringBuilder sb) {
		sb.append("<input type='file'");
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

		if (isReadOnly()) {
			sb.append(" readonly");
		}

		if (isDisabled()) {
			sb.append(" disabled");
		}

		sb.append(" style='").append(getStyle()).append("'");
		sb.append(" onclick='").append(getScript("onclick")).append("'");
		sb.append(" onchange='").append(getScript("onchange")).append("'");
		sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
		sb.append(" onfocus='").append(getScript("onfocus")).append("'");
		sb.append(" onblur='").append(getValidationCall()).append(getScript("onblur")).append("'");

		sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
		sb.append(" datatype='").append(getAttribute("datatype")).append("'");
		sb.append(" required='").append(getAttribute("required")).append("'");
		sb.append(" />");
	}

	@Override
	protected Map<String, String> getSVStyleMap() {
		Map<String, String> styleMap = super.getSVStyleMap();
		// The width is added unconditionally, so a "width" of "120" becomes "120px".
		styleMap.put("width", getAttribute("width") + "px");
		return styleMap;
	}

	@Override
	public String getValue() {
		return "";
	}

}
