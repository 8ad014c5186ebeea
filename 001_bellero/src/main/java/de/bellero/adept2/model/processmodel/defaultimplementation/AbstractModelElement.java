package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.util.Collection;
import java.util.LinkedHashSet;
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

	/**
	 * @param type {@link AccessType#READ} for the inputs, {@link AccessType#WRITE} for the outputs
	 * @param inputParameters the input parameters
	 * @param outputParameters the output parameters
	 * @return the parameters of this type, a new empty set for another type
	 */
	protected static <P> Set<P> parametersOf(final AccessType type, final Set<P> inputParameters,
		final Set<P> outputParameters) {
		switch (type) {
			case READ:
				return inputParameters;
			case WRITE:
				return outputParameters;
			default:
				return new LinkedHashSet<>();
		}
	}
}
