package de.bellero.adept2.model.activitymodel;

/**
 * The factory for activity models, as the model factory registry hands it out. Its members come with the
 * code that creates these objects.
 */
public interface ActivityModelFactory {
}
