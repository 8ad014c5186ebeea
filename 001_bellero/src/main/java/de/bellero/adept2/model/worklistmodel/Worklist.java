package de.bellero.adept2.model.worklistmodel;

/**
 * The worklist of an agent: its items at a revision.
 *
 * @param <I> the kind of items
 */
public interface Worklist<I extends WorklistItem> {
}
