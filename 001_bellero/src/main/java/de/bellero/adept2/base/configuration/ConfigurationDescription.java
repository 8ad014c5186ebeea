package de.bellero.adept2.base.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes the configuration of a component class: its keys with their defaults and the validator
 * that checks the configuration as a whole. The configuration manager reads it at run time.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationDescription
{
	/** @return the configuration keys */
	Property[] properties() default {};

	/** @return the validator of the configuration */
	Class<? extends ConfigurationValidator> validator() default ConfigurationValidator.class;
}
