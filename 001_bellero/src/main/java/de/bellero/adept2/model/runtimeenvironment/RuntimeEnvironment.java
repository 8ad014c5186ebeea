package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;

/**
 * The environment in which applications execute activities. It keeps the state of an application
 * under named savepoints, takes the outcome of the application and hands it the requests of the
 * runtime (suspend, close, reset, kill).
 */
public interface RuntimeEnvironment {

	/**
	 * @param savepoint the name of a savepoint
	 * @return the state of the application stored with that savepoint, or {@code null}
	 */
	byte[] getApplicationState(String savepoint);

	/**
	 * Sets the current state of the application; a following {@link #setSavepoint(String, boolean)}
	 * stores it.
	 *
	 * @param state the serialised state
	 */
	void setApplicationState(byte[] state);

	/**
	 * Stores the current state of the application and the outputs written so far under a name,
	 * replacing an earlier savepoint of that name.
	 *
	 * @param name the name of the savepoint
	 * @param intermediate whether the application goes on running after it (an automatic save), rather
	 *          than ending with it
	 */
	void setSavepoint(String name, boolean intermediate);

	/** The application ended without a result: the activity is reset to be started again. */
	void applicationReset();

	/** The application ended with its outputs written: the activity is done. */
	void applicationClosed();

	/** The application was suspended: its state stays stored to be resumed later. */
	void applicationSuspended();

	/**
	 * Hands the requests of the runtime that arrived since the last call to the application (its
	 * {@code suspend}, {@code close}, {@code reset} or {@code kill}). The application calls this when it
	 * was interrupted or waited in vain.
	 *
	 * @return whether the application accepted a request and ends its work
	 */
	boolean dispatch();

	/** @return the driver manager through which applications connect to outside databases */
	DriverManager getDriverManager();
}
