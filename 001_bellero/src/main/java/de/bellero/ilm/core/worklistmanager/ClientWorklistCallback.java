package de.bellero.ilm.core.worklistmanager;

import de.bellero.ilm.model.worklistmodel.WorklistUpdate;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateNotification;

/**
 * The client side of a worklist that is kept up to date by the worklist manager, as the web services reach it: it
 * receives the changes of the worklist, or the notice that there are some.
 */
public interface ClientWorklistCallback {

	/**
	 * Hands the client the changes of its worklist.
	 *
	 * @param worklistUpdate
	 *            the changes
	 */
	void updateWorklist(WorklistUpdate worklistUpdate);

	/**
	 * Tells the client that its worklist has changed.
	 *
	 * @param wuNotification
	 *            the notification
	 */
	void updateAvailable(WorklistUpdateNotification wuNotification);
}
