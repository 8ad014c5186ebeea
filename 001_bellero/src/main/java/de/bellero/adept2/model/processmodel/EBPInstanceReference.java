package de.bellero.adept2.model.processmodel;

/**
 * Refers to an executable business process at a node of an instance. Its members come with the code
 * that reads them.
 */
public interface EBPInstanceReference {
}
