package de.bellero.adept2.model.common.plugindata;

/**
 * The view of the plug-in data {@code EscalationData} of a node (keys {@code EscalationDate},
 * {@code EscalationHandlingProcedureID}). The date is in milliseconds; a negative one counts from the
 * activation of the node.
 */
public interface EscalationData {

	/** @return the date of the first escalation, 0 if there is none */
	long getEscalationDate();

	/** @return the ID of the escalation handling procedure */
	String getEscalationHandlingProcedureID();
}
