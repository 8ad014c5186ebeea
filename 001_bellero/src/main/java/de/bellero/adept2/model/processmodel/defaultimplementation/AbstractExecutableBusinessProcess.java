package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The base of the executable business processes of the in-memory model that hold their own
 * parameters: input and output parameters, configurations and execution control properties.
 */
public abstract class AbstractExecutableBusinessProcess
extends AbstractModelElement
implements ExecutableBusinessProcess {

	private static final long serialVersionUID = 1L;

	/** The input parameters. */
	protected final Set<ProcessModelParameter> inputParameters = new LinkedHashSet<>();

	/** The output parameters. */
	protected final Set<ProcessModelParameter> outputParameters = new LinkedHashSet<>();

	/** The configuration, or {@code null}. */
	protected Configuration configuration;

	/** The test configuration, or {@code null}. */
	protected Configuration testConfiguration;

	/** The execution control properties, or {@code null}. */
	protected ExecutionControlProperties executionControlProperties;

	/**
	 * @param inputParameters the input parameters, may be {@code null}
	 * @param outputParameters the output parameters, may be {@code null}
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param executionControlProperties the execution control properties
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	protected AbstractExecutableBusinessProcess(final Set<ProcessModelParameter> inputParameters,
		final Set<ProcessModelParameter> outputParameters, final Configuration configuration,
		final Configuration testConfiguration, final ExecutionControlProperties executionControlProperties,
		final PluginDataContainer pluginDataContainer, final Map<String, String> userAttributes) {
		super(pluginDataContainer, userAttributes);
		if (inputParameters != null) {
			this.inputParameters.addAll(inputParameters);
		}
		if (outputParameters != null) {
			this.outputParameters.addAll(outputParameters);
		}
		this.configuration = configuration;
		this.testConfiguration = testConfiguration;
		this.executionControlProperties = executionControlProperties;
	}

	@Override
	public ProcessModelParameter getParameter(final String name, final AccessType type) {
		return findParameter(getParameters(type), name);
	}

	/**
	 * @param type {@link AccessType#READ} for inputs, {@link AccessType#WRITE} for outputs
	 * @return the parameters of this type
	 */
	public Set<ProcessModelParameter> getParameters(final AccessType type) {
		return parametersOf(type, this.inputParameters, this.outputParameters);
	}

	/** @return the test configuration, or {@code null} */
	public Configuration getTestConfiguration() {
		return this.testConfiguration;
	}

	/** @return the execution control properties, or {@code null} */
	public ExecutionControlProperties getExecutionControlProperties() {
		return this.executionControlProperties;
	}
}
