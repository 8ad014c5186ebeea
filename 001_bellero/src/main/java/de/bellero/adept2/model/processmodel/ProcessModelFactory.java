package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Creates the objects of the process model. The change operations get it from the model factory
 * registry by their own instance names.
 */
public interface ProcessModelFactory
extends CommonModelFactory {

	/**
	 * @param createChangeable whether the templates created from now on are
	 *          {@link ChangeableTemplate}s
	 */
	void setCreateChangeable(boolean createChangeable);

	/**
	 * Creates a template holding only a start node and an end node joined by a control edge.
	 *
	 * @param supervisorAgent the supervisor agent of the template
	 * @return the template, a {@link ChangeableTemplate} if so set
	 */
	Template createNullTemplate(QualifiedAgent supervisorAgent);

	/**
	 * @param id the node ID
	 * @param name the name
	 * @param description the description
	 * @param staffAssignmentRule the staff assignment rule
	 * @param executableBusinessProcess the activity, or {@code null}
	 * @param autoStart whether the node starts automatically
	 * @param iconID the icon ID
	 * @param groupName the group name
	 * @param groupExecutionContext the group execution context
	 * @param connectorMapping the connectors per access type and parameter name, may be {@code null}
	 * @param nodeParameters the system parameters per access type, may be {@code null}
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the node
	 */
	Node createNode(int id, String name, String description, String staffAssignmentRule,
		ExecutableBusinessProcess executableBusinessProcess, boolean autoStart, UUID iconID, String groupName,
		String groupExecutionContext, Map<AccessType, Map<String, Integer>> connectorMapping,
		Map<AccessType, Set<ProcessModelParameter>> nodeParameters, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * @param type the edge type
	 * @param edgeCode the edge code
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the edge
	 */
	Edge createEdge(EdgeType type, long edgeCode, Map<String, String> userAttributes);

	/**
	 * @param type the access type
	 * @param optional whether the access is optional
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the data edge
	 */
	DataEdge createDataEdge(AccessType type, boolean optional, Map<String, String> userAttributes);

	/**
	 * @param id the data element ID
	 * @param name the name
	 * @param dataType the data type
	 * @param description the description
	 * @param udtName the name of the user-defined type
	 * @param iconID the icon ID
	 * @param identifierID the identifier ID
	 * @param isPublic whether the element is public
	 * @param isVirtual whether the element is virtual
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the data element
	 */
	DataElement createDataElement(int id, String name, AdeptDataType dataType, String description, String udtName,
		UUID iconID, UUID identifierID, boolean isPublic, boolean isVirtual, Map<String, Set<String>> supportedPlugins,
		Map<String, PluginData> pluginDatas, Map<String, String> userAttributes);

	/**
	 * @param name the name
	 * @param description the description
	 * @param dataType the data type
	 * @param udtName the name of the user-defined type
	 * @param identifierID the identifier ID
	 * @param isOptional whether the parameter is optional
	 * @param isVirtual whether the parameter is virtual
	 * @param isFailure whether a missing value fails the process
	 * @param defaultValue the default value
	 * @param configuration the configuration the parameter belongs to
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the parameter
	 */
	ProcessModelParameter createProcessModelParameter(String name, String description, AdeptDataType dataType,
		String udtName, UUID identifierID, boolean isOptional, boolean isVirtual, boolean isFailure, String defaultValue,
		ActivityConfiguration configuration, PluginDataContainer pluginDataContainer, Map<String, String> userAttributes);

	/**
	 * @param embeddedTemplate the template of the subprocess
	 * @param parentTemplateID the ID of the template that embeds it
	 * @param ownInternalID the internal ID of the subprocess, or {@code null} for a new one
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param executionControlProperties how the execution can be controlled
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the embedded subprocess
	 */
	EmbeddedProcess createEmbeddedProcess(Template embeddedTemplate, UUID parentTemplateID, UUID ownInternalID,
		Configuration configuration, Configuration testConfiguration, ExecutionControlProperties executionControlProperties,
		PluginDataContainer pluginDataContainer, Map<String, String> userAttributes);

	/**
	 * @param values the values by entry name
	 * @param fromInputParameter the input parameter names by entry name
	 * @param fromProcessConfiguration the process configuration entry names by entry name
	 * @param fixedForChildren the entries that later layers must not change
	 * @return the configuration of a parameter of a changeable template
	 */
	ChangeableActivityConfiguration createChangeableActivityConfiguration(Map<String, String> values,
		Map<String, String> fromInputParameter, Map<String, String> fromProcessConfiguration, Set<String> fixedForChildren);
}
