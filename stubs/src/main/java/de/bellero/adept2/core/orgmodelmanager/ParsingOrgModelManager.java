/*
 * Stand-in for the organisational model manager of the engine, which this repository does not
 * contain. It holds no organisational model: a staff assignment rule resolves if the project's
 * policy parser reads it; the entities the rule selects are not looked up.
 */
package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;

import org.apache.commons.configuration2.Configuration;

/**
 * Stands in for the engine's organisational model manager (type {@code OrgModelManager}).
 * The organisational model manager as far as the checks of templates use it.
 */
public class ParsingOrgModelManager
extends AbstractADEPT2Service
implements OrgModelManager {

	/**
	 * @param configuration the configuration of the service
	 * @param registry the registry
	 */
	public ParsingOrgModelManager(final Configuration configuration, final Registry registry) {
		super(configuration, registry, OrgModelManager.class);
	}

	/** Parses the rule; the flags ask for a look-up in the organisational model, which there is none of. */
	@Override
	public OrgPolicyReport checkResolvability(final SessionToken session, final String staffAssignmentRule,
		final boolean resolveAgents, final boolean emptyIsError) {
		final OrgPolicyReport report = new OrgPolicyReport();
		OrgPolicyParser.getInstance(this.logger).parse(staffAssignmentRule, report, null);
		return report;
	}
}
