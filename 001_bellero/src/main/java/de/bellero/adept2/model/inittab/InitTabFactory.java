package de.bellero.adept2.model.inittab;

/**
 * The factory for elements of the init tab manager, as the model factory registry hands it out. Its members come with the
 * code that creates these objects.
 */
public interface InitTabFactory {
}
