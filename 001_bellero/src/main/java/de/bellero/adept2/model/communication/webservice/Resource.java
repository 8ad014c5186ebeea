package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a web service resource: the operations it declares are grouped under this name (the tag) in the OpenAPI
 * document.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Resource
{
	/** @return the name of the resource */
	String value();

	/** @return the description of the resource */
	String description() default "";

	/**
	 * @return whether the operations declare their header parameters themselves; otherwise their descriptions name
	 *         the header data they take
	 */
	boolean explicitHeaderParameters() default false;
}
