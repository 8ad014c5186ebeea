package de.bellero.ilm.core.worklistmanager;

import de.bellero.ilm.model.worklistmodel.WorklistRevision;

/**
 * A client worklist callback that also tells the revision the client has.
 */
public interface ClientWorklistRevRespectingCallback extends ClientWorklistCallback {

	/**
	 * @return the revision of the client's worklist
	 */
	WorklistRevision getRevision();
}
