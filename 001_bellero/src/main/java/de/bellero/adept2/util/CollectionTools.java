package de.bellero.adept2.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Helpers for collections.
 */
public final class CollectionTools
{
	private CollectionTools()
	{
	}

	/**
	 * @return a new list of the function's results for the elements in their order, <code>null</code> for a
	 *         <code>null</code> list
	 */
	public static <A, B> List<B> transformList( List<? extends A> list, Function<? super A, ? extends B> function )
	{
		if ( list == null )
		{
			return null;
		}
		List<B> ret = new ArrayList<>( list.size() );
		for ( A element : list )
		{
			ret.add( function.apply( element ) );
		}
		return ret;
	}

	/**
	 * @return a new list of the function's results for the entries of the map in its order, <code>null</code> for a
	 *         <code>null</code> map
	 */
	public static <K, V, R> List<R> transformMapToList( Map<K, V> map, BiFunction<? super K, ? super V, ? extends R> function )
	{
		if ( map == null )
		{
			return null;
		}
		List<R> ret = new ArrayList<>( map.size() );
		for ( Map.Entry<K, V> entry : map.entrySet() )
		{
			ret.add( function.apply( entry.getKey(), entry.getValue() ) );
		}
		return ret;
	}
}
