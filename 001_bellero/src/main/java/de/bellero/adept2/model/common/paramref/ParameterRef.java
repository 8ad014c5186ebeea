package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.common.i18n.LocalisedString;

/**
 * A reference to a parameter inside a string attribute, written {@code ${name}}; in messages it
 * stands for the name.
 */
public interface ParameterRef
extends LocalisedString {

	/** @return the name of the referenced parameter */
	String getName();
}
