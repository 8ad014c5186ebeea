package de.bellero.ilm.ws.rest.base.service.openapi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the parameter of an operation that registers a callback: the OpenAPI document describes the operations of
 * the callback interface as callbacks of the operation.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Callback {

	/** @return the runtime expression of the callback's URL, e.g. <code>{$request.body#/url}</code> */
	String callbackUrlExpression();

	/** @return the JAX-RS interface the callback's server implements */
	Class<?> iFace();
}
