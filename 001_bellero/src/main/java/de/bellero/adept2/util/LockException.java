package de.bellero.adept2.util;

/**
 * Thrown when a lock cannot be taken because it is held already, or when a locked object is to be
 * stored or unlocked while it holds no lock.
 */
public class LockException
extends Exception {

	private static final long serialVersionUID = 1L;

	/** @param message the message */
	public LockException(final String message) {
		super(message);
	}
}
