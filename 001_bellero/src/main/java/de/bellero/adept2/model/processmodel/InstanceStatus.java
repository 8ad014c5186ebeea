package de.bellero.adept2.model.processmodel;

/**
 * The execution and migration status of a stored instance. Its members come with the code that reads them.
 */
public interface InstanceStatus {
}
