package de.bellero.adept2.model.filter;

import java.io.Serializable;

/**
 * A condition on model objects, made by a {@link FilterFactory}. The stores of the objects test it on
 * each object they hold.
 */
public interface Filter
extends Serializable {

	/**
	 * @param object an object of the class the filter's attributes belong to
	 * @return whether the object fulfils the condition
	 */
	boolean matches(Object object);
}
