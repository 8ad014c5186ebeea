package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

import java.io.Serializable;

/**
 * The absence recorded for an agent.
 *
 * @param agent the agent
 * @param absent whether the agent is absent now
 * @param from when the absence begins, in milliseconds (0 if none is recorded)
 * @param to when it ends, in milliseconds (0 if none is recorded)
 * @param substitutionRule the staff assignment rule of the substitutes, or {@code null}
 */
public record AbsenceInformation(QualifiedAgent agent, boolean absent, long from, long to, String substitutionRule)
implements Serializable {
}
