package de.bellero.adept2.model.processmodel;

/**
 * A short description of a stored template.
 */
public interface TemplateReference {

	/** @return the version of the template within its process type */
	String getVersion();
}
