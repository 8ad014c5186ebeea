package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;

import java.util.Set;

/**
 * What a node executes: an activity or a subprocess, with its parameters.
 */
public interface ExecutableBusinessProcess {

	/**
	 * @param name a parameter name
	 * @param type {@link AccessType#READ} for inputs, {@link AccessType#WRITE} for outputs
	 * @return the parameter, or {@code null}
	 */
	ProcessModelParameter getParameter(String name, AccessType type);

	/**
	 * @param type {@link AccessType#READ} for inputs, {@link AccessType#WRITE} for outputs
	 * @return the parameters of this type
	 */
	Set<ProcessModelParameter> getParameters(AccessType type);

	/** @return the kind of the executable business process */
	EBPType getType();

	/** @return how the execution can be controlled */
	ExecutionControlProperties getExecutionControlProperties();
}
