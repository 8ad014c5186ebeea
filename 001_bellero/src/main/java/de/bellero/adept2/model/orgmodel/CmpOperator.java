package de.bellero.adept2.model.orgmodel;

/**
 * The comparison operators of selections in staff assignment rules.
 */
public enum CmpOperator {
	/** {@code =} */
	EQUAL,
	/** {@code !=} */
	NOT_EQUAL
}
