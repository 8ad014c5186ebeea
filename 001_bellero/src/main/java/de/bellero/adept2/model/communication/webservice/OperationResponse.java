package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a response of a web service operation besides its regular one, e.g. the status an exception is answered
 * with, for the OpenAPI document.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(OperationResponses.class)
public @interface OperationResponse
{
	/** @return the HTTP status code of the response */
	int statusCode();

	/**
	 * @return the types whose JSON form the response carries; {@link DefaultResponsePlaceholder} stands for the
	 *         operation's regular result
	 */
	Class<?>[] value();

	/** @return the description of the response */
	String description() default "";

	/** @return whether the response replaces the regular response of the operation */
	boolean replacesDefault() default false;

	/**
	 * Stands for the regular result of the operation, for a response that carries it with another status code.
	 */
	final class DefaultResponsePlaceholder
	{
		private DefaultResponsePlaceholder()
		{
		}
	}
}
