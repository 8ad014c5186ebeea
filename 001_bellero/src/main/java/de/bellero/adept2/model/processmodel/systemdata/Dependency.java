package de.bellero.adept2.model.processmodel.systemdata;

/**
 * What a parameter of a node depends on.
 */
public interface Dependency {

	/**
	 * @return the source of the value: a {@link SystemDataProducer} for system data, else the data
	 *         element that supplies it
	 */
	Object getType();
}
