/*
 * Renders a fieldset whose legend span, when clicked, calls toggleGroupbox on the fieldset, which
 * is the span's parent's parent. The "borderless" class is added unless the border attribute
 * parses as true.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

public class Groupbox extends Control {

	public boolean hasBorder() {
		return Boolean.parseBoolean(getAttribute("border"));
	}

	@Override
	public void draw(StringBuilder sb) {
		sb.append("<fieldset");
		sb.append(" id='").append(getName()).append("'");
		sb.append(" class='").append(getClassName());

		if (!hasBorder()) {
			sb.append(" borderless");
		}
		sb.append("'");
		sb.append(" style='").append(getStyle()).append("'>");
		sb.append("<legend><span onclick=\"toggleGroupbox(this.parentNode.parentNode);\">");
		sb.append(escape(getAttribute("text")));
		sb.append("</span></legend>");
		sb.append("</fieldset>");
	}

}
