package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.TemplateReference;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A reference to a stored template; {@code tl} flags hold for the template at top level,
 * {@code sp} flags for the template as subprocess.
 *
 * @param templateID the template ID
 * @param processType the process type
 * @param version the version
 * @param name the name
 * @param description the description
 * @param supervisorAgent the supervisor agent
 * @param inputParameters the process input parameters
 * @param outputParameters the process output parameters
 * @param supportedPlugins the supported plug-ins, may be {@code null}
 * @param pluginDatas the plug-in data, may be {@code null}
 * @param userAttributes the user attributes, may be {@code null}
 * @param topLevelUsable whether the template may be used at top level
 * @param usageAsSubprocess how the template may be used as subprocess
 * @param buildtimeState the build-time state
 * @param derivable whether templates may be derived from it
 * @param spOutdated whether it is outdated as subprocess
 * @param tlOutdated whether it is outdated at top level
 * @param spInstantiable whether it can be instantiated as subprocess
 * @param tlInstantiable whether it can be instantiated at top level
 * @param spMigratable whether subprocess instances can be migrated to it
 * @param tlMigratable whether top-level instances can be migrated to it
 * @param spChangeable whether its subprocess instances can be changed
 * @param tlChangeable whether its top-level instances can be changed
 */
public record DefaultTemplateReference(UUID templateID, String processType, String version, String name, String description,
	QualifiedAgent supervisorAgent, Set<ProcessModelParameter> inputParameters, Set<ProcessModelParameter> outputParameters,
	Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas, Map<String, String> userAttributes,
	boolean topLevelUsable, TemplateUsage usageAsSubprocess, TemplateBuildtimeState buildtimeState, boolean derivable,
	boolean spOutdated, boolean tlOutdated, boolean spInstantiable, boolean tlInstantiable, boolean spMigratable,
	boolean tlMigratable, boolean spChangeable, boolean tlChangeable)
implements TemplateReference, Serializable {

	@Override
	public String getVersion() {
		return this.version;
	}
}
