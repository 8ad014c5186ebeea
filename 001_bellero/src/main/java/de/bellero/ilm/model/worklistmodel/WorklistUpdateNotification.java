package de.bellero.ilm.model.worklistmodel;

import java.io.Serializable;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object telling a client that its worklist has changed; the client fetches the changes itself. */
@XmlType(name = "WorklistUpdateNotification")
public class WorklistUpdateNotification implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID of the worklist. */
	@NotNull
	@XmlElement(required = true)
	public UUID worklistId;

	/** The ID the client gave its worklist. */
	public Long clientWorklistId;

	/** The revision the changes start from. */
	@Valid
	public WorklistRevision sourceRevision;

	/** The update count the changes lead to. */
	public Long targetRevision;

	/** The highest priority among the changed items. */
	public Integer maxPriority;

	@Override
	public String toString() {
		return String.format("worklist '%s', client worklist %s, revision %s", worklistId, clientWorklistId, targetRevision);
	}
}
