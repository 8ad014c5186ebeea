/*
 * Abstract serialisable base of worklists bound to XML and JSON, carrying ID, agent, revision and
 * user attributes, with item access left to subclasses.
 */
package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Worklist")
@XmlSeeAlso({ AdminWorklist.class, ClientWorklist.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(AdminWorklist.class), @JsonSubTypes.Type(ClientWorklist.class) })
public abstract class Worklist<T extends WorklistItem> implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotBlank
	@XmlElement(required = true)
	public String subClass;

	@NotNull
	@XmlElement(required = true)
	public UUID id;

	@NotNull
	@XmlElement(required = true)
	@Valid
	public QualifiedAgent agent;

	@NotNull
	@XmlElement(required = true)
	@Valid
	public WorklistRevision revision;

	@XmlElementWrapper(nillable = true)
	public Map<@NotBlank String, String> userAttributes;

	// Records the runtime simple class name, for example "ClientWorklist" for a ClientWorklist, so
	// the JSON type property is set on every instance.
	public Worklist() {
		this.subClass = this.getClass().getSimpleName();
	}

	// Excluded from XML and JSON binding, so these accessors never appear as properties of their
	// own in payloads.
	@XmlTransient
	@JsonIgnore
	public abstract List<@Valid T> getItemsFlatAbstract();

	@XmlTransient
	@JsonIgnore
	public abstract void setItemsFlatAbstract(List<@Valid T> items);

}
