package de.bellero.adept2.util;

import java.util.ArrayList;
import java.util.List;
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
	 * @return a new list of the transformed elements, in their order; <code>null</code> for <code>null</code>
	 */
	public static <A, B> List<B> transformList( List<? extends A> list, Function<? super A, ? extends B> transformation )
	{
		if( list == null )
		{
			return null;
		}
		List<B> ret = new ArrayList<>( list.size() );
		for( A element : list )
		{
			ret.add( transformation.apply( element ) );
		}
		return ret;
	}
}
