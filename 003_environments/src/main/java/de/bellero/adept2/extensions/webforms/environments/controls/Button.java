/*
 * Renders a control as an HTML input of type button. draw appends the attributes in a fixed order,
 * takes event handlers from the control's scripts (a missing script gives an empty attribute), and
 * uses the escaped "text" attribute as the button caption.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

/**
 * Child class of the control class to draw DX-Buttons.
 */
public class Button extends Control {
	/**
	 * Constructor.
	 */
	public Button() {
		super();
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
		// The class attribute closes here, so the readOnly/disabled flags appear both as CSS class
		// tokens and again as bare element attributes.
		sb.append("'");
		if (isReadOnly()) {
			sb.append(" readonly");
		}
		if (isDisabled()) {
			sb.append(" disabled");
		}
		sb.append(" style='").append(getStyle()).append("'");
		sb.append(" onclick='").append(getScript("onclick")).append("'");
		sb.append(" ondblclick='").append(getScript("ondblclick")).append("'");
		sb.append(" onfocus='").append(getScript("onfocus")).append("'");
		sb.append(" onblur='").append(getScript("onblur")).append("'");
		sb.append(" tabindex='").append(getAttribute("tabindex")).append("'");
		// The caption is escaped because it sits inside single quotes, where an unescaped quote
		// would end the attribute early.
		sb.append(" value='").append(escape(getAttribute("text"))).append("'");
		sb.append(" />");
	}
}
