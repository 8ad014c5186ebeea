package de.bellero.adept2.model.common;

/**
 * The configuration of an executable business process.
 */
public interface Configuration {
}
