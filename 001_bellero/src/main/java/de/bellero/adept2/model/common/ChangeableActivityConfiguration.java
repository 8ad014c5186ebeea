package de.bellero.adept2.model.common;

/**
 * An activity configuration that belongs to a model element that can be changed, such as the
 * configuration of a parameter in a template.
 */
public interface ChangeableActivityConfiguration
extends ActivityConfiguration {
}
