package de.bellero.adept2.core.runtimeservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;

import java.util.List;

/**
 * The runtime service supports clients that execute activities for their agents: it keeps the executions of an agent's
 * activities and sends the clients messages about them.
 */
public interface RuntimeService extends ADEPT2Service
{
	/**
	 * Logs the agent of the session off and terminates the activities its clients execute.
	 *
	 * @param session
	 *            the session of the agent
	 * @param forceTerm
	 *            whether activities are terminated even if they cannot end properly
	 * @return the terminated activities with their node states
	 */
	RemoteIterator<List<Pair<EBPInstanceReference, NodeState>>> logoffAndTerminateActivities( SessionToken session,
			boolean forceTerm );
}
