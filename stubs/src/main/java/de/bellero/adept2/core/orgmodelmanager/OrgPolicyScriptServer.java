/*
 * Stand-in for the org-policy script service, an outside server that this repository does not
 * contain. It answers the SOAP operations validateScript and evaluateScript on an HTTP endpoint of
 * this machine. A script here is a staff assignment rule: it is valid if the project's policy
 * parser reads it, and evaluating it replaces its parameter references ${name} by the additional
 * attributes of the caller's session.
 */
package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLHelperTools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * Stands in for the outside org-policy script service, which this repository does not contain.
 * The org-policy script service, published on the loopback interface.
 */
public class OrgPolicyScriptServer
implements OrgPolicyScriptHandler, AutoCloseable {

	private static final String NS = "http://bellero.de/adept2/xml1/core/orgmodelmanager";

	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^{}]+)\\}");

	private final HttpServer server;

	private final MessageFactory messages;

	/**
	 * Starts the service on a free port of 127.0.0.1.
	 *
	 * @throws IOException if no port can be had
	 * @throws SOAPException if no SOAP messages can be made
	 */
	public OrgPolicyScriptServer()
	throws IOException, SOAPException {
		this.messages = MessageFactory.newInstance();
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/OrgPolicyScriptService", this::handle);
		this.server.start();
	}

	/** @return the URI of the endpoint */
	public URI getURI() {
		return URI.create("http://127.0.0.1:" + this.server.getAddress().getPort() + "/OrgPolicyScriptService");
	}

	@Override
	public void close() {
		this.server.stop(0);
	}

	@Override
	public List<String> validateScript(final Script script) {
		final OrgPolicyReport report = new OrgPolicyReport();
		OrgPolicyParser.getInstance(LoggerTools.getLogger(getClass())).parse(script.getCode(), report, null);
		return report.getMessages();
	}

	@Override
	public String evaluateScript(final SessionToken session, final Script script)
	throws ScriptEnvironmentException, ScriptEvaluationException {
		final List<String> problems = validateScript(script);
		if (!problems.isEmpty()) {
			throw new ScriptEvaluationException(String.join(" ", problems));
		}
		final Matcher matcher = REFERENCE.matcher(script.getCode());
		final StringBuilder ret = new StringBuilder();
		while (matcher.find()) {
			final String value = session.getAdditionalAttributes().get(matcher.group(1).trim());
			if (value == null) {
				throw new ScriptEnvironmentException("The session has no value for " + matcher.group());
			}
			matcher.appendReplacement(ret, Matcher.quoteReplacement(value));
		}
		return matcher.appendTail(ret).toString();
	}

	private void handle(final HttpExchange exchange)
	throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			final SOAPMessage request = this.messages.createMessage(new MimeHeaders(), in);
			final Element operation = XMLHelperTools.getElement(request.getSOAPBody().getFirstChild());
			final Element first = XMLHelperTools.getElement(operation.getFirstChild());
			final SOAPMessage response = this.messages.createMessage();
			final SOAPBody body = response.getSOAPBody();
			final SOAPBodyElement result = body.addBodyElement(new QName(NS, operation.getLocalName() + "Response"));
			if ("validateScript".equals(operation.getLocalName())) {
				final Element list = (Element) result.appendChild(response.getSOAPPart().createElementNS(NS, "return"));
				for (final String problem : validateScript(new Script(first.getTextContent()))) {
					list.appendChild(response.getSOAPPart().createElementNS(NS, "item")).setTextContent(problem);
				}
			} else {
				final Script script = new Script(XMLHelperTools.nextElement(first).getTextContent());
				try {
					result.addChildElement(new QName(NS, "return")).setTextContent(evaluateScript(session(first), script));
				} catch (final ScriptEnvironmentException | ScriptEvaluationException e) {
					body.removeContents();
					final SOAPFault fault = body.addFault(new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Client"), e.getMessage());
					fault.addDetail().addDetailEntry(new QName(NS, e.getClass().getSimpleName())).setTextContent(e.getMessage());
				}
			}
			response.saveChanges();
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(body.hasFault() ? 500 : 200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				response.writeTo(out);
			}
		} catch (final SOAPException | ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	private static SessionToken session(final Element session)
	throws IOException, ClassNotFoundException {
		final byte[] bytes = Base64.getDecoder().decode(XMLHelperTools.getElement(session.getFirstChild()).getTextContent());
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return (SessionToken) in.readObject();
		}
	}
}
