package de.bellero.adept2.model.processmodel;

/**
 * The changes of a template against its base template.
 */
public interface TemplateDeltaLayer {
}
