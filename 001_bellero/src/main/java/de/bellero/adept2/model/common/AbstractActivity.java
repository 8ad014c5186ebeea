package de.bellero.adept2.model.common;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;

import java.util.Set;

/**
 * An activity: an operation of an executable component with its parameters and configuration,
 * as an activity template of the repository and as the activity of a node.
 */
public interface AbstractActivity {

	/** @return the name of the executable component */
	String getExecutableComponentName();

	/** @return the name of the operation */
	String getOperationName();

	/**
	 * @param name a parameter name
	 * @param type {@link AccessType#READ} for inputs, {@link AccessType#WRITE} for outputs
	 * @return the parameter, or {@code null}
	 */
	Parameter getParameter(String name, AccessType type);

	/**
	 * @param type {@link AccessType#READ} for inputs, {@link AccessType#WRITE} for outputs
	 * @return the parameters of this type
	 */
	Set<? extends Parameter> getParameters(AccessType type);

	/** @return the configuration */
	ActivityConfiguration getConfiguration();
}
