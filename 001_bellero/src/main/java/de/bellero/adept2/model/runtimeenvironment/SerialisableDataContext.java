package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.model.execution.ParameterDataContext;

import java.io.Serializable;

/**
 * The data context of an activity in a form that can be sent to another process, such as a
 * client executing the activity.
 */
public interface SerialisableDataContext
extends DataContext, ParameterDataContext, Serializable {
}
