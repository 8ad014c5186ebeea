package de.bellero.adept2.model.execution;

/**
 * An enquiry about an activity: a question of an agent to other agents and its reply.
 */
public interface Enquiry {
}
