package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.io.Serializable;
import java.util.Map;

/**
 * The data context of an activity in a form that can be sent to another process, such as a
 * client executing the activity.
 */
public interface SerialisableDataContext
extends DataContext, ParameterDataContext, Serializable {

	/** @return the output parameters with their types */
	Map<String, AdeptDataType> getOutputParameters();
}
