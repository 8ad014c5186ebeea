package de.bellero.adept2.model.worklistmodel;

/**
 * The revision of a worklist: when it was initialised and how many updates it has had since.
 */
public interface WorklistRevision {

	/** @return when the worklist was initialised, in milliseconds */
	long getInitialisationDate();

	/** @return the number of updates since the initialisation */
	long getUpdateCount();
}
