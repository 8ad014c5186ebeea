package de.bellero.adept2.model.processmodel;

/**
 * An activity that decides which branch of an XOR split is taken.
 */
public interface DecisionActivity
extends Activity {

	/** @return the output parameter holding the decision, or {@code null} */
	ProcessModelParameter getDecisionParameter();

	/** @return the IDs of all decision statements */
	long[] getDecisionIDs();

	/**
	 * @param edgeCode the code of an edge leaving the decision node
	 * @return the IDs of the decision statements choosing this edge, or {@code null} if there are none
	 */
	long[] getDecisionID(long edgeCode);
}
