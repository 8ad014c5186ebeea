package de.bellero.adept2.model.common;

import java.util.Map;

/**
 * A model element that carries user attributes: free name-value pairs.
 */
public interface UserAttributeContainer {

	/** @return the user attributes, by name */
	Map<String, String> getUserAttributes();
}
