package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A subprocess of the in-memory process model executed once per index of its indexed input
 * parameters.
 */
public class DefaultVariableParallelismEBP
extends AbstractExecutableBusinessProcess
implements VariableParallelismEBP {

	private static final long serialVersionUID = 1L;

	private final LightWeightProcess lightWeightProcess;

	private final Set<ProcessModelParameter> indexedInputParameters = new LinkedHashSet<>();

	/**
	 * @param lightWeightProcess the subprocess executed per index
	 * @param indexedInputParameters the input parameters that hold one value per index, may be
	 *          {@code null}
	 * @param configuration the configuration
	 * @param testConfiguration the test configuration
	 * @param executionControlProperties the execution control properties
	 * @param inputParameters all input parameters, may be {@code null}
	 * @param outputParameters the output parameters, may be {@code null}
	 * @param pluginDataContainer the plug-in data to copy, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 */
	public DefaultVariableParallelismEBP(final LightWeightProcess lightWeightProcess,
		final Set<ProcessModelParameter> indexedInputParameters, final Configuration configuration,
		final Configuration testConfiguration, final ExecutionControlProperties executionControlProperties,
		final Set<ProcessModelParameter> inputParameters, final Set<ProcessModelParameter> outputParameters,
		final PluginDataContainer pluginDataContainer, final Map<String, String> userAttributes) {
		super(inputParameters, outputParameters, configuration, testConfiguration, executionControlProperties,
			pluginDataContainer, userAttributes);
		this.lightWeightProcess = lightWeightProcess;
		if (indexedInputParameters != null) {
			this.indexedInputParameters.addAll(indexedInputParameters);
		}
	}

	@Override
	public LightWeightProcess getLightWeightProcess() {
		return this.lightWeightProcess;
	}

	@Override
	public Set<ProcessModelParameter> getIndexedInputParameters() {
		return this.indexedInputParameters;
	}

	@Override
	public EBPType getType() {
		return EBPType.VARIABLE_PARALLELISM;
	}
}
