package de.bellero.adept2.model.processmodel;

/**
 * The build-time status of a template: whether it is released, instantiable, derivable, outdated, and
 * whether its instances can be changed or migrated to it, each with an optional comment.
 */
public interface TemplateStatus {
}
