package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.execution.ParameterDataContext;

import java.util.UUID;

/**
 * A worklist item as the worklist manager administers it: with the worklists it is on, its staff
 * assignment rule, its delegation history and its handling procedures.
 */
public interface AdministrativeWorklistItem
extends WorklistItem {

	/** @return the worklists the item is on */
	UUID[] worklistIDs();

	/** @return the staff assignment rule */
	String staffAssignmentRule();

	/** @return the data attached to the item, or {@code null} */
	ParameterDataContext dataContext();
}
