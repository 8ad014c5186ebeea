package de.bellero.adept2.model.common;

/**
 * The configuration of an activity, to which parameters refer.
 */
public interface ActivityConfiguration
extends Configuration {
}
