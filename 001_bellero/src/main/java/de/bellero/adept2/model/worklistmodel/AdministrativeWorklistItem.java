package de.bellero.adept2.model.worklistmodel;

/**
 * A worklist item as the worklist manager administers it: with the worklists it is on, its staff
 * assignment rule, its delegation history and its handling procedures.
 */
public interface AdministrativeWorklistItem
extends WorklistItem {
}
