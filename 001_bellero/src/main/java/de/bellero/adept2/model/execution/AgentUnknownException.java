package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.net.URI;

/**
 * Thrown when an agent is not known where an activity is to be executed for it.
 */
public class AgentUnknownException
extends Exception {

	private static final long serialVersionUID = 1L;

	private final QualifiedAgent agent;

	private final URI[] runtimeManagerURIs;

	/**
	 * @param agent the agent
	 * @param runtimeManagerURIs the runtime managers that do not know the agent, may be
	 *          {@code null}
	 */
	public AgentUnknownException(final QualifiedAgent agent, final URI[] runtimeManagerURIs) {
		super("Unknown agent: " + agent);
		this.agent = agent;
		this.runtimeManagerURIs = runtimeManagerURIs;
	}

	/** @return the agent */
	public QualifiedAgent getAgent() {
		return this.agent;
	}

	/** @return the runtime managers that do not know the agent, or {@code null} */
	public URI[] getRuntimeManagerURIs() {
		return this.runtimeManagerURIs;
	}
}
