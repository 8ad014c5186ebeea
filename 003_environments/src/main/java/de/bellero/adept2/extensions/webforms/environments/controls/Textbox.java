/*
 * Renders a text entry control as a textarea when the multiline attribute is "true", otherwise as
 * a single-line input. It adds state classes and attributes, event scripts, validation on blur and
 * maximum-length enforcement. On the action the code treats as GET, getValue may replace an empty
 * or default value with a database query result when fillmode is database.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import java.util.Map;

public class Textbox extends Control {
	
	
	/**
	 * A missing maxlength attribute yields 0, meaning no limit; a non-numeric value throws
	 * NumberFormatException.
	 */
	public int getMaxLength() {
		int maxLength = 0;
		
		if(hasAttribute("maxlength"))
			maxLength = Integer.parseInt(getAttribute("maxlength"));
		return maxLength;
	}
	
	public boolean isMultiline() {
		boolean isMultiline = false;
		if(hasAttribute("multiline"))
			isMultiline = Boolean.parseBoolean(getAttribute("multiline"));
		return isMultiline;
	}

	@Override
	public void draw(StringBuilder sb) {
		int maxLength = getMaxLength();		
		
		if(isMultiline()) 
			sb.append("<textarea");
		else
			sb.append("<input type='text'");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" id='").append(getName()).append("'");
		sb.append(" name='").append(getName()).append("'");
		// Read-only and disabled states are written twice, as class names here and as HTML boolean
		// attributes below.
		sb.append(" class='").append(getClassName());
		if(isReadOnly())
			sb.append(" readOnly");
		if(isDisabled())
			sb.append(" disabled");
		if(isRequired())
			sb.append(" required");		
		sb.append("'");
		if(isReadOnly())
			sb.append(" readonly");
		if(isDisabled())
			sb.append(" disabled");
		sb.append(" style='").append(getStyle()).append("'");
		// The maxlength attribute is emitted for both forms; a textarea additionally gets a
		// keypress handler, and below an onchange call, passing the same limit.
		if(maxLength > 0) {
			sb.append(" maxlength='").append(maxLength).append("'");
			if(isMultiline())
				sb.append(" onkeypress='return __imposeMaxLength_onkeypress(event, this, ").append(maxLength).append(");'");
		}
		sb.append(" onclick='").append(getScript("onclick")).append("'");
		sb.append(" onchange='");
		if(isMultiline() && maxLength > 0) 
			sb.append("__imposeMaxLength_onchange(this, ").append(maxLength).append("); ");
		sb.append(getScript("onchange")).append("'");
		sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
		sb.append(" onfocus='").append(getScript("onfocus")).append("'");
		// The validation call is placed before the custom onblur script, so it runs first.
		sb.append(" onblur='").append(getValidationCall()).append(getScript("onblur")).append("'");
		sb.append(" tabindex='").append( getAttribute("tabindex") ).append("'");
		sb.append(" datatype='").append( getAttribute("datatype") ).append("'");
		sb.append(" required='").append(Boolean.toString(isRequired())).append("'");
		// A textarea carries its escaped value as element content, while an input carries it in
		// the value attribute.
		if(isMultiline()) {
			sb.append(">");
			sb.append(escape(getValue())).append("</textarea>");
		} else {
			sb.append(" value='").append(escape(getValue())).append("'");
			sb.append(" />");
		}
	}
	
	@Override
	protected Map<String, String> getStyleMap() {
		Map<String, String> styleMap = super.getStyleMap();
		styleMap.put("text-align", getAlignment());
		return styleMap;
	}
	
	@Override
	protected Map<String, String> getSVStyleMap() {
		Map<String, String> styleMap = super.getSVStyleMap();
		// Width, transparent background and, for multiline boxes, height are added only inside a
		// subtable, while text alignment is set in both cases.
		if(isSubtableViewElement()) {
			if(isMultiline())
				styleMap.put("height", getAttribute("height") + "px");
			styleMap.put("width", getAttribute("width") + "px");
			styleMap.put("background-color", "transparent");
		}
		styleMap.put("text-align", getAlignment());
		return styleMap;
	}

	@Override
	public String getValue() {
		String value = super.getValue();
		
		// Only on GET, with fillmode database in any letter case: if the value is empty or still
		// equals the default, for example both "0", it is replaced by the query result for this
		// column's original name, subtable view and row.
		if(getRuntimeContext().getAction() == 1 && (value.equals("") || getDefaultValue().equals(value)) && getAttribute("fillmode").toLowerCase().equals("database")) {
			value = getRuntimeContext().getDataManager().getQueryResultForTextbox(getAttribute("originalName"), getSubtableView(), getRow());
		}
		
		return value;
	}
}
