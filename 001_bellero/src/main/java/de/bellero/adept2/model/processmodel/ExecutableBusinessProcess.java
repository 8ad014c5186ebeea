package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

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
}
