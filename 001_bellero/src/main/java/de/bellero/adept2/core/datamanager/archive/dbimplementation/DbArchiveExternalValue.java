package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import java.sql.Timestamp;

/**
 * An external value of a data element, as it is moved to the archive.
 */
public class DbArchiveExternalValue {

	final Timestamp createTime;

	final int agent;

	final int orgPosition;

	final boolean isNull;

	final Object value;

	/**
	 * @param createTime when the value was written
	 * @param agent the agent who wrote it
	 * @param orgPosition the org position of the agent
	 * @param isNull whether the value is {@code null}
	 * @param value the value as the data manager reads it (dates and integers as {@link Long}, values of user-defined
	 *          types as bytes)
	 */
	public DbArchiveExternalValue(final Timestamp createTime, final int agent, final int orgPosition, final boolean isNull,
		final Object value) {
		this.createTime = createTime;
		this.agent = agent;
		this.orgPosition = orgPosition;
		this.isNull = isNull;
		this.value = value;
	}
}
