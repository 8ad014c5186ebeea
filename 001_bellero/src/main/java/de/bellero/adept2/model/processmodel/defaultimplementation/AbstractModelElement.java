package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The base of the in-memory model elements: user attributes and plug-in data.
 */
public abstract class AbstractModelElement
extends SerialisablePluginDataContainer
implements UserAttributeContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * @param supportedPlugins the supported plug-ins, may be {@code null}
	 * @param pluginDatas the plug-in data, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	protected AbstractModelElement(final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginDatas,
		final Map<String, String> userAttributes) {
		super(supportedPlugins, pluginDatas);
		if (userAttributes != null) {
			getUserAttributes().putAll(userAttributes);
		}
	}

	/**
	 * @param pluginData the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	protected AbstractModelElement(final PluginDataContainer pluginData, final Map<String, String> userAttributes) {
		this(pluginData == null ? null : pluginData.getSupportedPlugins(), pluginData == null ? null : pluginData.getPluginDatas(),
			userAttributes);
	}

	/**
	 * @param parameters the parameters to search
	 * @param name a parameter name
	 * @return the parameter of this name, or {@code null}
	 */
	protected static <P extends Parameter> P findParameter(final Collection<P> parameters, final String name) {
		for (final P parameter : parameters) {
			if (parameter.getName().equals(name)) {
				return parameter;
			}
		}
		return null;
	}
}
