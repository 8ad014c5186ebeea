package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.util.DataSourceException;

/**
 * Resolves staff assignment rules against the organisational model.
 */
public interface PolicyResolution {

	/**
	 * Checks whether a staff assignment rule can be resolved: it parses (see
	 * {@link de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser}) and the organisational
	 * model knows what it selects.
	 *
	 * @param session the session of the caller
	 * @param staffAssignmentRule the rule
	 * @param resolveAgents whether the agents the rule selects are looked up as well
	 * @param emptyIsError whether a rule that selects no agent is an error rather than a warning
	 * @return the findings
	 * @throws DataSourceException if the organisational model cannot be read
	 */
	OrgPolicyReport checkResolvability(SessionToken session, String staffAssignmentRule, boolean resolveAgents,
		boolean emptyIsError)
	throws DataSourceException;
}
