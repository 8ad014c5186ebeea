package de.bellero.adept2.model.filter;

import java.io.Serializable;

/**
 * An attribute of a class of model objects that filters compare, selected through an
 * {@link AttributeFactory}.
 */
public interface Attribute
extends Serializable {

	/**
	 * @param object an object of the attribute's class
	 * @return the value of the attribute on the object
	 */
	Object getValue(Object object);
}
