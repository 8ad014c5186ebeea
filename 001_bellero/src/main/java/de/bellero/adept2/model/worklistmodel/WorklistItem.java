package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;

import java.util.Map;
import java.util.UUID;

/**
 * An item of a worklist: an activity offered to or worked on by agents.
 */
public interface WorklistItem {

	/** @return the item ID */
	UUID id();

	/** @return the title */
	String title();

	/** @return the description */
	String description();

	/** @return what the item refers to */
	ActivityReference activityReference();

	/** @return the state */
	WorklistItemState state();

	/** @return the priority */
	int priority();

	/** @return the agent working on it, or {@code null} */
	QualifiedAgent assignedAgent();

	/** @return when the item was activated, in milliseconds */
	long activationDate();

	/** @return when the item is due, in milliseconds */
	long dueDate();

	/** @return the name of the template */
	String processTemplateName();

	/** @return the name of the instance */
	String processInstanceName();

	/** @return the user attributes */
	Map<String, String> userAttributes();

	/**
	 * The delegation of a worklist item from one agent to others.
	 */
	interface Delegation {
	}
}
