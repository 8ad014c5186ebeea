package de.bellero.adept2.core.logmanager.logs;

/**
 * The execution history of process instances as the execution log keeps it: one entry per state
 * change of a node.
 */
public interface ExecutionHistory {

	/**
	 * The state changes of a node that the execution log records; each is stored as its code.
	 */
	enum StateChange {
		/** The node was activated. */
		ACTIVATED(0),
		/** The execution of the node was started. */
		STARTED(1),
		/** The execution was suspended. */
		SUSPENDED(2),
		/** The execution was resumed. */
		RESUMED(3),
		/** The execution was reset. */
		RESET(4),
		/** The node was completed. */
		COMPLETED(5),
		/** The execution failed. */
		FAILED(6),
		/** The node was skipped. */
		SKIPPED(7);

		private final byte code;

		StateChange(final int code) {
			this.code = (byte) code;
		}

		/** @return the code under which the execution log stores the change */
		public byte getCode() {
			return this.code;
		}
	}
}
