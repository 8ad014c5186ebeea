package de.bellero.adept2.model.processmodel;

/**
 * What storing a changed instance reports. Its members come with the code that reads them.
 */
public interface ChangeReport {
}
