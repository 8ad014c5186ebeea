package de.bellero.ilm.model.worklistmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer object of a page of a worklist handed out incrementally. While the worklist is not dropped, it is kept
 * under {@link #incWlId} for {@link #remAliveTime} milliseconds.
 *
 * @param <T>
 *            the kind of items
 */
@XmlType(name = "IncWorklistData")
public abstract class IncWorklistData<T extends WorklistItem> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID under which the rest is fetched, <code>null</code> if the worklist has been dropped. */
	public UUID incWlId;

	/** The remaining alive time in milliseconds. */
	@NotNull
	@XmlElement(required = true)
	public Long remAliveTime;

	/** Whether the worklist has been dropped: nothing more can be fetched. */
	@NotNull
	@XmlElement(required = true)
	public Boolean dropped;

	/** @return the items of the page */
	@XmlTransient
	@JsonIgnore
	public abstract List<@Valid T> getItemsFlatAbstract();

	/** @param items the items of the page */
	@XmlTransient
	@JsonIgnore
	public abstract void setItemsFlatAbstract(List<@Valid T> items);
}
