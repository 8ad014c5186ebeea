package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.worklistmodel.WorklistRevision;

import java.io.Serializable;

/**
 * The revision of a worklist of the in-memory worklist model.
 *
 * @param initialisationDate when the worklist was initialised, in milliseconds
 * @param updateCount the number of updates since
 */
public record DefaultWorklistRevision(long initialisationDate, long updateCount)
implements WorklistRevision, Serializable {

	@Override
	public long getInitialisationDate() {
		return this.initialisationDate;
	}

	@Override
	public long getUpdateCount() {
		return this.updateCount;
	}
}
