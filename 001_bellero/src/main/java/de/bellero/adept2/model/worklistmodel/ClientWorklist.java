package de.bellero.adept2.model.worklistmodel;

/**
 * The worklist of an agent as a client keeps it; its items are updated through worklist updates.
 */
public interface ClientWorklist
extends Worklist<ClientWorklistItem> {

	/** @return the ID the client gave the worklist */
	long getClientWorklistId();

	/** @return how the worklist is kept up to date, or {@code null} */
	WorklistUpdateConfiguration getWorklistUpdateConfiguration();

	/** @param aggregateGroups whether the items of an activity group are shown as one */
	void setAggregateGroups(boolean aggregateGroups);
}
