package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.processmodel.DecisionStatement;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A statement of a decision activity.
 *
 * @param label the label shown for the choice
 * @param statement the condition
 * @param decisionID the ID of the statement
 * @param supportedPlugins the supported plug-ins, may be {@code null}
 * @param pluginDatas the plug-in data, may be {@code null}
 * @param userAttributes the user attributes, may be {@code null}
 */
public record DefaultDecisionStatement(String label, String statement, long decisionID, Map<String, Set<String>> supportedPlugins,
	Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
implements DecisionStatement, Serializable {

	@Override
	public long getDecisionID() {
		return this.decisionID;
	}
}
