package de.bellero.adept2.model.runtimeenvironment;

/**
 * The context of one execution of an activity by an application: its session, data and
 * environment.
 */
public interface SessionContext {
}
