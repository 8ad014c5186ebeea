package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.List;
import java.util.UUID;

/**
 * A worklist handed out page by page: it remembers the range of the page handed out last, so the
 * next and the previous pages follow from it. It holds resources until it is dropped.
 *
 * @param <T> the kind of items
 */
public interface IncrementalWorklist<T extends WorklistItem>
extends UserAttributeContainer {

	/** @return the ID of the worklist */
	UUID getID();

	/** @return the agent of the worklist */
	QualifiedAgent getAgent();

	/** @return the revision of the worklist the items are of */
	WorklistRevision getRevision();

	/**
	 * @param count the number of items
	 * @return up to {@code count} items after the page handed out last, {@code null} if there are none
	 */
	List<? extends T> getNext(int count);

	/**
	 * @param count the number of items
	 * @param start the position of the first item
	 * @return up to {@code count} items from {@code start} on, {@code null} if there are none
	 */
	List<? extends T> getNext(int count, int start);

	/**
	 * @param count the number of items
	 * @return up to {@code count} items before the page handed out last, {@code null} if there are none
	 */
	List<? extends T> getPrevious(int count);

	/**
	 * Releases the worklist; it can no longer be used.
	 */
	void drop();
}
