package de.bellero.adept2.model.common;

import de.bellero.adept2.model.datamanagement.UDTValue;

import java.net.URI;
import java.util.Date;

/**
 * The configuration of an activity, to which parameters refer. An entry holds a value, or takes
 * its value from an input parameter or from an entry of the process configuration. The typed
 * getters return {@code null} for an entry without value.
 */
public interface ActivityConfiguration
extends Configuration {

	/**
	 * @param name an entry name
	 * @return the value, or {@code null}
	 */
	String getString(String name);

	/**
	 * @param name an entry name
	 * @return the value as truth value, or {@code null}
	 */
	Boolean getBoolean(String name);

	/**
	 * @param name an entry name
	 * @return the value as integer, or {@code null}
	 */
	Long getInteger(String name);

	/**
	 * @param name an entry name
	 * @return the value as floating point number, or {@code null}
	 */
	Double getFloat(String name);

	/**
	 * @param name an entry name
	 * @return the value as URI, or {@code null}
	 */
	URI getURI(String name);

	/**
	 * @param name an entry name
	 * @return the value as date, or {@code null}
	 */
	Date getDate(String name);

	/**
	 * @param name an entry name
	 * @return the value as value of a user-defined type (the entry holds its bytes in Base64; the name
	 *         of the type is not held), or {@code null}
	 */
	UDTValue getUDT(String name);

	/**
	 * @param name an entry name
	 * @return the name of the input parameter the entry takes its value from, or {@code null}
	 */
	String fromInputParameter(String name);

	/**
	 * @param name an entry name
	 * @return the name of the process configuration entry the entry takes its value from, or
	 *         {@code null}
	 */
	String fromProcessConfiguration(String name);
}
