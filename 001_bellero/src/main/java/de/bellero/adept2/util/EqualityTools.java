package de.bellero.adept2.util;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Helpers for comparing values.
 */
public final class EqualityTools
{
	private EqualityTools()
	{
	}

	/**
	 * @return whether both values are <code>null</code> or equal; arrays are compared by their content
	 */
	public static <T> boolean equalsWithNull( Supplier<? extends T> first, Supplier<? extends T> second )
	{
		return Objects.deepEquals( first.get(), second.get() );
	}
}
