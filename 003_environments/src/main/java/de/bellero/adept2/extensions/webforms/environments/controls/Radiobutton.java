/*
 * Renders one radio option inside a span, with an optional label. The option's own value is its
 * default value. The selected value of the group comes from getValue and decides whether this
 * option is checked. The input's id comes from the "radio_id" attribute, so the label's "for"
 * points at this option, while the shared name groups the options together.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;

public class Radiobutton extends Control {

	@Override
	public void draw(StringBuilder sb) {
		sb.append("<span");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" style='").append(getStyle()).append("'");
		sb.append(">");
		sb.append("<input type='radio'");
		sb.append(" id='").append(getAttribute("radio_id")).append("'");
		sb.append(" name='").append(getName()).append("'");
		sb.append(" class='").append(getClassName());

		sb.append("'");

		if (isChecked()) {
			sb.append(" checked");
		}

		// Read-only options are written as disabled as well, because HTML radio buttons do not
		// honour readonly.
		if (this.isReadOnly() || this.isDisabled()) {
			sb.append(" disabled='disabled'");
		}

		sb.append(" onclick='").append(getValidationCall()).append(getScript("onclick")).append("'");
		sb.append(" onchange='").append(getScript("onchange")).append("'");
		sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
		sb.append(" onfocus='").append(getScript("onfocus")).append("'");
		sb.append(" onblur='").append(getScript("onblur")).append("'");

		sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
		sb.append(" datatype='").append(getAttribute("datatype")).append("'");
		sb.append(" required='").append(getAttribute("required")).append("'");
		sb.append(" value='").append(escape(getDefaultValue())).append("'");
		sb.append(" />");
		// The label element is written only when the "text" attribute is non-empty.
		if (getLabel().length() > 0) {
			sb.append("<label for=\"").append(getAttribute("radio_id")).append("\">").append(breakNewlines(escape(getAttribute("text"))))
					.append("</label>");
		}
		sb.append("</span>");
	}

	public String getLabel() {
		return getAttribute("text");
	}

	/**
	 * When a value is selected, the option is checked only if its default equals that value. With
	 * "a" and "b" as options and "b" posted, only "b" is checked. When nothing is selected, the
	 * option falls back to its "checked" attribute, compared case-insensitively with "true".
	 */
	private boolean isChecked() {
		boolean isChecked = false;
		String valueOfCurrentRadioButton = getDefaultValue();
		String valueOfSelectedRadioButton = getValue();
		if (!valueOfSelectedRadioButton.equals("")) {
			if (valueOfCurrentRadioButton.equals(valueOfSelectedRadioButton)) {
				isChecked = true;
			}
		} else {
			if (getAttribute("checked").toLowerCase().equals("true")) {
				isChecked = true;
			}
		}

		return isChecked;
	}

	@Override
	public String getValue() {
		String value;
		DataManager dm = getRuntimeContext().getDataManager();
		boolean isViewOnlyAction = (getRuntimeContext().getAction() == 1);
		// && binds tighter than ||, so this is the same condition as in Date. Unlike Date, there
		// is no fallback to a default, so an empty result lets isChecked use the "checked"
		// attribute.
		if (isViewOnlyAction || getRuntimeContext().isViewOnly() && !dm.getPostedValues().containsKey(getName())) {
			value = dm.getInitialInputValue(getName());
		} else {
			value = dm.getPostedValue(getName());
		}

		return value;
	}
}
