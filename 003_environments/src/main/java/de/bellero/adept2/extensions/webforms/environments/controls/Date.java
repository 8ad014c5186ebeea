/*
 * Renders a date field as an HTML text input and works out the value it shows. draw appends the
 * tag to the caller's StringBuilder. Before each configured onchange and onblur script, it puts a
 * __date_* client handler. It adds datepattern and timepattern attributes when the format
 * attributes are not blank. getValue reads the runtime context's action and view-only flag to
 * choose between stored data and the posted value.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.xmlelements.DataManager;
import de.bellero.adept2.model.globals.ProcessConstants;

public class Date extends Control {

	/**
	 * A "dateformat" attribute that is blank or only whitespace becomes null, so callers test for
	 * null rather than for empty text.
	 */
	public String getDatePattern() {
		String datePattern = getAttribute("dateformat");
		if (datePattern.trim().length() == 0) {
			datePattern = null;
		}
		return datePattern;
	}

	/**
	 * Works like getDatePattern: a "timeformat" of "  " yields null.
	 */
	public String getTimePattern() {
		String timePattern = getAttribute("timeformat");
		if (timePattern.trim().length() == 0) {
			timePattern = null;
		}
		return timePattern;
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so any other text
	 * turns the calendar off.
	 */
	public boolean useCalendar() {
		return Boolean.parseBoolean(getAttribute("calendar"));
	}

	@Override
	public void draw(StringBuilder sb) {
		sb.append("<input type='text'");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" id='").append(getName()).append("'");
		sb.append(" name='").append(getName()).append("'");
		// The class value stays open here so readOnly and disabled can be added as CSS class names
		// before the quote is closed.
		sb.append(" class='").append(getClassName());

		if (isReadOnly()) {
			sb.append(" readOnly");
		}

		if (isDisabled()) {
			sb.append(" disabled");
		}

		sb.append("'");

		// The same two flags are then written again as bare HTML attributes on the input.
		if (isReadOnly()) {
			sb.append(" readonly");
		}

		if (isDisabled()) {
			sb.append(" disabled");
		}

		sb.append(" style='").append(getStyle()).append("'");
		sb.append(" onclick='");
		// With a name of "d1" and a pattern of "dd.MM.yyyy", this yields __date_openCalendar("d1",
		// "dd.MM.yyyy"); with no pattern, the second argument is JavaScript null. The configured
		// onclick script runs after it.
		if (useCalendar()) {
			sb.append("__date_openCalendar(\"").append(getName()).append("\", ");
			if (getDatePattern() == null) {
				sb.append("null");
			} else {
				sb.append("\"").append(getDatePattern()).append("\"");
			}
			sb.append("); ");
		}
		sb.append(getScript("onclick")).append("'");
		sb.append(" onchange='");
		sb.append("__date_onchange(this, event);");
		sb.append(getScript("onchange")).append("'");
		sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
		sb.append(" onfocus='this.select();").append(getScript("onfocus")).append("'");
		sb.append(" onblur='__date_onblur(this, event); ").append(getScript("onblur")).append("'");

		// Key filtering is attached only when there is no time pattern, so a field with a time
		// format accepts keys unfiltered.
		if (getTimePattern() == null) {
			sb.append(" onkeydown='if (!__date_onkeydown(this, event)) return false;'");
			sb.append(" onkeypress='if (!__date_onkeypress(this, event)) return false;'");
		}

		sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
		sb.append(" datatype='").append(ProcessConstants.AdeptDataType.DATE.toString()).append("'");
		sb.append(" required='").append(getAttribute("required")).append("'");

		if (getDatePattern() != null) {
			sb.append(" datepattern='").append(getDatePattern()).append("'");
		}

		if (getTimePattern() != null) {
			sb.append(" timepattern='").append(getTimePattern()).append("'");
		}

		sb.append(" value='").append(escape(getValue())).append("'");
		sb.append(" />");
	}

	@Override
	public String getValue() {
		String value;
		DataManager dm = getRuntimeContext().getDataManager();
		// action 1, or a view-only form without a posted value, shows the stored value
		if ((getRuntimeContext().getAction() == 1)
				|| (getRuntimeContext().isViewOnly() && !dm.getPostedValues().containsKey(getName())))
		{
			// The sources are tried in order, and the first non-empty one wins: the date manager,
			// then the initial input value, then the default.
			value = getRuntimeContext().getDateManager().getDateValue(getName());
			if (value.length() == 0) {
				value = dm.getInitialInputValue(getName());
			}
			if (value.length() == 0) {
				value = getDefaultValue();
			}
		} else {
			// The posted value is used as it is, even when it is empty.
			value = dm.getPostedValue(getName());
		}

		return value;
	}
}
