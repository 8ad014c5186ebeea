package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Template;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The factory of the in-memory execution model.
 */
public class DefaultExecutionFactory
implements ExecutionFactory {

	@Override
	public ExecutableInstance createExecutableInstanceLwpIts(final UUID instanceID, final UUID logID, final String name,
		final boolean isModified, final UUID baseTemplateID, final Template template, final QualifiedAgent supervisorAgent,
		final QualifiedAgent initiatorAgent, final EBPInstanceReference parentReference, final long creationTime,
		final Map<Integer, NodeState> nodeStates, final Map<Integer, ExecutionMode> executionModes,
		final Map<Integer, Integer> nodeIterations, final Map<Integer, Map<Integer, List<UUID>>> nodeLwpInstanceIDs,
		final Map<Integer, QualifiedAgent> performingAgents, final Map<Integer, List<Enquiry>> currentEnquiries,
		final Map<Integer, Enquiry> repliedEnquiries, final URI[] instanceTerminationCallbackURIs,
		final Map<Integer, URI[]> runtimeManagerURIs, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		return new DefaultExecutableInstance(instanceID, logID, name, isModified, baseTemplateID, template, supervisorAgent,
			initiatorAgent, parentReference, creationTime, nodeStates, executionModes, nodeIterations, nodeLwpInstanceIDs,
			performingAgents, currentEnquiries, repliedEnquiries, instanceTerminationCallbackURIs, runtimeManagerURIs,
			supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public Enquiry createEnquiry(final QualifiedAgent originator, final Set<QualifiedAgent> recipients, final String question,
		final String reply, final QualifiedAgent replier) {
		return new DefaultEnquiry(originator, recipients == null ? Set.of() : new LinkedHashSet<>(recipients), question, reply,
			replier);
	}
}
