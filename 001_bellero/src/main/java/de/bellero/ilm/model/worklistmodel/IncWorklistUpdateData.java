package de.bellero.ilm.model.worklistmodel;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer object of a page of the changes of a worklist handed out incrementally. While the update is not dropped,
 * it is kept under {@link #incUpdId} for {@link #remAliveTime} milliseconds.
 */
@XmlType(name = "IncWorklistUpdateData")
public class IncWorklistUpdateData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID under which the rest is fetched, <code>null</code> if the update has been dropped. */
	public UUID incUpdId;

	/** The remaining alive time in milliseconds. */
	@NotNull
	@XmlElement(required = true)
	public Long remAliveTime;

	/** Whether the update has been dropped: nothing more can be fetched. */
	@NotNull
	@XmlElement(required = true)
	public Boolean dropped;

	/** The changes of the page. */
	public List<@Valid WorklistItemUpdate> itemUpdates;
}
