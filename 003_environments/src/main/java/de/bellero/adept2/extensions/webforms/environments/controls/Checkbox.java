/*
 * Renders a checkbox inside a span that carries the groupbox and style, with an optional label,
 * and decides whether it is checked. isChecked builds on getValue, which reads the posted value
 * for most actions and the initial input otherwise, and on getDefaultValue, which returns "true"
 * when a "value" attribute exists but the preselection is empty. With a "value" attribute, the box
 * is checked when the current value matches that default; without one, the current value is parsed
 * as a boolean.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;

/**
 * Child class of the control class to draw DX-CheckBoxes.
 *
 */
public class Checkbox extends Control {

	/**
	 * Constructor.
	 */
	public Checkbox() {
		super();
	}

	@Override
	public boolean isCheckbox() {
		return true;
	}

	@Override
	public void draw(StringBuilder sb) {
		sb.append("<span");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" style='").append(getStyle()).append("'");
		sb.append(">");

		sb.append("<input type='checkbox'");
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
		if (isChecked()) {
			sb.append(" checked");
		}
		if (isReadOnly()) {
			sb.append(" readonly='readonly'");
		}
		// The readonly attribute does not stop a browser from toggling a checkbox, so read-only
		// checkboxes are also emitted as disabled.
		if (isReadOnly() || isDisabled()) {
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
		sb.append(" value='");
		// The submitted value is the preselection, or "true" when the preselection is empty;
		// without a "value" attribute it is always "true".
		if (hasAttribute("value")) {
			sb.append(escape(getDefaultValue()));
		} else {
			sb.append("true");
		}
		sb.append("'");
		sb.append(" />");

		// No label is written for empty text; escaping runs before breakNewlines so the inserted
		// br tags stay intact.
		if (getLabel().length() > 0) {
			sb.append("<label for=\"")
					.append(getName()).append("\">")
					.append(breakNewlines(escape(getAttribute("text"))))
					.append("</label>");
		}

		sb.append("</span>");
	}

	/**
	 * Get the label for the checkbox
	 *
	 * @return label
	 */
	public String getLabel() {
		return getAttribute("text");
	}

	/**
	 * Return true if the checkbox is set.
	 *
	 * @return whether the checkbox is checked
	 */
	public boolean isChecked() {
		String value = getValue();
		if (hasAttribute("value")) {
			// If a value is set, check the checkbox only if value equals the selected value

			String defaultValue = getDefaultValue();
			boolean isDefaultChecked = Boolean.parseBoolean(getAttribute("checked"));
			boolean isChecked;
			// An empty current value falls back to the "checked" attribute, so any text other than
			// "true" (in any case) leaves the box unchecked.
			if (value.length() == 0) {
				isChecked = isDefaultChecked;
			} else {
				if (defaultValue.length() == 0) {
					if (value.equalsIgnoreCase("true")) {
						isChecked = true;
					} else if (value.equalsIgnoreCase("false")) {
						isChecked = false;
					} else {
						isChecked = (value.length() > 0);
					}
				} else {
					// Example: with preselection "A", a posted "A" is checked and "B" is not; with
					// an empty preselection the default is "true", so only "true" matches.
					isChecked = (value.equals(defaultValue));
				}
			}
			return isChecked;
		} else {

			// Falls back first to the preselection, then to the "checked" attribute; a value that
			// ConfigurationTools.parseBoolean cannot read gives null and so unchecked.
			if (!StringTools.hasValue(value)) {
				value = getDefaultValue();
			}
			if (!StringTools.hasValue(value)) {
				value = getAttribute("checked");
			}

			Boolean ret = ConfigurationTools.parseBoolean(value);
			if (null == ret) {
				ret = Boolean.FALSE;
			}

			return ret;
		}
	}

	@Override
	public String getDefaultValue() {
		String defaultValue = super.getDefaultValue();
		if (hasAttribute("value") && (0 == defaultValue.length())) {
			defaultValue = "true";
		}
		return defaultValue;
	}

	@Override
	public String getValue() {
		// Always read value of checkbox directly from posted values if a user action has triggered it

		DataManager dm = getRuntimeContext().getDataManager();
		String value;
		// For any action other than 1, the posted value is used, unless the form is view-only and
		// has no posted entry for this name. Unlike the base getValue there is no preselection
		// fallback, because isChecked applies the defaults itself.
		if ((getRuntimeContext().getAction() != 1)
				&& (!getRuntimeContext().isViewOnly() || dm.getPostedValues().containsKey(getName()))) {
			value = dm.getPostedValue(getName());
		} else {
			value = dm.getInitialInputValue(getName());
		}
		return value;
	}

}
