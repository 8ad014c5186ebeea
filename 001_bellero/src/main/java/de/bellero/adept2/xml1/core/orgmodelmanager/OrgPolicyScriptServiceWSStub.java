/*
 * Client-side SOAP stub that serves both as the organisational policy script service and as its
 * script handler. getOrgPolicyScriptHandler returns the stub itself. Each operation gets a request
 * from createRequest and marshals its arguments into named child elements. It then sends the
 * message with invoke and reads the result from the first child of the response body's first
 * child. Problems while building or reading a message are rethrown as unchecked
 * WebServiceExceptions that name the script. Request and response validation use one schema that
 * is held in a static field and shared by all instances.
 */
package de.bellero.adept2.xml1.core.orgmodelmanager;

import de.bellero.adept2.base.communication.webservice.AbstractStub;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptHandler;
import de.bellero.adept2.core.orgmodelmanager.OrgPolicyScriptService;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMMarshaller;
import de.bellero.adept2.xml1.model.scripts.SCMMarshaller;
import de.bellero.adept2.xml1.model.scripts.SCMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;
import de.bellero.adept2.xml1.util.ws.WebServiceTools;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.validation.Schema;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OrgPolicyScriptServiceWSStub extends AbstractStub implements OrgPolicyScriptService, OrgPolicyScriptHandler {

	/** The schema to use for validating requests and responses */
	static Schema schema;

	/**
	 * Creates a new web service stub for the {@link OrgPolicyScriptService}.
	 * 
	 * @param wsURI The URI of the web service to use
	 * @param validateReqs <code>true</code> if the requests to send should be validated against the schema
	 * @param validateResps <code>true</code> if the responses should be validated against the schema
	 * @throws SOAPException If creating an empty SOAP message wasn't possible
	 * @throws SAXException If the WSDL wasn't matching the XML schemas
	 */
	public OrgPolicyScriptServiceWSStub(URI wsURI, boolean validateReqs, boolean validateResps) throws SOAPException, SAXException {
		// Passing null for a schema turns off validation for that direction. When both flags are
		// set, both directions use the same cached schema.
		super(wsURI, "http://bellero.de/adept2/xml1/core/orgmodelmanager", OrgPolicyScriptService.class.getSimpleName(), //
				(validateReqs ? getSchema() : null), //
				(validateResps ? getSchema() : null));

	}

	@Override
	public OrgPolicyScriptHandler getOrgPolicyScriptHandler() {
		// The handler is the stub itself, so handler calls use this stub's endpoint and settings.
		return this;
	}

	@Override
	public List<String> validateScript(Script script) {
		// Stays null when the response has no return element. Otherwise it is a fixed-size list
		// from Arrays.asList, so callers cannot add or remove entries.
		List<String> ret = null;

		final Pair<SOAPBodyElement, SOAPMessage> request;

		try {
			// A SOAPException while building the request becomes an unchecked WebServiceException
			// that keeps the cause.
			request = createRequest("validateScript");
			final SOAPBodyElement op = request.getFirst();
			Element child = op.addChildElement(getQName("script"));
			SCMMarshaller.marshalScript(script, child, op);
		}
		catch (SOAPException se) {
			String msg = "There has been a problem creating the SOAP request for validating the script '%s'.";
			msg = String.format(msg, script);
			throw new WebServiceException(msg, se);
		}

		// invoke is outside the try, so its exceptions reach the caller unchanged. The catch below
		// only covers reading the body.
		final SOAPMessage response = invoke(request.getSecond());
		try {
			// The body's first child is the operation's response element, and its first child
			// carries the return value.
			final Element returnNode = XMLHelperTools.getElement(response //
					.getSOAPBody() //
					.getFirstChild() //
					.getFirstChild());
			if (returnNode != null) {
				ret = Arrays.asList(BasicUnmarshaller.unmarshalStringArray(returnNode));
			}
		}
		catch (SOAPException se) {
			String msg = "There has been a problem retrieving the SOAP body containing the validation of the script '%s'.";
			msg = String.format(msg, script);
			throw new WebServiceException(msg, se);
		}

		return ret;
	}

	@Override
	public String evaluateScript(SessionToken session, Script script) throws ScriptEnvironmentException, ScriptEvaluationException {
		String ret = null;

		final Pair<SOAPBodyElement, SOAPMessage> request;
		try {
			request = createRequest("evaluateScript");
			final SOAPBodyElement op = request.getFirst();
			Element child = op.addChildElement(getQName("session"));
			SMMarshaller.marshalSessionToken(session, null, child, op);

			child = op.addChildElement(getQName("script"));
			SCMMarshaller.marshalScript(script, child, op);
		}
		catch (IOException | SOAPException se) {
			String msg = "There has been a problem creating the SOAP request for evaluating the script '%s'.";
			msg = String.format(msg, script);
			throw new WebServiceException(msg, se);
		}

		try {
			try {
				// The call sits inside the inner try so that SOAP faults from the service can be
				// turned back into checked script exceptions.
				final SOAPMessage response = invoke(request.getSecond());
				final Element returnNode = XMLHelperTools.getElement(response //
						.getSOAPBody() //
						.getFirstChild() //
						.getFirstChild());
				if (returnNode != null) {
					ret = returnNode.getTextContent();
				}
			}
			catch (SOAPFaultException sfe) {
				// getException gives the fault string and the detail element. The detail's tag
				// decides which checked exception is rebuilt and thrown. A fault with no detail,
				// or an unknown tag, becomes a WebServiceException that quotes the fault string.
				final Pair<String, Element> pair = getException(sfe);
				final Element e = pair.getSecond();
				if (null != e) {
					if (XMLHelperTools.hasTagName(e, "ScriptEnvironmentException")) {
						throw SCMUnmarshaller.unmarshalScriptEnvironmentException(e);
					}
					if (XMLHelperTools.hasTagName(e, "ScriptEvaluationException")) {
						throw SCMUnmarshaller.unmarshalScriptEvaluationException(e);
					}
				}

				String msg = "An unexpected SOAP fault has been received when evaluating the script '%s' without details but the fault string '%s'.";
				msg = String.format(msg, script, pair.getFirst());
				throw new WebServiceException(msg, sfe);
			}
		}
		catch (SOAPException se) {
			String msg = "There has been a problem retrieving the SOAP body containing the evaluation of the script '%s'.";
			msg = String.format(msg, script);
			throw new WebServiceException(msg, se);
		}

		return ret;
	}

	/** @return The WSDL schema to check against */
	private static Schema getSchema() throws SAXException {
		// Locking on the class lets concurrent constructors load the schema only once and then
		// share it.
		synchronized (OrgPolicyScriptServiceWSStub.class) {
			if (schema == null) {
				schema = WebServiceTools.getListenerSchema(OrgPolicyScriptServiceWSStub.class);
			}
		}
		return schema;
	}
}
