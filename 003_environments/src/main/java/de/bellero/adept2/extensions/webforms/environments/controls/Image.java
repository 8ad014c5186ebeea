/*
 * Renders an img tag whose source comes from the control's value. A value that parses as a URL
 * with any protocol other than file is used as is. File URLs and values that are not URLs are
 * instead fetched through the runtime URL with UserSignal=Resource and the control name. getValue
 * returns the initial input value, or the default when that is empty.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Image extends Control {

	@Override
	public void draw(StringBuilder sb) {
		sb.append("<img");
		sb.append(" groupbox='").append(getAttribute("groupbox")).append("'");
		sb.append(" id='").append(getName()).append("'");
		sb.append(" name='").append(getName()).append("'");
		sb.append(" class='control ").append(getClassName()).append("'");
		sb.append(" style='").append(getStyle()).append("'");

		sb.append(" onclick='").append(getScript("onclick")).append("'");
		sb.append(" src='").append(escape(getImageSource())).append("'");
		sb.append(" alt='").append(escape(getAttribute("alt"))).append("'");
		sb.append("/>");
	}

	protected String getImageSource() {
		try {
			URL imageUrl = new URL(getValue());
			// "https:" is kept as is, while "file:" or a plain path such as "logo.png" falls
			// through to the resource request.
			if (!imageUrl.getProtocol().equalsIgnoreCase("file")) {
				return imageUrl.toString();
			}
		} catch (MalformedURLException e) {
			// not a URL, serve the image as a resource instead
		}
		try {

			// The name is URL-encoded as UTF-8 so characters such as spaces survive in the query.
			// UTF-8 is always supported, so the checked exception is only rewrapped.
			return getRuntimeContext().getURL() + "?UserSignal=Resource&Image=" + URLEncoder.encode(getName(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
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
