/*
 * Stand-in: the runtime environment of the engine's runtime manager, which runs the executable components of
 * activities and is not in this repository. It keeps the application states of one activity under their savepoints
 * in memory, records how the application ended, hands it the requests of its host and a driver manager for the JDBC
 * drivers on the class path.
 */
package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.dbaccess.drivermanager.DriverManager;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the runtime environment of the engine's runtime manager.
 * A runtime environment for one activity, used again for each session of it (a suspended activity is resumed in a
 * new session): the states stored under savepoints stay, the outcome is that of the last session.
 */
public class RecordingRuntimeEnvironment
implements RuntimeEnvironment {

	/** How a session of the application ended. */
	public enum Outcome {
		/** {@link RuntimeEnvironment#applicationClosed()}: the outputs are written, the activity is done. */
		CLOSED,
		/** {@link RuntimeEnvironment#applicationSuspended()}: the state is stored to be resumed. */
		SUSPENDED,
		/** {@link RuntimeEnvironment#applicationReset()}: the activity is to be started again. */
		RESET
	}

	private final Map<String, byte[]> savepoints = new HashMap<>();

	private final Queue<BooleanSupplier> requests = new ConcurrentLinkedQueue<>();

	private byte[] state;

	private Outcome outcome;

	private String lastSavepoint;

	@Override
	public synchronized byte[] getApplicationState(final String savepoint) {
		return this.savepoints.get(savepoint);
	}

	@Override
	public synchronized void setApplicationState(final byte[] state) {
		this.state = state;
	}

	@Override
	public synchronized void setSavepoint(final String name, final boolean intermediate) {
		this.savepoints.put(name, this.state);
		this.lastSavepoint = name;
	}

	@Override
	public synchronized void applicationReset() {
		this.outcome = Outcome.RESET;
	}

	@Override
	public synchronized void applicationClosed() {
		this.outcome = Outcome.CLOSED;
	}

	@Override
	public synchronized void applicationSuspended() {
		this.outcome = Outcome.SUSPENDED;
	}

	@Override
	public boolean dispatch() {
		boolean ret = false;
		for (BooleanSupplier request = this.requests.poll(); request != null; request = this.requests.poll()) {
			ret |= request.getAsBoolean();
		}
		return ret;
	}

	/** @return a driver manager for the JDBC drivers on the class path */
	@Override
	public DriverManager getDriverManager() {
		return new DriverManager();
	}

	/**
	 * Queues a request of the host for the application, handed over by the next {@link #dispatch()}; the host then
	 * interrupts the application's thread.
	 *
	 * @param request the call of the application's method, e.g. {@code component::suspend}; returns whether it was
	 *          accepted
	 */
	public void request(final BooleanSupplier request) {
		this.requests.add(request);
	}

	/** @return how the last session ended, or {@code null} while none has */
	public synchronized Outcome getOutcome() {
		return this.outcome;
	}

	/** @return the name of the savepoint set last, or {@code null} */
	public synchronized String getLastSavepoint() {
		return this.lastSavepoint;
	}

	/** Forgets the outcome before a new session. */
	public synchronized void newSession() {
		this.outcome = null;
	}
}
