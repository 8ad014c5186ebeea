package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A subprocess of the in-memory process model given by a reference to a stored template.
 */
public class DefaultReferencedProcess
extends AbstractExecutableBusinessProcess
implements ReferencedProcess {

	private static final long serialVersionUID = 1L;

	private final UUID templateID;

	private final boolean fork;

	/**
	 * @param templateID the ID of the referenced template
	 * @param fork whether the subprocess runs on without the calling node waiting for it
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param executionControlProperties the execution control properties
	 * @param inputParameters the input parameters, may be {@code null}
	 * @param outputParameters the output parameters, may be {@code null}
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultReferencedProcess(final UUID templateID, final boolean fork, final Configuration configuration,
		final Configuration testConfiguration, final ExecutionControlProperties executionControlProperties,
		final Set<ProcessModelParameter> inputParameters, final Set<ProcessModelParameter> outputParameters,
		final PluginDataContainer pluginDataContainer, final Map<String, String> userAttributes) {
		super(inputParameters, outputParameters, configuration, testConfiguration, executionControlProperties,
			pluginDataContainer, userAttributes);
		this.templateID = templateID;
		this.fork = fork;
	}

	@Override
	public UUID getTemplateID() {
		return this.templateID;
	}

	/** @return whether the subprocess runs on without the calling node waiting for it */
	public boolean isFork() {
		return this.fork;
	}

	@Override
	public EBPType getType() {
		return EBPType.REFERENCED_PROCESS;
	}
}
