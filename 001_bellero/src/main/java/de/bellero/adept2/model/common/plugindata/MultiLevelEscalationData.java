package de.bellero.adept2.model.common.plugindata;

import de.bellero.adept2.model.common.PluginData;

import java.util.List;

/**
 * The view of the plug-in data {@code MultiLevelEscalationHandling} of a node: the escalation levels
 * under the keys {@code LevelData.0.}, {@code LevelData.1.}, ...
 */
public interface MultiLevelEscalationData {

	/** One escalation level. */
	interface LevelData {

		/**
		 * @return the escalation of the level: the plug-in named by key {@code EscalationPluginData}
		 *         with the values under {@code EscalationPluginData.}
		 */
		PluginData getEscalationPluginData();
	}

	/** @return the levels in their order */
	List<LevelData> getLevelData();
}
