package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Set;

/**
 * An executable business process as it is executed at a node: an activity or a subprocess with its
 * parameters.
 */
public interface ExecutableBusinessProcessInstance {

	/**
	 * @param type {@link AccessType#READ} for inputs, {@link AccessType#WRITE} for outputs
	 * @return the parameters of this type
	 */
	Set<ProcessModelParameter> getParameters(AccessType type);
}
