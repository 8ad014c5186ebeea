package de.bellero.adept2.model.graphical;

/**
 * The factory for elements of the graphical model, such as images, as the model factory registry hands it out. Its members come with the
 * code that creates these objects.
 */
public interface GraphicalModelFactory {
}
