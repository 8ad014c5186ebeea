package de.bellero.ilm.base.sessionmanagement;

import java.io.Serializable;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of an agent with the details of the person. */
@XmlType(name = "RichAgent")
public class RichAgent implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The agent. */
	@NotNull
	@Valid
	@XmlElement(required = true)
	public QualifiedAgent agent;

	/** The name of the person, as it is shown. */
	public String userReadableName;

	/** The mail address. */
	public String mailAddress;

	/** The language tag of the locale of the person (e.g. <code>de-DE</code>). */
	@NotNull
	@XmlElement(required = true)
	public String langTag;

	/** Further attributes of the person. */
	public Map<String, String> additionalAttributes;
}
