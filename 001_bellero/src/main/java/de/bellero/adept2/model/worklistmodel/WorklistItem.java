package de.bellero.adept2.model.worklistmodel;

/**
 * An item of a worklist: an activity offered to or worked on by agents.
 */
public interface WorklistItem {

	/**
	 * The delegation of a worklist item from one agent to others.
	 */
	interface Delegation {
	}
}
