package de.bellero.adept2.model.execution;

/**
 * What an application is given to execute an activity: the agent, the executable business process
 * instance, its data and the mode of execution.
 */
public interface ExecutionContext {
}
