package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.List;
import java.util.UUID;

/**
 * The changes of a worklist since a revision, handed out page by page in their order; it only goes
 * forward (see {@link CachingIncWorklistUpdate} for one that goes both ways). It holds resources
 * until it is dropped.
 */
public interface IncrementalWorklistUpdate
extends UserAttributeContainer {

	/** @return the ID of the worklist */
	UUID getWorklistID();

	/** @return the revision the changes start from */
	WorklistRevision getSourceRevision();

	/** @return the update count the changes lead to */
	long getTargetRevision();

	/** @return the highest priority among the changed items */
	int getMaxPriority();

	/**
	 * @param count the number of changes
	 * @return up to {@code count} changes after those handed out, {@code null} if there are none
	 */
	List<WorklistItemUpdate<ClientWorklistItem>> getNext(int count);

	/**
	 * Releases the update; it can no longer be used.
	 */
	void drop();
}
