package de.bellero.adept2.model.common.systemdata;

/**
 * The factory for formatters of system data used in string attributes of model elements, as the model factory registry hands it out. Its members come with the
 * code that creates these objects.
 */
public interface SystemDataFormatterFactory {
}
