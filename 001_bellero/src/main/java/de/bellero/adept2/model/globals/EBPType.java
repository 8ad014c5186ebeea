package de.bellero.adept2.model.globals;

/**
 * The kinds of executable business processes that a node can execute.
 */
public enum EBPType {
	/** An activity. */
	ACTIVITY,
	/** An activity that decides which branch of an XOR split is taken. */
	DECISION_ACTIVITY,
	/** A subprocess given by a reference to a stored template. */
	REFERENCED_PROCESS,
	/** A subprocess whose template is embedded in the node. */
	EMBEDDED_PROCESS,
	/** A subprocess executed once per index of its indexed input parameters, in parallel. */
	VARIABLE_PARALLELISM
}
