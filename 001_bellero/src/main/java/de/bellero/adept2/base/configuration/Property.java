package de.bellero.adept2.base.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes one configuration key of a component, inside its {@link ConfigurationDescription}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Property
{
	/** The value types a configuration key may have. */
	enum Type
	{
		STRING, BOOLEAN, INT, LONG
	}

	/** @return the key */
	String name();

	/** @return the type of the value */
	Type type() default Type.STRING;

	/** @return the default value, put into the configuration when the key is missing; empty means none */
	String defaultValue() default "";

	/** @return whether the key must be present */
	boolean isRequired() default false;

	/** @return whether the key only documents a pattern of keys and is not checked */
	boolean documentationOnly() default false;

	/** @return whether the default value is <code>null</code> */
	boolean defaultNull() default false;

	/** @return the description of the key */
	String description() default "";
}
