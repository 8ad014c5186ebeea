package de.bellero.adept2.model.filter;

/**
 * The factory for filters on the models, as the model factory registry hands it out. Its members come with the
 * code that creates these objects.
 */
public interface FilterFactory {
}
