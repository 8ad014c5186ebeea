package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.TemplateBuildtimeState;

/**
 * The status of a stored template: how far it is built and how it may be used. Template filters
 * select on these attributes by their method names.
 */
public interface TemplateStatus {

	/** @return whether the template may be started as a process of its own */
	boolean isTopLevelUsable();

	/** @return whether the template has been replaced and is no more to be used */
	boolean isOutdated();

	/** @return whether instances may be created from the template */
	boolean isInstantiable();

	/** @return the build-time state */
	TemplateBuildtimeState getBuildtimeState();
}
