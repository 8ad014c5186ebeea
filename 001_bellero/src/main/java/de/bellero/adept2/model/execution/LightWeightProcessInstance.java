package de.bellero.adept2.model.execution;

/**
 * A subprocess as it is executed at a node.
 */
public interface LightWeightProcessInstance
extends ExecutableBusinessProcessInstance {
}
