/*
 * Stand-in: the engine's runtime manager, which runs activities for the agents logged on to it and which this
 * repository does not contain. It keeps in memory the client session factories of the agents logged on and the
 * activities started for them with their node states.
 */
package de.bellero.adept2.core.runtimemanager;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.ListRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration2.Configuration;

/**
 * Stands in for the engine's runtime manager, which runs activities for the agents logged on to it.
 * A runtime manager that keeps the agents logged on with their client session factories and the activities started
 * for them; a logoff forgets the agent and ends its activities, handing them back with their node states.
 */
public class InMemoryRuntimeManager
extends AbstractADEPT2Service
implements RuntimeManager {

	private final Map<QualifiedAgent, ClientSessionFactory> sessions = new ConcurrentHashMap<>();

	// the activities of an agent in the order they were started
	private final Map<QualifiedAgent, Map<EBPInstanceReference, NodeState>> activities = new ConcurrentHashMap<>();

	/**
	 * @param configuration the configuration of the service
	 * @param registry the registry as seen by this service
	 */
	public InMemoryRuntimeManager(final Configuration configuration, final Registry registry) {
		super(configuration, registry, RuntimeManager.class);
	}

	@Override
	public void logon(final SessionToken session, final ClientSessionFactory csf) {
		this.sessions.put(csf.getAuthenticatedAgent().getQualifiedAgent(), csf);
	}

	@Override
	public void updateClientSessionFactory(final SessionToken session, final ClientSessionFactory csf) {
		this.sessions.put(csf.getAuthenticatedAgent().getQualifiedAgent(), csf);
	}

	/**
	 * @param agent an agent
	 * @return the client session factory through which the runtime manager acts for the agent, {@code null} if the
	 *         agent is not logged on
	 */
	public ClientSessionFactory getClientSessionFactory(final QualifiedAgent agent) {
		return this.sessions.get(agent);
	}

	/**
	 * Records an activity that the engine started for an agent logged on.
	 *
	 * @param agent the agent
	 * @param activity the activity
	 * @param state the node state of the activity
	 * @throws IllegalStateException if the agent is not logged on
	 */
	public void activityStarted(final QualifiedAgent agent, final EBPInstanceReference activity, final NodeState state) {
		synchronized (this.activities) {
			if (!this.sessions.containsKey(agent)) {
				throw new IllegalStateException("The agent " + agent + " is not logged on.");
			}
			this.activities.computeIfAbsent(agent, a -> new LinkedHashMap<>()).put(activity, state);
		}
	}

	/**
	 * Forgets the agent and ends its activities; {@code forceTerm} makes no difference, as the stand-in runs nothing
	 * that could refuse to end.
	 */
	@Override
	public RemoteIterator<List<Pair<EBPInstanceReference, NodeState>>> logoffAndTerminateActivities(final SessionToken session,
		final QualifiedAgent agent, final boolean forceTerm) {
		final List<Pair<EBPInstanceReference, NodeState>> ended = new ArrayList<>();
		synchronized (this.activities) {
			this.sessions.remove(agent);
			final Map<EBPInstanceReference, NodeState> started = this.activities.remove(agent);
			if (started != null) {
				started.forEach((activity, state) -> ended.add(new Pair<>(activity, state)));
			}
		}
		return new ListRemoteIterator<>(ended);
	}
}
