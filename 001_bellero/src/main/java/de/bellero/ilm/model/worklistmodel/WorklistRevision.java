package de.bellero.ilm.model.worklistmodel;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the revision of a worklist: when it was initialised and how many updates it has had since. */
@XmlType(name = "WorklistRevision")
public class WorklistRevision implements Serializable {

	private static final long serialVersionUID = 1L;

	/** When the worklist was initialised, in milliseconds. */
	@NotNull
	@XmlElement(required = true)
	public Long initialisationDate;

	/** The number of updates since. */
	@NotNull
	@XmlElement(required = true)
	public Long updateCount;
}
