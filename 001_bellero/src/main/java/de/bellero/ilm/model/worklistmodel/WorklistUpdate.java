package de.bellero.ilm.model.worklistmodel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the changes of a client's worklist pushed to the client. */
@XmlType(name = "WorklistUpdate")
public class WorklistUpdate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID of the worklist. */
	@NotNull
	@XmlElement(required = true)
	public UUID worklistId;

	/** The ID the client gave its worklist. */
	public Long clientWorklistId;

	/** The revision the changes start from. */
	@NotNull
	@Valid
	@XmlElement(required = true)
	public WorklistRevision sourceRevision;

	/** The update count the changes lead to. */
	@NotNull
	@XmlElement(required = true)
	public Long targetRevision;

	/** The highest priority among the changed items. */
	public Integer maxPriority;

	/** The changes. */
	public List<@Valid WorklistItemUpdate> itemUpdates;

	/** The user attributes. */
	public Map<@NotBlank String, String> userAttributes;
}
