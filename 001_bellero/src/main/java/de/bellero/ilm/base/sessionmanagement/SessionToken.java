package de.bellero.ilm.base.sessionmanagement;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/** Small transfer object for the ADEPT core representation of a session token which allows transferring this token
 * and all its information to the client. */
@XmlType(name = "SessionToken")
public class SessionToken implements Serializable {
	/** Prevents warnings when (de)serializing. */
	private static final long serialVersionUID = 1L;

	/** The ID of the session this token represents. */
	@NotNull
	@XmlElement(required = true)
	public UUID sessionId;

	/** The binary representation of the token. */
	@NotNull
	@XmlElement(required = true)
	public byte[] token;

	/** The URIs of the callers of the session. */
	@NotEmpty
	@XmlElement(required = true)
	public List<URI> callerUris;

	/** The additional attributes of the session. */
	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> attributes;

	/** The parent session of which the represented session is a child session. */
	@Valid
	public SessionToken parentSession;
}
