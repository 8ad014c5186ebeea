package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.UserAttributeContainer;

import java.util.Set;

/**
 * A subprocess executed once per index of its indexed input parameters, in parallel.
 */
public interface VariableParallelismEBP
extends ExecutableBusinessProcess, PluginDataContainer, UserAttributeContainer {

	/** @return the subprocess executed per index */
	LightWeightProcess getLightWeightProcess();

	/** @return the input parameters that hold one value per index */
	Set<ProcessModelParameter> getIndexedInputParameters();
}
