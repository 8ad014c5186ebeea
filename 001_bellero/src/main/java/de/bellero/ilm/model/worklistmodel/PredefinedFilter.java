package de.bellero.ilm.model.worklistmodel;

import javax.xml.bind.annotation.XmlType;

/** The filters a client may choose for the items of a worklist: the items in one state. */
@XmlType(name = "PredefinedFilter")
public enum PredefinedFilter {
	/** The items available to the agents of the worklist. */
	AVAILABLE,
	/** The items assigned to an agent. */
	ASSIGNED,
	/** The items an agent works on. */
	STARTED,
	/** The items an agent has suspended. */
	SUSPENDED,
	/** The items an agent has enquired. */
	ENQUIRED
}
