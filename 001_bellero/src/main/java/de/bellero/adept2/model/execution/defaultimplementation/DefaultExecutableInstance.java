package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultProcessInstance;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A process instance of the in-memory model as the execution manager keeps it: besides the
 * instance data, the enquiries per node, the services told when the instance ends and the runtime
 * managers executing its nodes.
 */
public class DefaultExecutableInstance
extends DefaultProcessInstance
implements ExecutableInstance {

	private static final long serialVersionUID = 1L;

	private final Map<Integer, List<Enquiry>> currentEnquiries = new HashMap<>();

	private final Map<Integer, Enquiry> repliedEnquiries = new HashMap<>();

	private final URI[] instanceTerminationCallbackURIs;

	private final Map<Integer, URI[]> runtimeManagerURIs = new HashMap<>();

	/**
	 * @param instanceID the instance ID
	 * @param logID the ID of the instance's log
	 * @param name the name
	 * @param isModified whether the instance was changed against its template
	 * @param baseTemplateID the ID of the template the instance was created from
	 * @param template the template of the instance
	 * @param supervisorAgent the supervisor agent
	 * @param initiatorAgent the agent who started the instance
	 * @param parentReference the execution of the node that runs the instance as subprocess, or
	 *          {@code null}
	 * @param creationTime when the instance was created, in milliseconds
	 * @param nodeStates the node states by node ID
	 * @param executionModes the execution modes by node ID
	 * @param nodeIterations the iterations by node ID
	 * @param nodeLwpInstanceIDs the subprocess instance IDs by node ID and iteration
	 * @param performingAgents the agents who perform the activities, by node ID
	 * @param currentEnquiries the open enquiries by node ID, may be {@code null}
	 * @param repliedEnquiries the last replied enquiry by node ID, may be {@code null}
	 * @param instanceTerminationCallbackURIs the services told when the instance ends, or {@code null}
	 * @param runtimeManagerURIs the runtime managers executing the nodes, by node ID, may be
	 *          {@code null}
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultExecutableInstance(final UUID instanceID, final UUID logID, final String name, final boolean isModified,
		final UUID baseTemplateID, final Template template, final QualifiedAgent supervisorAgent,
		final QualifiedAgent initiatorAgent, final EBPInstanceReference parentReference, final long creationTime,
		final Map<Integer, NodeState> nodeStates, final Map<Integer, ExecutionMode> executionModes,
		final Map<Integer, Integer> nodeIterations, final Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs,
		final Map<Integer, QualifiedAgent> performingAgents, final Map<Integer, List<Enquiry>> currentEnquiries,
		final Map<Integer, Enquiry> repliedEnquiries, final URI[] instanceTerminationCallbackURIs,
		final Map<Integer, URI[]> runtimeManagerURIs, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		super(instanceID, logID, name, isModified, baseTemplateID, template, supervisorAgent, initiatorAgent, parentReference,
			creationTime, nodeStates, nodeIterations, executionModes, nodeLwpInstanceIDs, performingAgents, supportedPlugins,
			pluginDatas, userAttributes);
		putAll(this.currentEnquiries, currentEnquiries);
		putAll(this.repliedEnquiries, repliedEnquiries);
		this.instanceTerminationCallbackURIs = instanceTerminationCallbackURIs;
		putAll(this.runtimeManagerURIs, runtimeManagerURIs);
	}

	/**
	 * @param nodeID a node ID
	 * @return the open enquiries of the node, empty if none
	 */
	public List<Enquiry> getCurrentEnquiries(final int nodeID) {
		return this.currentEnquiries.getOrDefault(nodeID, List.of());
	}

	/**
	 * @param nodeID a node ID
	 * @return the last replied enquiry of the node, or {@code null}
	 */
	public Enquiry getRepliedEnquiry(final int nodeID) {
		return this.repliedEnquiries.get(nodeID);
	}

	/** @return the services told when the instance ends, or {@code null} */
	public URI[] getInstanceTerminationCallbackURIs() {
		return this.instanceTerminationCallbackURIs;
	}

	/**
	 * @param nodeID a node ID
	 * @return the runtime managers executing the node, or {@code null}
	 */
	public URI[] getRuntimeManagerURIs(final int nodeID) {
		return this.runtimeManagerURIs.get(nodeID);
	}
}
