package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.util.Set;

/**
 * An enquiry about an activity: a question of an agent to other agents and its reply.
 */
public interface Enquiry {

	/** @return the agent who asks */
	QualifiedAgent originator();

	/** @return the agents asked */
	Set<QualifiedAgent> recipients();

	/** @return the question */
	String question();

	/** @return the reply, or {@code null} while there is none */
	String reply();

	/** @return the agent who replied, or {@code null} while there is no reply */
	QualifiedAgent replier();
}
