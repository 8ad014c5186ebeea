package de.bellero.adept2.model.runtimeenvironment;

/**
 * Tells the progress of a long-running step of an application.
 */
public interface ProgressMonitor {
}
