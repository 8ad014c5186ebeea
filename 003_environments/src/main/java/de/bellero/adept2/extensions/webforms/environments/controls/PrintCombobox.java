/*
 * Print rendering of a combobox. It produces a read-only text input that shows the label of the
 * current value rather than a selectable list, and all of its event handlers are empty.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

public class PrintCombobox extends Combobox {

	@Override
	public void draw(StringBuilder sb) {
		sb.append("<input type='text'");

		sb.append(" name='").append(getName());
		sb.append("' id='").append(getName());
		sb.append("' class='").append(getClassName());

		sb.append("' value='");

		String label = getLabelForValue(getValue());
		// A value that is empty or has no matching label is shown as "-".
		if ("".equals(getValue()) || label == null) {
			sb.append("-");

		} else {
			sb.append(escape(label));
		}

		sb.append("' readonly onclick='' onchange='' ondblclick=''");
		sb.append(" onfocus='' onblur='' tabindex='").append(getAttribute("tabindex"));
		sb.append("' required='").append(getAttribute("required"));
		sb.append("' style='").append(getStyle());
		sb.append("' groupbox='").append(getAttribute("groupbox"));
		sb.append("' />");
	}
}
