package de.bellero.adept2.model.processmodel;

/**
 * A subprocess executed by a node: referenced by its template ID or embedded in the node.
 */
public interface LightWeightProcess
extends ExecutableBusinessProcess {
}
