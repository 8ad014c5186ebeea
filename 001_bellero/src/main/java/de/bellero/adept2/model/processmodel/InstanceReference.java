package de.bellero.adept2.model.processmodel;

/**
 * A reference to a process instance with the attributes by which it is listed.
 */
public interface InstanceReference {
}
