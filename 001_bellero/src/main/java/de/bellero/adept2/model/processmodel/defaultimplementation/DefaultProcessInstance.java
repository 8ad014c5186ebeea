package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Template;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A process instance of the in-memory model as it is read back: besides what the instance holds
 * for changing, its log ID, its base template, who started it and when, the iteration and
 * execution mode of each node, the subprocess instances started per node and iteration, and the
 * agents who perform the activities.
 */
public class DefaultProcessInstance
extends DefaultInstance {

	private static final long serialVersionUID = 1L;

	private final UUID logID;

	private final boolean modified;

	private final UUID baseTemplateID;

	private final QualifiedAgent initiatorAgent;

	private final EBPInstanceReference ebpInstanceReference;

	private final long creationTime;

	private final Map<Integer, Integer> nodeIterations = new HashMap<>();

	private final Map<Integer, ExecutionMode> nodeExecutionModes = new HashMap<>();

	private final Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs = new HashMap<>();

	private final Map<Integer, QualifiedAgent> activityAgents = new HashMap<>();

	/**
	 * @param id the instance ID
	 * @param logID the ID of the instance's log
	 * @param name the name
	 * @param isModified whether the instance was changed against its template
	 * @param baseTemplateID the ID of the template the instance was created from
	 * @param template the template of the instance
	 * @param supervisorAgent the supervisor agent
	 * @param initiatorAgent the agent who started the instance
	 * @param ebpInstanceReference the execution of the node that runs the instance as subprocess, or
	 *          {@code null}
	 * @param creationTime when the instance was created, in milliseconds
	 * @param nodeStates the node states by node ID, may be {@code null}
	 * @param nodeIterations the iterations by node ID, may be {@code null}
	 * @param nodeExecutionModes the execution modes by node ID, may be {@code null}
	 * @param nodeLwpInstanceIDs the subprocess instance IDs by node ID and iteration, may be
	 *          {@code null}
	 * @param activityAgents the agents who perform the activities, by node ID, may be {@code null}
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultProcessInstance(final UUID id, final UUID logID, final String name, final boolean isModified,
		final UUID baseTemplateID, final Template template, final QualifiedAgent supervisorAgent,
		final QualifiedAgent initiatorAgent, final EBPInstanceReference ebpInstanceReference, final long creationTime,
		final Map<Integer, NodeState> nodeStates, final Map<Integer, Integer> nodeIterations,
		final Map<Integer, ExecutionMode> nodeExecutionModes, final Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs,
		final Map<Integer, QualifiedAgent> activityAgents, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		super(id, name, supervisorAgent, template, nodeStates, supportedPlugins, pluginDatas, userAttributes);
		this.logID = logID;
		this.modified = isModified;
		this.baseTemplateID = baseTemplateID;
		this.initiatorAgent = initiatorAgent;
		this.ebpInstanceReference = ebpInstanceReference;
		this.creationTime = creationTime;
		putAll(this.nodeIterations, nodeIterations);
		putAll(this.nodeExecutionModes, nodeExecutionModes);
		putAll(this.nodeLwpInstanceIDs, nodeLwpInstanceIDs);
		putAll(this.activityAgents, activityAgents);
	}

	/**
	 * @param target the map to fill
	 * @param source the entries to put, may be {@code null}
	 */
	protected static <K, V> void putAll(final Map<K, V> target, final Map<K, V> source) {
		if (source != null) {
			target.putAll(source);
		}
	}

	/** @return the ID of the instance's log */
	@Override
	public UUID getLogID() {
		return this.logID;
	}

	/** @return whether the instance was changed against its template */
	public boolean isModified() {
		return this.modified;
	}

	/** @return the ID of the template the instance was created from */
	public UUID getBaseTemplateID() {
		return this.baseTemplateID;
	}

	/** @return the agent who started the instance */
	public QualifiedAgent getInitiatorAgent() {
		return this.initiatorAgent;
	}

	/** @return the execution of the node that runs the instance as subprocess, or {@code null} */
	public EBPInstanceReference getEBPInstanceReference() {
		return this.ebpInstanceReference;
	}

	/** @return when the instance was created, in milliseconds */
	public long getCreationTime() {
		return this.creationTime;
	}

	/**
	 * @param nodeID a node ID
	 * @return the iteration of the node, 0 if it has none stored
	 */
	public int getNodeIteration(final int nodeID) {
		return this.nodeIterations.getOrDefault(nodeID, 0);
	}

	/**
	 * @param nodeID a node ID
	 * @return the execution mode of the node, or {@code null}
	 */
	public ExecutionMode getNodeExecutionMode(final int nodeID) {
		return this.nodeExecutionModes.get(nodeID);
	}

	/**
	 * @param nodeID a node ID
	 * @return the subprocess instance IDs of the node by iteration, empty if none
	 */
	public Map<Integer, List<UUID>> getLwpInstanceIDs(final int nodeID) {
		return this.nodeLwpInstanceIDs.getOrDefault(nodeID, Map.of());
	}

	/**
	 * @param nodeID a node ID
	 * @return the agent who performs the activity of the node, or {@code null}
	 */
	public QualifiedAgent getActivityAgent(final int nodeID) {
		return this.activityAgents.get(nodeID);
	}
}
