package de.bellero.ilm.ws.rest.base.sessionmanagement;

import de.bellero.ilm.base.sessionmanagement.RichAgent;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * What an authenticated client hands a service over REST so that the service can act for it; the security token is
 * given as in the header data {@value Transformation#HEADER_SECURITY_TOKEN}.
 */
public class ClientSessionDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The authenticated agent. */
	@NotNull
	@Valid
	public RichAgent agent;

	/** The Base64 form of the client's gzipped serialised security token. */
	@NotBlank
	public String token;

	/** The URIs of the client. */
	public List<URI> callerUris;

	/** The additional attributes of the client's sessions. */
	public Map<String, String> addAttributes;
}
