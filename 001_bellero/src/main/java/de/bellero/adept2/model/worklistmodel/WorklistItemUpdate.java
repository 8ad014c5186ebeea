package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;

import java.io.Serializable;

/**
 * The change of one item of a worklist.
 *
 * @param <T> the kind of items
 * @param item the item as it is after the change (before it, if it was removed)
 * @param updateType the kind of change
 */
public record WorklistItemUpdate<T extends WorklistItem>(T item, WorklistItemUpdateType updateType)
implements Serializable {
}
