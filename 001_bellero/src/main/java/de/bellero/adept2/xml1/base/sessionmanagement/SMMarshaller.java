package de.bellero.adept2.xml1.base.sessionmanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.StreamTools;

import java.io.IOException;

import javax.xml.soap.SOAPBodyElement;

import org.w3c.dom.Element;

/**
 * Writes sessions into web-service messages.
 */
public final class SMMarshaller {

	private SMMarshaller() {
	}

	/**
	 * Writes the session, serialised and Base64-encoded, as element {@code token} into the target.
	 *
	 * @param session the session
	 * @param namespace the namespace of the element written, {@code null} for the one of the target
	 * @param target the element that receives the session
	 * @param body the body element of the message the target belongs to
	 * @throws IOException if the session cannot be serialised
	 */
	public static void marshalSessionToken(final SessionToken session, final String namespace, final Element target,
		final SOAPBodyElement body)
	throws IOException {
		final Element token = target.getOwnerDocument().createElementNS(namespace == null ? target.getNamespaceURI() : namespace,
			"token");
		token.setTextContent(Base64.encodeBytes(StreamTools.toByteArray(session)));
		target.appendChild(token);
	}
}
