package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer object of a worklist item: an activity offered to agents. The property <code>subClass</code> names the
 * concrete class.
 */
@XmlType(name = "WorklistItem")
@XmlSeeAlso({ AdministrativeWorklistItem.class, ClientWorklistItem.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(AdministrativeWorklistItem.class), @JsonSubTypes.Type(ClientWorklistItem.class) })
public abstract class WorklistItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The simple name of the class. */
	@NotBlank
	@XmlElement(required = true)
	public String subClass = getClass().getSimpleName();

	/** The ID of the item. */
	@NotNull
	@XmlElement(required = true)
	public UUID id;

	/** The title. */
	public String title;

	/** The description. */
	public String description;

	/** The activity the item refers to, <code>null</code> if it refers to a process instance or a group of activities. */
	@Valid
	public EbpInstanceReference activity;

	/** The state. */
	public WorklistItemState state;

	/** The priority. */
	public Integer priority;

	/** The agent working on it, <code>null</code> for none. */
	@Valid
	public QualifiedAgent assignedAgent;

	/** When it is due. */
	public Date dueDate;

	/** The name of the process template. */
	public String processTemplateName;

	/** The name of the process instance. */
	public String processInstanceName;

	/** The user attributes. */
	public Map<@NotBlank String, String> userAttributes;
}
