package de.bellero.adept2.model.worklistmodel;

import java.util.Map;
import java.util.UUID;

/**
 * A worklist item as a client shows it to one agent, with the values the agent set for it.
 */
public interface ClientWorklistItem
extends WorklistItem {

	/** @return the worklist the item is on */
	UUID worklistID();

	/** @return the title the agent set, or {@code null} */
	String individualTitle();

	/** @return the description the agent set, or {@code null} */
	String individualDescription();

	/** @return the priority the agent set */
	int individualPriority();

	/** @return the user attributes the agent set */
	Map<String, String> individualUserAttributes();
}
