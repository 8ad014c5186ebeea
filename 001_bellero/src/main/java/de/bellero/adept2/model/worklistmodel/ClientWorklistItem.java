package de.bellero.adept2.model.worklistmodel;

/**
 * A worklist item as a client shows it to one agent, with the values the agent set for it.
 */
public interface ClientWorklistItem
extends WorklistItem {
}
