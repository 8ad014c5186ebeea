package de.bellero.ilm.model.worklistmodel;

import java.util.List;
import java.util.UUID;

import javax.xml.bind.annotation.XmlType;

/** Transfer object of a worklist item as the worklist manager administers it. */
@XmlType(name = "AdministrativeWorklistItem")
public class AdministrativeWorklistItem extends WorklistItem {

	private static final long serialVersionUID = 1L;

	/** The worklists the item is on. */
	public List<UUID> worklistIds;

	/** The staff assignment rule by which it is distributed. */
	public String staffAssignmentRule;
}
