package de.bellero.ilm.model.worklistmodel;

import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the first page of the changes of a worklist, with the revisions they lead from and to. */
@XmlType(name = "InitialIncWorklistUpdateData")
public class InitialIncWorklistUpdateData extends IncWorklistUpdateData {

	private static final long serialVersionUID = 1L;

	/** The ID of the worklist. */
	public UUID worklistId;

	/** The revision the changes start from. */
	@Valid
	public WorklistRevision sourceRevision;

	/** The update count the changes lead to. */
	public Long targetRevision;

	/** The highest priority among the changed items. */
	public Integer maxPriority;

	/** The user attributes. */
	public Map<@NotBlank String, String> userAttributes;
}
