package de.bellero.adept2.model.runtimeenvironment;

/**
 * The state of an activity as its runtime environment executes it.
 */
public interface ActivityState {

	/** @return the state of the activity */
	State getState();

	/** @return the last signal the activity was given in its runtime environment (e.g. "Suspend"), or {@code null} */
	String getLastSignal();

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
