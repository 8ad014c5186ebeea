package de.bellero.ilm.ws.rest.base.sessionmanagement;

import de.bellero.adept2.base.communication.rest.RequestHandler;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.util.ParameterTypeException;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Cookie;

/**
 * Transforms the data of REST requests to the ILM objects the web services take.
 */
public class Transformation {

	/** The header (or cookie) with the URIs of the caller, comma-separated. */
	public static final String HEADER_CALLER_URI = "x-AF-Caller-URI";

	/** The header (or cookie) with the Base64 form of the caller's gzipped serialised security token. */
	public static final String HEADER_SECURITY_TOKEN = "x-AF-Security-Token";

	/** The header with the additional attributes of the session, URL-encoded like a form (<code>a=1&amp;b=2</code>). */
	public static final String HEADER_ADD_ATTRIBUTES = "x-AF-Add-UrlEnc-Attr";

	/**
	 * Makes the session of the request being handled from its header data (or cookies): a new top-level session with
	 * the caller's security token, URIs and additional attributes.
	 *
	 * @throws ParameterException
	 *             naming the header that is missing or cannot be read
	 */
	public static SessionToken fromRest(RequestHandler requestHandler) throws ParameterException {
		ContainerRequestContext request = requestHandler.getCurrentRequest();
		SessionToken ret = new SessionToken();
		ret.sessionId = UUIDTools.createRandomUUID();

		String token = value(request, HEADER_SECURITY_TOKEN, true);
		try {
			ret.token = Base64.getDecoder().decode(token.trim());
		} catch (IllegalArgumentException iae) {
			throw typeException(HEADER_SECURITY_TOKEN, byte[].class, iae);
		}

		ret.callerUris = new ArrayList<>();
		for (String uri : value(request, HEADER_CALLER_URI, true).split(",")) {
			try {
				ret.callerUris.add(new URI(uri.trim()));
			} catch (java.net.URISyntaxException use) {
				throw typeException(HEADER_CALLER_URI, URI.class, use);
			}
		}

		String attributes = value(request, HEADER_ADD_ATTRIBUTES, false);
		if (null != attributes && !attributes.isEmpty()) {
			ret.attributes = new HashMap<>();
			for (String pair : attributes.split("&")) {
				int eq = pair.indexOf('=');
				try {
					String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
					ret.attributes.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				} catch (IllegalArgumentException iae) {
					throw typeException(HEADER_ADD_ATTRIBUTES, Map.class, iae);
				}
			}
		}
		return ret;
	}

	/**
	 * Makes the ILM client session details from those of a REST body.
	 *
	 * @throws ParameterException
	 *             if the security token is no Base64 form
	 */
	public static de.bellero.ilm.base.sessionmanagement.ClientSessionDetails fromRest(ClientSessionDetails csd)
			throws ParameterException {
		de.bellero.ilm.base.sessionmanagement.ClientSessionDetails ret =
				new de.bellero.ilm.base.sessionmanagement.ClientSessionDetails();
		ret.agent = csd.agent;
		try {
			ret.token = Base64.getDecoder().decode(csd.token.trim());
		} catch (IllegalArgumentException iae) {
			ParameterTypeException pte = typeException("token", byte[].class, iae);
			pte.location = "body";
			pte.message = String.format("The token of the client session details cannot be read: %s", iae.getMessage());
			throw pte;
		}
		ret.callerUris = csd.callerUris;
		ret.addAttributes = csd.addAttributes;
		return ret;
	}

	// the value of the header, else of the cookie of that name
	private static String value(ContainerRequestContext request, String name, boolean required) throws ParameterException {
		String ret = null;
		if (null != request) {
			List<String> values = request.getHeaders().get(name);
			if (null != values && !values.isEmpty()) {
				ret = String.join(",", values);
			} else {
				Cookie cookie = request.getCookies().get(name);
				ret = null == cookie ? null : cookie.getValue();
			}
		}
		if (required && (null == ret || ret.trim().isEmpty())) {
			throw new ParameterException(name, "header", String.format("The header data '%s' is missing.", name));
		}
		return ret;
	}

	private static ParameterTypeException typeException(String name, Class<?> expected, Exception cause) {
		ParameterTypeException ret = new ParameterTypeException();
		ret.name = name;
		ret.location = "header";
		ret.expectedClassName = expected.getCanonicalName();
		ret.providedClassName = String.class.getCanonicalName();
		ret.causeClass = cause.getClass().getName();
		ret.message = String.format("The header data '%s' cannot be read: %s", name, cause.getMessage());
		return ret;
	}
}
