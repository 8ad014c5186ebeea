package de.bellero.adept2.model.common.paramref;

/**
 * A reference to a parameter inside a string attribute, written {@code ${name}}.
 */
public interface ParameterRef {

	/** @return the name of the referenced parameter */
	String getName();
}
