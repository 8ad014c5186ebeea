package de.bellero.adept2.model.orgmodel;

/**
 * The kinds of entities of the organisational model that staff assignment rules select.
 */
public enum EntityType {
	/** A person who performs work. */
	AGENT,
	/** A position in the organisation, held by agents. */
	ORG_POSITION
}
