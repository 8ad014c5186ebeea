package de.bellero.adept2.model.worklistmodel;

/**
 * How a client worklist is kept up to date: the intervals of updates by priority and when updates
 * are sent incrementally.
 */
public interface WorklistUpdateConfiguration {
}
