package de.bellero.ilm.base.sessionmanagement;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of what an authenticated client hands a service so that the service can act for it. */
@XmlType(name = "ClientSessionDetails")
public class ClientSessionDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The authenticated agent. */
	@NotNull
	@Valid
	@XmlElement(required = true)
	public RichAgent agent;

	/** The gzipped serialised security token of the client. */
	@NotNull
	@XmlElement(required = true)
	public byte[] token;

	/** The URIs of the client. */
	public List<URI> callerUris;

	/** The additional attributes of the client's sessions. */
	public Map<String, String> addAttributes;
}
