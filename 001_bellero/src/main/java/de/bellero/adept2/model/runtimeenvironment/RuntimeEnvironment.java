package de.bellero.adept2.model.runtimeenvironment;

/**
 * The environment in which applications execute activities.
 */
public interface RuntimeEnvironment {
}
