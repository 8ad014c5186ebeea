package de.bellero.ilm.model.worklistmodel;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** Transfer object of the change of one item of a client's worklist. */
@XmlType(name = "WorklistItemUpdate")
public class WorklistItemUpdate implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The item after the change (before it, if it was removed). */
	@NotNull
	@Valid
	@XmlElement(required = true)
	public ClientWorklistItem item;

	/** The kind of change. */
	@NotNull
	@XmlElement(required = true)
	public WorklistItemUpdateType updateType;
}
