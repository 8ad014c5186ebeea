package de.bellero.adept2.model.communication.webservice;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The API level from which on a web service operation (or every operation of a resource, or every operation returning
 * a type) is described in the OpenAPI document. A client asks for a level; operations of a higher level are left out.
 * The levels ascend from {@link #DEFAULT_API_LEVEL} over the constants of {@link Level}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ApiLevel
{
	/** The level of an operation without annotation and of a request that names none. */
	int DEFAULT_API_LEVEL = 0;

	/** @return the level from which on the operation is described */
	int value();

	/**
	 * The levels above the default, in ascending order.
	 */
	final class Level
	{
		/** Operations a plain client needs beyond the default ones. */
		public static final int PLUS = 1;

		/** Operations for advanced clients, e.g. the configuration of a service. */
		public static final int ADVANCED = 2;

		/** Operations for experts. */
		public static final int EXPERT = 3;

		/** Every operation. */
		public static final int FULL = 4;

		private Level()
		{
		}
	}
}
