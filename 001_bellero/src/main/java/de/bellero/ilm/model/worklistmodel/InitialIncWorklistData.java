package de.bellero.ilm.model.worklistmodel;

import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;

import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer object of the first page of a worklist handed out incrementally, with the data of the worklist.
 *
 * @param <T>
 *            the kind of items
 */
@XmlType(name = "InitialIncWorklistData")
public abstract class InitialIncWorklistData<T extends WorklistItem> extends IncWorklistData<T> {

	private static final long serialVersionUID = 1L;

	/** The ID of the worklist. */
	public UUID worklistId;

	/** The agent of the worklist. */
	@Valid
	public QualifiedAgent agent;

	/** The revision the items are of. */
	@Valid
	public WorklistRevision revision;

	/** The user attributes. */
	public Map<@NotBlank String, String> userAttributes;
}
