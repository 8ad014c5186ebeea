package de.bellero.adept2.model.filter;

/**
 * Selects the attributes of one class of model objects by the names of their getters (such as
 * {@code getProcessType} or {@code isOutdated}).
 */
public interface AttributeFactory {

	/**
	 * Selects an attribute that the class has.
	 *
	 * @param name the name of the getter
	 * @return the attribute
	 * @throws IllegalArgumentException if the class has no such getter
	 */
	Attribute selectAttribute(String name);

	/**
	 * Selects an attribute.
	 *
	 * @param name the name of the getter
	 * @param required whether the class must have the getter; an attribute the class does not have
	 *          and need not have is {@code null} on every object
	 * @return the attribute
	 * @throws IllegalArgumentException if the attribute is required and the class has no such getter
	 */
	Attribute selectAttribute(String name, boolean required);
}
