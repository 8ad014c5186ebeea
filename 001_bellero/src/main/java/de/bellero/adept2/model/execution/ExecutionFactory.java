package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Template;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The factory for the execution model, as the model factory registry hands it out.
 */
public interface ExecutionFactory {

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
	 * @param currentEnquiries the open enquiries by node ID
	 * @param repliedEnquiries the last replied enquiry by node ID
	 * @param instanceTerminationCallbackURIs the services told when the instance ends, or {@code null}
	 * @param runtimeManagerURIs the runtime managers executing the nodes, by node ID
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the instance
	 */
	ExecutableInstance createExecutableInstanceLwpIts(UUID instanceID, UUID logID, String name, boolean isModified,
		UUID baseTemplateID, Template template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent,
		EBPInstanceReference parentReference, long creationTime, Map<Integer, NodeState> nodeStates,
		Map<Integer, ExecutionMode> executionModes, Map<Integer, Integer> nodeIterations,
		Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs, Map<Integer, QualifiedAgent> performingAgents,
		Map<Integer, List<Enquiry>> currentEnquiries, Map<Integer, Enquiry> repliedEnquiries,
		URI[] instanceTerminationCallbackURIs, Map<Integer, URI[]> runtimeManagerURIs, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * @param originator the agent who asks
	 * @param recipients the agents asked
	 * @param question the question
	 * @param reply the reply, or {@code null}
	 * @param replier the agent who replied, or {@code null}
	 * @return the enquiry
	 */
	Enquiry createEnquiry(QualifiedAgent originator, Set<QualifiedAgent> recipients, String question, String reply,
		QualifiedAgent replier);
}
