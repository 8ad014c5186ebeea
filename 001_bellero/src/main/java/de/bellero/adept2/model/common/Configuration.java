package de.bellero.adept2.model.common;

import java.util.Collection;

/**
 * The configuration of an executable business process: named entries with string values.
 */
public interface Configuration {

	/** @return the names of all entries */
	Collection<String> getAllEntries();
}
