package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;

import java.util.Map;
import java.util.UUID;

/**
 * The changes of the items of a worklist from one revision to another.
 */
public interface WorklistUpdate {

	/** @return the worklist ID */
	UUID worklistID();

	/** @return the revision the changes start from */
	WorklistRevision sourceRevision();

	/** @return the update count they lead to */
	long targetRevision();

	/** @return the highest priority among the changed items */
	int maxPriority();

	/** @return the changed items with the kind of change, in the order of the changes */
	Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates();

	/** @return the user attributes */
	Map<String, String> userAttributes();
}
