package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;

import java.util.List;

/**
 * The runtime manager runs activities for the agents logged on to it, acting for an agent through the session factory
 * its client handed over at logon.
 */
public interface RuntimeManager extends ADEPT2Service
{
	/**
	 * Logs the agent of the client session factory on: the runtime manager acts for the agent through it.
	 *
	 * @param session
	 *            the session of the caller
	 * @param csf
	 *            the client session factory of the agent
	 */
	void logon( SessionToken session, ClientSessionFactory csf );

	/**
	 * Replaces the client session factory of the agent of the given factory, e.g. after its security token was
	 * renewed.
	 *
	 * @param session
	 *            the session of the caller
	 * @param csf
	 *            the new client session factory of the agent
	 */
	void updateClientSessionFactory( SessionToken session, ClientSessionFactory csf );

	/**
	 * Logs the agent off and terminates the activities the runtime manager runs for it.
	 *
	 * @param session
	 *            the session of the caller
	 * @param agent
	 *            the agent to log off
	 * @param forceTerm
	 *            whether activities are terminated even if they cannot end properly
	 * @return the terminated activities with their node states
	 */
	RemoteIterator<List<Pair<EBPInstanceReference, NodeState>>> logoffAndTerminateActivities( SessionToken session,
			QualifiedAgent agent, boolean forceTerm );
}
