package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Map;

/**
 * Read-only parameters with their types, such as the public data of an instance.
 */
public interface ParameterDataContext
extends InputDataContext {

	/** @return the parameters with their types */
	Map<String, AdeptDataType> getParameters();
}
