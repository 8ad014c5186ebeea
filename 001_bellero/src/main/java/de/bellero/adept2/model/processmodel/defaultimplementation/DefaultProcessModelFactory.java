package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.defaultimplementation.DefaultActivityConfiguration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The factory of the in-memory process model.
 */
public class DefaultProcessModelFactory
extends DefaultCommonModelFactory
implements ProcessModelFactory {

	private volatile boolean createChangeable;

	@Override
	public void setCreateChangeable(final boolean createChangeable) {
		this.createChangeable = createChangeable;
	}

	@Override
	public Template createNullTemplate(final QualifiedAgent supervisorAgent) {
		final DefaultTemplate template = this.createChangeable
			? new DefaultChangeableTemplate(UUID.randomUUID(), "", "", supervisorAgent, null, null, null)
			: new DefaultTemplate(UUID.randomUUID(), "", "", supervisorAgent, null, null, null);
		final Node start = template.addNode(createNode(Integer.MIN_VALUE, "Start", "", "", null, false, null, "", null, null,
			null, null, null, null));
		final Node end = template.addNode(createNode(Integer.MIN_VALUE, "End", "", "", null, false, null, "", null, null, null,
			null, null, null));
		template.startNodeID = start.getID();
		template.endNodeID = end.getID();
		template.setNodeType(start.getID(), NodeType.NT_STARTFLOW);
		template.setNodeType(end.getID(), NodeType.NT_ENDFLOW);
		template.addEdge(start.getID(), end.getID(), createEdge(EdgeType.ET_CONTROL, Integer.MIN_VALUE, null));
		template.setCorrespondingBlockNode(start.getID(), end.getID());
		template.setBranchID(start.getID(), start.getID(), false, 0);
		template.setBranchID(end.getID(), end.getID(), false, 0);
		return template;
	}

	@Override
	public Node createNode(final int id, final String name, final String description, final String staffAssignmentRule,
		final ExecutableBusinessProcess executableBusinessProcess, final boolean autoStart, final UUID iconID,
		final String groupName, final String groupExecutionContext, final Map<AccessType, Map<String, Integer>> connectorMapping,
		final Map<AccessType, Set<ProcessModelParameter>> nodeParameters, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		return new DefaultNode(id, name, description, staffAssignmentRule, executableBusinessProcess, autoStart, iconID, groupName,
			groupExecutionContext, connectorMapping, nodeParameters, supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public Edge createEdge(final EdgeType type, final long edgeCode, final Map<String, String> userAttributes) {
		return new DefaultEdge(type, edgeCode, userAttributes);
	}

	@Override
	public DataEdge createDataEdge(final AccessType type, final boolean optional, final Map<String, String> userAttributes) {
		return new DefaultDataEdge(type, optional, userAttributes);
	}

	@Override
	public DataElement createDataElement(final int id, final String name, final AdeptDataType dataType, final String description,
		final String udtName, final UUID iconID, final UUID identifierID, final boolean isPublic, final boolean isVirtual,
		final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginDatas,
		final Map<String, String> userAttributes) {
		return new DefaultDataElement(id, name, dataType, description, udtName, iconID, identifierID, isPublic, isVirtual,
			supportedPlugins, pluginDatas, userAttributes);
	}

	@Override
	public ProcessModelParameter createProcessModelParameter(final String name, final String description,
		final AdeptDataType dataType, final String udtName, final UUID identifierID, final boolean isOptional,
		final boolean isVirtual, final boolean isFailure, final String defaultValue, final ActivityConfiguration configuration,
		final PluginDataContainer pluginDataContainer, final Map<String, String> userAttributes) {
		return new DefaultProcessModelParameter(name, description, dataType, udtName, identifierID, isOptional, isVirtual,
			isFailure, defaultValue, configuration, pluginDataContainer, userAttributes);
	}

	@Override
	public EmbeddedProcess createEmbeddedProcess(final Template embeddedTemplate, final UUID parentTemplateID,
		final UUID ownInternalID, final Configuration configuration, final Configuration testConfiguration,
		final ExecutionControlProperties executionControlProperties, final PluginDataContainer pluginDataContainer,
		final Map<String, String> userAttributes) {
		return new DefaultEmbeddedProcess(embeddedTemplate, parentTemplateID, ownInternalID, configuration, testConfiguration,
			executionControlProperties, pluginDataContainer, userAttributes);
	}

	@Override
	public ChangeableActivityConfiguration createChangeableActivityConfiguration(final Map<String, String> values,
		final Map<String, String> fromInputParameter, final Map<String, String> fromProcessConfiguration,
		final Set<String> fixedForChildren) {
		return new DefaultActivityConfiguration(null, values, fromInputParameter, fromProcessConfiguration, fixedForChildren);
	}
}
