package de.bellero.adept2.model.processmodel;

/**
 * A short description of a stored instance. Its members come with the code that reads them.
 */
public interface InstanceReference {
}
