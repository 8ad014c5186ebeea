package de.bellero.adept2.model.worklistmodel;

/**
 * The changes of the items of a worklist from one revision to another.
 */
public interface WorklistUpdate {
}
