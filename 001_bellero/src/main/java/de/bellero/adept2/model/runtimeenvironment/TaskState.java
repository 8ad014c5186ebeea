package de.bellero.adept2.model.runtimeenvironment;

/**
 * The state of a task of an application.
 */
public enum TaskState {
	/** Ready to run. */
	READY,
	/** Running. */
	RUNNING,
	/** Waiting for input. */
	WAITING,
	/** Done. */
	DONE
}
