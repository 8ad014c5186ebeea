package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.PluginData;

/**
 * The view of the escalation {@code FinishWithDefaultMeasure}, which finishes an activity with
 * default values for its output parameters.
 */
public interface FinishWithDefaultData {

	/** @return the default values by parameter name (keys {@code Values.}), or {@code null} */
	PluginData getValues();
}
