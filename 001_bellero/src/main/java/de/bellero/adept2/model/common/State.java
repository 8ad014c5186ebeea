package de.bellero.adept2.model.common;

/**
 * The life-cycle state of an element of the activity repository.
 */
public enum State {
	/** Being developed; may still change. */
	IN_DEVELOPMENT,
	/** Released for use in processes. */
	IN_PRODUCTION,
	/** No longer to be used in new processes. */
	OUTDATED
}
