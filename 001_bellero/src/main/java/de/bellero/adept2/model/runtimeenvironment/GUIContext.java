package de.bellero.adept2.model.runtimeenvironment;

/**
 * The context of the user interface in which an activity is executed.
 */
public interface GUIContext {
}
