package de.bellero.adept2.model.runtimeenvironment;

/**
 * A session context in a form that can be sent to another process: the session ID, the savepoint
 * to resume from, the activity, its data and the mode of execution.
 */
public interface SimpleSessionContext
extends SessionContext {
}
