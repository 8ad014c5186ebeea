package de.bellero.adept2.model.worklistmodel;

/**
 * A reference to an executable business process at a node of a process instance.
 */
public interface ADEPT2EBPReference
extends ActivityReference {
}
