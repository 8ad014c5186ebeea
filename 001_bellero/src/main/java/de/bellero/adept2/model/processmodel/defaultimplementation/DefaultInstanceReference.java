package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.TemplateReference;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A reference to a process instance.
 *
 * @param instanceID the instance ID
 * @param instanceLogID the ID of the instance's log
 * @param name the name
 * @param isModified whether the instance was changed against its template
 * @param template the reference to the instance's template
 * @param supervisorAgent the supervisor agent
 * @param initiatorAgent the agent who started the instance
 * @param creationTime when the instance was created, in milliseconds
 * @param parentInstanceID the instance that runs it as subprocess, or {@code null}
 * @param executionStatus the execution status
 * @param supportedPlugins the supported plug-ins, may be {@code null}
 * @param pluginDatas the plug-in data, may be {@code null}
 * @param userAttributes the user attributes, may be {@code null}
 */
public record DefaultInstanceReference(UUID instanceID, UUID instanceLogID, String name, boolean isModified,
	TemplateReference template, QualifiedAgent supervisorAgent, QualifiedAgent initiatorAgent, long creationTime,
	UUID parentInstanceID, InstanceExecutionStatus executionStatus, Map<String, Set<String>> supportedPlugins,
	Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
implements InstanceReference, Serializable {
}
