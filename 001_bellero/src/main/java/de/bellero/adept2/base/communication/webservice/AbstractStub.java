package de.bellero.adept2.base.communication.webservice;

import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.net.URI;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The base of the client stubs of web services: it builds SOAP requests in the namespace of the
 * service, sends them over HTTP to the URI of the service and hands back the response. A fault
 * in the response is thrown as {@link SOAPFaultException}. Requests and responses are validated
 * against the schemas given.
 */
public abstract class AbstractStub {

	private final URI wsURI;

	private final String namespace;

	private final String serviceName;

	private final Schema requestSchema;

	private final Schema responseSchema;

	private final MessageFactory messageFactory;

	/**
	 * @param wsURI the URI of the web service
	 * @param namespace the namespace of the elements of the service
	 * @param serviceName the name of the service
	 * @param requestSchema the schema the requests are validated against, {@code null} for none
	 * @param responseSchema the schema the responses are validated against, {@code null} for none
	 * @throws SOAPException if no SOAP messages can be made
	 */
	protected AbstractStub(final URI wsURI, final String namespace, final String serviceName, final Schema requestSchema,
		final Schema responseSchema)
	throws SOAPException {
		this.wsURI = wsURI;
		this.namespace = namespace;
		this.serviceName = serviceName;
		this.requestSchema = requestSchema;
		this.responseSchema = responseSchema;
		this.messageFactory = MessageFactory.newInstance();
	}

	/**
	 * @param localName a local name
	 * @return the name in the namespace of the service
	 */
	protected QName getQName(final String localName) {
		return new QName(this.namespace, localName);
	}

	/**
	 * @param operation the name of the operation
	 * @return the element of the operation in the body of a new request, and the request
	 * @throws SOAPException if the request cannot be made
	 */
	protected Pair<SOAPBodyElement, SOAPMessage> createRequest(final String operation)
	throws SOAPException {
		final SOAPMessage request = this.messageFactory.createMessage();
		final SOAPBodyElement element = request.getSOAPBody().addBodyElement(getQName(operation));
		return new Pair<>(element, request);
	}

	/**
	 * Sends a request and waits for the response.
	 *
	 * @param request the request
	 * @return the response
	 * @throws SOAPFaultException if the service answered with a fault
	 * @throws WebServiceException if the service cannot be reached or a message is not valid
	 */
	protected SOAPMessage invoke(final SOAPMessage request) {
		try {
			request.saveChanges();
			validate(this.requestSchema, request.getSOAPBody());
			final SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
			final SOAPMessage response;
			try {
				response = connection.call(request, this.wsURI.toURL());
			} finally {
				connection.close();
			}
			final SOAPBody body = response.getSOAPBody();
			if (body.hasFault()) {
				throw new SOAPFaultException(body.getFault());
			}
			validate(this.responseSchema, body);
			return response;
		} catch (final SOAPException | IOException | SAXException e) {
			throw new WebServiceException(String.format("Calling the service %s at %s failed.", this.serviceName, this.wsURI), e);
		}
	}

	private static void validate(final Schema schema, final SOAPBody body)
	throws SAXException, IOException {
		if (schema != null) {
			final Element content = XMLHelperTools.getElement(body.getFirstChild());
			schema.newValidator().validate(new DOMSource(content));
		}
	}

	/**
	 * @param fault a fault the service answered with
	 * @return the fault string and the first element of the detail, {@code null} if there is none
	 */
	protected Pair<String, Element> getException(final SOAPFaultException fault) {
		final SOAPFault soapFault = fault.getFault();
		final Detail detail = soapFault.getDetail();
		return new Pair<>(soapFault.getFaultString(), detail == null ? null : XMLHelperTools.getElement(detail.getFirstChild()));
	}
}
