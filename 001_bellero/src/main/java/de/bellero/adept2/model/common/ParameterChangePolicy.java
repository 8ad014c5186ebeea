package de.bellero.adept2.model.common;

/**
 * How far the parameters of an activity may be changed in a process. The constants go from the
 * widest to the narrowest policy: a later layer of an activity template may keep or narrow the
 * policy it inherits, never widen it.
 */
public enum ParameterChangePolicy {
	/** Parameters may be added, removed and changed. */
	ARBITRARY,
	/** Only optional parameters may be added or removed. */
	OPTIONAL_ONLY,
	/** The parameters must not be changed. */
	NONE
}
