package de.bellero.adept2.model.worklistmodel;

/**
 * What a worklist item refers to: an activity, a process instance or a group of activities.
 */
public interface ActivityReference {
}
