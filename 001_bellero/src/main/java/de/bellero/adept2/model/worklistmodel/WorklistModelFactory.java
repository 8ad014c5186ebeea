package de.bellero.adept2.model.worklistmodel;

/**
 * The factory for worklist models, as the model factory registry hands it out. Its members come with the
 * code that creates these objects.
 */
public interface WorklistModelFactory {
}
