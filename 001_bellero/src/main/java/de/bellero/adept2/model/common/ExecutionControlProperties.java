package de.bellero.adept2.model.common;

import java.io.Serializable;

/**
 * How the execution of an executable business process can be controlled.
 */
public class ExecutionControlProperties
implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean resettable;

	private final boolean suspensible;

	private final boolean closable;

	/**
	 * @param isSuspensible whether the execution can be suspended
	 * @param isResettable whether the execution can be reset
	 * @param isClosable whether the execution can be closed
	 */
	public ExecutionControlProperties(final boolean isSuspensible, final boolean isResettable, final boolean isClosable) {
		this.resettable = isResettable;
		this.suspensible = isSuspensible;
		this.closable = isClosable;
	}

	/** @return whether the execution can be reset */
	public boolean isResettable() {
		return this.resettable;
	}

	/** @return whether the execution can be suspended */
	public boolean isSuspensible() {
		return this.suspensible;
	}

	/** @return whether the execution can be closed */
	public boolean isClosable() {
		return this.closable;
	}
}
