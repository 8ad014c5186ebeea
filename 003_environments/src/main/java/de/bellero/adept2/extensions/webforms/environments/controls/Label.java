/*
 * Renders a div that shows the control's value. The value is escaped, and its line breaks are
 * converted by breakNewlines. It is the initial input value, or the default when that is empty.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

public class Label extends Control {

	@Override
	public void draw(StringBuilder sb) {
		sb.append("<div");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" id='").append(getName()).append("'");
		sb.append(" name='").append(getName()).append("'");
		sb.append(" class='control ").append(getClassName()).append("'");
		sb.append(" style='").append(getStyle()).append("'");
		sb.append(">");
		sb.append(breakNewlines(escape(getValue())));
		sb.append("</div>");
	}

	@Override
	public String getValue() {
		String value = getRuntimeContext().getDataManager().getInitialInputValue(getName());
		if (value.length() == 0) {
			value = getDefaultValue();
		}
		return value;
	}

}
