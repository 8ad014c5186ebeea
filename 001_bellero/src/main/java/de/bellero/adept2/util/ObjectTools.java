package de.bellero.adept2.util;

import java.util.function.Function;

/**
 * Helpers for objects of any type.
 */
public final class ObjectTools
{
	private ObjectTools()
	{
	}

	/**
	 * @return the function's result for the object, <code>null</code> for a <code>null</code> object
	 */
	public static <T, R> R transformNullSafe( T object, Function<? super T, ? extends R> function )
	{
		return object == null ? null : function.apply( object );
	}
}
