package de.bellero.adept2.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of limited size that drops the least recently used entry when it is full. Its single operations are safe
 * for concurrent use; its views must not be iterated while other threads change it.
 *
 * @param <K>
 *            the type of the keys
 * @param <V>
 *            the type of the values
 */
public class Cache<K, V> implements Map<K, V>
{
	private final Map<K, V> map;

	/**
	 * @param size
	 *            the number of entries kept at most
	 */
	public Cache( int size )
	{
		this( (long) ArgChecks.positive( size, "size" ) );
	}

	/**
	 * @param size
	 *            the number of entries kept at most; 0 or less keeps none, so nothing is cached
	 */
	public Cache( long size )
	{
		this.map = Collections.synchronizedMap( new LinkedHashMap<K, V>( 16, 0.75f, true )
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry( Map.Entry<K, V> eldest )
			{
				return size() > size;
			}
		} );
	}

	@Override
	public int size()
	{
		return map.size();
	}

	@Override
	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	@Override
	public boolean containsKey( Object key )
	{
		return map.containsKey( key );
	}

	@Override
	public boolean containsValue( Object value )
	{
		return map.containsValue( value );
	}

	@Override
	public V get( Object key )
	{
		return map.get( key );
	}

	@Override
	public V put( K key, V value )
	{
		return map.put( key, value );
	}

	@Override
	public V remove( Object key )
	{
		return map.remove( key );
	}

	@Override
	public void putAll( Map<? extends K, ? extends V> m )
	{
		map.putAll( m );
	}

	@Override
	public void clear()
	{
		map.clear();
	}

	@Override
	public Set<K> keySet()
	{
		return map.keySet();
	}

	@Override
	public Collection<V> values()
	{
		return map.values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		return map.entrySet();
	}

	@Override
	public boolean equals( Object o )
	{
		return map.equals( o );
	}

	@Override
	public int hashCode()
	{
		return map.hashCode();
	}

	@Override
	public String toString()
	{
		return map.toString();
	}
}
