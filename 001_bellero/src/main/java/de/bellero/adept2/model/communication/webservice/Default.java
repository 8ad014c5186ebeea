package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The value a web service operation uses for a parameter the request leaves out, as described in the OpenAPI
 * document. A value in braces, such as <code>{iteratorDefaultCount}</code>, names a setting of the communication
 * service and is replaced by its value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Default
{
	/** @return the default value or the name of the setting in braces */
	String value();
}
