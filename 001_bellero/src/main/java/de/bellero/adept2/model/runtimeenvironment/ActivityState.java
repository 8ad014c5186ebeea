package de.bellero.adept2.model.runtimeenvironment;

/**
 * The state of an activity as its runtime environment executes it.
 */
public interface ActivityState {

	/** The states of an activity in its runtime environment. */
	enum State {
		/** Being executed. */
		RUNNING,
		/** Suspended. */
		SUSPENDED,
		/** Finished. */
		FINISHED,
		/** Failed. */
		FAILED,
		/** Aborted. */
		ABORTED
	}
}
