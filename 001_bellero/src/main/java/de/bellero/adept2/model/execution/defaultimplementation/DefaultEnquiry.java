package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.execution.Enquiry;

import java.io.Serializable;
import java.util.Set;

/**
 * An enquiry about an activity.
 *
 * @param originator the agent who asks
 * @param recipients the agents asked
 * @param question the question
 * @param reply the reply, or {@code null}
 * @param replier the agent who replied, or {@code null}
 */
public record DefaultEnquiry(QualifiedAgent originator, Set<QualifiedAgent> recipients, String question, String reply,
	QualifiedAgent replier)
implements Enquiry, Serializable {
}
