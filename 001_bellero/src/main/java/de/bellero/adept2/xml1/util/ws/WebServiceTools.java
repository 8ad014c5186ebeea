package de.bellero.adept2.xml1.util.ws;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Helpers of the web-service stubs.
 */
public final class WebServiceTools {

	private WebServiceTools() {
	}

	/**
	 * Loads the schema of the messages of a service: the resource {@code <service>.xsd} beside the
	 * stub, where {@code <service>} is the simple name of the stub without the suffix {@code WSStub}.
	 *
	 * @param stubClass the class of the stub
	 * @return the schema
	 * @throws SAXException if the schema is missing or not valid
	 */
	public static Schema getListenerSchema(final Class<?> stubClass)
	throws SAXException {
		final String name = stubClass.getSimpleName().replaceFirst("WSStub$", "") + ".xsd";
		final URL resource = stubClass.getResource(name);
		if (resource == null) {
			throw new SAXException("There is no schema " + name + " beside " + stubClass.getName() + ".");
		}
		return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(resource);
	}
}
