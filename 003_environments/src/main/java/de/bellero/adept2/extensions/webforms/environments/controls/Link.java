/*
 * Renders an anchor whose href is the control's value and whose caption is the "text" attribute.
 * The value is the initial input value, or the default when that is empty.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

public class Link extends Control {

	@Override
	public void draw(StringBuilder sb) {
		sb.append("<a");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" id='").append(getName()).append("'");
		sb.append(" name='").append(getName()).append("'");
		sb.append(" class='control ").append(getClassName()).append("'");
		sb.append(" style='").append(getStyle()).append("'");
		sb.append(" onclick='").append(getScript("onclick")).append("'");
		// An empty value gives href='#' and no target, so the link then only runs its onclick
		// script.
		if (getValue().length() == 0) {
			sb.append(" href='#'");
		} else {
			sb.append(" href='").append(escape(getValue())).append("'");
			sb.append(" target='").append(getAttribute("target")).append("'");
		}
		sb.append(">");
		sb.append(breakNewlines(escape(getAttribute("text"))));
		sb.append("</a>");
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
