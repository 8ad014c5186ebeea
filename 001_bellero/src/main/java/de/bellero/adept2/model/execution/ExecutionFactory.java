package de.bellero.adept2.model.execution;

/**
 * The factory for the execution model, as the model factory registry hands it out. Its members come with the
 * code that creates these objects.
 */
public interface ExecutionFactory {
}
