package de.bellero.adept2.model.common;

/**
 * How the class loader of an activity's implementation is shared.
 */
public enum ClassLoaderUsage {
	/** Each activity instance gets its own class loader. */
	NON_SHARED,
	/** All instances of the activity share one class loader. */
	SHARE_ACTIVITY_INSTANCES
}
