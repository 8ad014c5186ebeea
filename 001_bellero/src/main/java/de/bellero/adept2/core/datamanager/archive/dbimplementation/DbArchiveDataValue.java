package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import java.sql.Timestamp;

/**
 * A value of a data element written by an activity, as it is moved to the archive.
 */
public class DbArchiveDataValue
extends DbArchiveExternalValue {

	final int nodeID;

	final int iteration;

	final boolean valid;

	/**
	 * @param nodeID the node that wrote the value
	 * @param iteration the iteration of the node
	 * @param createTime when the value was written
	 * @param agent the agent who wrote it
	 * @param orgPosition the org position of the agent
	 * @param isNull whether the value is {@code null}
	 * @param valid whether the value was validated
	 * @param value the value as the data manager reads it
	 */
	public DbArchiveDataValue(final int nodeID, final int iteration, final Timestamp createTime, final int agent,
		final int orgPosition, final boolean isNull, final boolean valid, final Object value) {
		super(createTime, agent, orgPosition, isNull, value);
		this.nodeID = nodeID;
		this.iteration = iteration;
		this.valid = valid;
	}
}
