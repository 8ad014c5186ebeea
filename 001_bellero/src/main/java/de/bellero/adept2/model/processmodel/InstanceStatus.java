package de.bellero.adept2.model.processmodel;

/**
 * The migration and execution status of a process instance.
 */
public interface InstanceStatus {
}
