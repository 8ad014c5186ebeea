package de.bellero.adept2.xml1.model.scripts;

import de.bellero.adept2.model.scripts.Script;

import javax.xml.soap.SOAPBodyElement;

import org.w3c.dom.Element;

/**
 * Writes scripts into web-service messages.
 */
public final class SCMMarshaller {

	private SCMMarshaller() {
	}

	/**
	 * Writes the text of the script as the content of the target.
	 *
	 * @param script the script
	 * @param target the element that receives the script
	 * @param body the body element of the message the target belongs to
	 */
	public static void marshalScript(final Script script, final Element target, final SOAPBodyElement body) {
		target.setTextContent(script.getCode());
	}
}
