package de.bellero.adept2.model.processmodel;

/**
 * A statement of a decision activity: the label and the condition under which an edge code is chosen.
 */
public interface DecisionStatement {

	/** @return the ID of the statement */
	long getDecisionID();
}
