package de.bellero.adept2.model.processmodel;

/**
 * The template of a process instance seen as the changes of the instance against its template.
 */
public interface InstanceDeltaLayer
extends Template {
}
