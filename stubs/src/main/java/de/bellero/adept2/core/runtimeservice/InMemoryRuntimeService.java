/*
 * Stand-in: the engine's runtime service, which serves the clients that execute activities for their agents and which
 * this repository does not contain. It keeps in memory, per agent, the activities its clients execute, with their
 * node states and the sessions and callbacks of the clients; a logoff ends them and tells each client so through its
 * callback (ExecutionMessageNotificationRestStub).
 */
package de.bellero.adept2.core.runtimeservice;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.ListRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.ilm.ws.rest.core.runtimeservice.ExecutionMessageNotificationRestStub;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.apache.commons.configuration2.Configuration;

/**
 * Stands in for the engine's runtime service, which serves the clients executing activities.
 * A runtime service that keeps the activities that clients execute for their agents. The logoff of an agent (the
 * agent of the session) ends its activities, hands them back with their node states and sends each client an
 * execution message of the session in which it executes the activity; a client that cannot be reached is logged.
 */
public class InMemoryRuntimeService
extends AbstractAuthenticatedService
implements RuntimeService {

	private final Map<QualifiedAgent, Map<EBPInstanceReference, Execution>> executions = new ConcurrentHashMap<>();

	private final AtomicLong messageIds = new AtomicLong();

	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * @param configuration the configuration of the service
	 * @param registry the registry as seen by this service
	 * @throws ConfigurationException if the configuration is not valid
	 */
	public InMemoryRuntimeService(final Configuration configuration, final Registry registry)
	throws ConfigurationException {
		super(configuration, registry, RuntimeService.class);
	}

	/**
	 * Records an activity that a client executes for an agent.
	 *
	 * @param agent the agent
	 * @param activity the activity
	 * @param state the node state of the activity
	 * @param sessionId the ID of the session in which the client executes it
	 * @param callback the URL of the client's callback for execution messages
	 */
	public void activityStarted(final QualifiedAgent agent, final EBPInstanceReference activity, final NodeState state,
		final String sessionId, final URL callback) {
		synchronized (this.executions) {
			this.executions.computeIfAbsent(agent, a -> new LinkedHashMap<>())
				.put(activity, new Execution(state, sessionId, callback));
		}
	}

	/**
	 * Ends the activities of the session's agent; {@code forceTerm} makes no difference, as the stand-in runs nothing
	 * that could refuse to end.
	 */
	@Override
	public RemoteIterator<List<Pair<EBPInstanceReference, NodeState>>> logoffAndTerminateActivities(final SessionToken session,
		final boolean forceTerm) {
		final Map<EBPInstanceReference, Execution> started;
		synchronized (this.executions) {
			started = this.executions.remove(getTopLevelAgent(session));
		}
		final List<Pair<EBPInstanceReference, NodeState>> ended = new ArrayList<>();
		if (started != null) {
			started.forEach((activity, execution) -> {
				ended.add(new Pair<>(activity, execution.state));
				notifyEnd(execution);
			});
		}
		return new ListRemoteIterator<>(ended);
	}

	// sends the client the execution message of the ended session
	private void notifyEnd(final Execution execution) {
		final ExecutionMessage message = new ExecutionMessage();
		message.sessionId = execution.sessionId;
		message.messageId = this.messageIds.incrementAndGet();
		try {
			new ExecutionMessageNotificationRestStub(execution.callback, () -> this.objectMapper, this).notify(message);
		} catch (final InternalServiceException ise) {
			this.logger.log(Level.WARNING, "The client executing session " + execution.sessionId + " cannot be told its end.", ise);
		}
	}

	// an activity executed by a client
	private record Execution(NodeState state, String sessionId, URL callback) {
	}
}
