package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;
import de.bellero.adept2.model.globals.ProcessConstants.TemplateUsage;
import de.bellero.adept2.model.processmodel.TemplateStatus;

import java.io.Serializable;
import java.util.UUID;

/**
 * The build-time status of a template; {@code tl} flags hold for the template at top level,
 * {@code sp} flags for the template as subprocess.
 *
 * @param templateID the template ID
 * @param buildtimeState the build-time state
 * @param subprocessUsage how the template may be used as subprocess
 * @param topLevelUsage whether the template may be used at top level
 * @param derivable whether templates may be derived from it
 * @param derivableComment the comment
 * @param tlOutdated whether it is outdated at top level
 * @param tlOutdatedComment the comment
 * @param spOutdated whether it is outdated as subprocess
 * @param spOutdatedComment the comment
 * @param tlInstantiable whether it can be instantiated at top level
 * @param tlInstantiableComment the comment
 * @param spInstantiable whether it can be instantiated as subprocess
 * @param spInstantiableComment the comment
 * @param tlInstancesMigratableTo whether top-level instances can be migrated to it
 * @param tlInstancesMigratableComment the comment
 * @param spInstancesMigratableTo whether subprocess instances can be migrated to it
 * @param spInstancesMigratableComment the comment
 * @param tlInstancesChangeable whether its top-level instances can be changed
 * @param tlInstancesChangeableComment the comment
 * @param spInstancesChangeable whether its subprocess instances can be changed
 * @param spInstancesChangeableComment the comment
 * @param starterRule the rule naming who may start instances
 */
public record DefaultTemplateStatus(UUID templateID, TemplateBuildtimeState buildtimeState, TemplateUsage subprocessUsage,
	boolean topLevelUsage, boolean derivable, String derivableComment, boolean tlOutdated, String tlOutdatedComment,
	boolean spOutdated, String spOutdatedComment, boolean tlInstantiable, String tlInstantiableComment, boolean spInstantiable,
	String spInstantiableComment, boolean tlInstancesMigratableTo, String tlInstancesMigratableComment,
	boolean spInstancesMigratableTo, String spInstancesMigratableComment, boolean tlInstancesChangeable,
	String tlInstancesChangeableComment, boolean spInstancesChangeable, String spInstancesChangeableComment,
	String starterRule)
implements TemplateStatus, Serializable {

	@Override
	public boolean isTopLevelUsable() {
		return this.topLevelUsage;
	}

	@Override
	public boolean isOutdated() {
		return this.tlOutdated;
	}

	@Override
	public boolean isInstantiable() {
		return this.tlInstantiable;
	}

	@Override
	public TemplateBuildtimeState getBuildtimeState() {
		return this.buildtimeState;
	}
}
