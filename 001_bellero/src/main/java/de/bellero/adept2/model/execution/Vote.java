package de.bellero.adept2.model.execution;

/**
 * The answer of an agent asked whether an activity may go on.
 */
public enum Vote {
	/** Agrees. */
	ACCEPT,
	/** Disagrees. */
	REJECT,
	/** Leaves the decision to the others. */
	ABSTAIN
}
