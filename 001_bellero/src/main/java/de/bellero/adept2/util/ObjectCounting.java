package de.bellero.adept2.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each object is in use. An object whose count drops to zero is forgotten.
 *
 * @param <K>
 *            the type of the counted objects
 */
public class ObjectCounting<K>
{
	private final Map<K, Long> counts = new HashMap<>();

	/**
	 * @return the count of the object after it was increased
	 */
	public synchronized long increaseAndGetCount( K object )
	{
		return counts.merge( object, Long.valueOf( 1 ), Long::sum ).longValue();
	}

	/**
	 * @return the count of the object after it was decreased; zero or less means it is no longer in use
	 */
	public synchronized long decreaseAndGetCount( K object )
	{
		long ret = counts.getOrDefault( object, Long.valueOf( 0 ) ).longValue() - 1;
		if ( ret <= 0 )
		{
			counts.remove( object );
		}
		else
		{
			counts.put( object, Long.valueOf( ret ) );
		}
		return ret;
	}
}
