package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * The changes of the items of a worklist of the in-memory worklist model.
 *
 * @param worklistID the worklist ID
 * @param sourceRevision the revision the changes start from
 * @param targetRevision the update count they lead to
 * @param maxPriority the highest priority among the changed items
 * @param itemUpdates the changed items with the kind of change
 * @param userAttributes the user attributes
 */
public record DefaultWorklistUpdate(UUID worklistID, WorklistRevision sourceRevision, long targetRevision,
	int maxPriority, Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates, Map<String, String> userAttributes)
implements WorklistUpdate, Serializable {
}
