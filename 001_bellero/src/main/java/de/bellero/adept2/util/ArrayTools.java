package de.bellero.adept2.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for arrays.
 */
public final class ArrayTools
{
	private ArrayTools()
	{
	}

	/**
	 * @return the elements of the collection in an array of the component type, <code>null</code> for
	 *         <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray( Collection<? extends T> collection, Class<T> componentType )
	{
		return collection == null ? null : collection.toArray( (T[]) Array.newInstance( componentType, collection.size() ) );
	}

	/**
	 * @return a modifiable list of the elements of the array, in their order
	 */
	public static <T> List<T> toList( T[] array )
	{
		return new ArrayList<>( Arrays.asList( array ) );
	}

	/**
	 * @return whether the array holds the value
	 */
	public static boolean contains( int[] array, int value )
	{
		for( int element : array )
		{
			if( element == value )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return an array of the given elements (usually one), of their static type
	 */
	@SafeVarargs
	public static <T> T[] toArray( T... elements )
	{
		return elements;
	}
}
