package de.bellero.adept2.model.processmodel;

/**
 * A reference to a stored template with the attributes by which it is listed.
 */
public interface TemplateReference {

	/** @return the version of the template */
	String getVersion();
}
