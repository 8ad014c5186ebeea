package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.model.worklistmodel.WorklistUpdate;

/**
 * The client side of a worklist that is kept up to date by the worklist manager: it receives the
 * changes of the worklist as they happen.
 */
public interface ClientWorklistCallback {

	/**
	 * Hands the client the changes of its worklist.
	 *
	 * @param update the changes
	 */
	void updateWorklist(WorklistUpdate update);

	/**
	 * Tells the client that its worklist has changed, without the changed items (the client fetches
	 * them when it wants to).
	 *
	 * @param update the changes, of which only the worklist, revisions and priority are told
	 */
	void updateAvailable(WorklistUpdate update);
}
