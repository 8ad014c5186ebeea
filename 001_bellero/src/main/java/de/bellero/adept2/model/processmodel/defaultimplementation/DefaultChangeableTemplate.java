package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The in-memory template offered for change: the change methods of {@link DefaultTemplate} as
 * {@link ChangeableTemplate}.
 */
public class DefaultChangeableTemplate
extends DefaultTemplate
implements ChangeableTemplate {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a template without nodes.
	 *
	 * @param id the template ID
	 * @param name the name
	 * @param description the description
	 * @param supervisorAgent the supervisor agent
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultChangeableTemplate(final UUID id, final String name, final String description,
		final QualifiedAgent supervisorAgent, final Map<String, Set<String>> supportedPlugins,
		final Map<String, PluginData> pluginDatas, final Map<String, String> userAttributes) {
		super(id, name, description, supervisorAgent, supportedPlugins, pluginDatas, userAttributes);
	}
}
