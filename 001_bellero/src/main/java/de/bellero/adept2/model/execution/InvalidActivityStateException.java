package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;

/**
 * Thrown when an activity is not in the state that an operation on it needs.
 */
public class InvalidActivityStateException
extends Exception {

	private static final long serialVersionUID = 1L;

	private final NodeState activityState;

	private final QualifiedAgent agent;

	/**
	 * @param message the message
	 * @param activityState the state the activity is in, may be {@code null}
	 * @param agent the agent working on the activity, may be {@code null}
	 */
	public InvalidActivityStateException(final String message, final NodeState activityState, final QualifiedAgent agent) {
		super(message);
		this.activityState = activityState;
		this.agent = agent;
	}

	/** @return the state the activity is in, or {@code null} */
	public NodeState getActivityState() {
		return this.activityState;
	}

	/** @return the agent working on the activity, or {@code null} */
	public QualifiedAgent getAgent() {
		return this.agent;
	}
}
