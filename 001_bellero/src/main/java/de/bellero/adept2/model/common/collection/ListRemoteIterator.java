package de.bellero.adept2.model.common.collection;

import java.util.ArrayList;
import java.util.List;

/**
 * A remote iterator over a copy of a list taken when it is created (a snapshot). It holds no resources of a source,
 * so it lives as long as it is referenced; a dropped iterator can no longer be used. It goes both ways: it remembers
 * the range of the page handed out last.
 *
 * @param <T>
 *            the type of the elements
 */
public class ListRemoteIterator<T> implements RemoteIterator<List<T>>
{
	private List<T> elements;

	// the range of the page handed out last: [start, end)
	private int start;

	private int end;

	/**
	 * @param elements
	 *            the elements, copied
	 */
	public ListRemoteIterator( List<? extends T> elements )
	{
		this.elements = new ArrayList<>( elements );
	}

	private List<T> elements()
	{
		if ( elements == null )
		{
			throw new IllegalStateException( "The iterator has been dropped." );
		}
		return elements;
	}

	// hands out the elements of [from, to) and remembers the range; null if it is empty (to is a long, so that a
	// start plus a large count does not overflow)
	private List<T> page( int from, long to )
	{
		List<T> all = elements();
		from = Math.min( from, all.size() );
		int until = (int) Math.min( to, all.size() );
		if ( from >= until )
		{
			return null;
		}
		start = from;
		end = until;
		return new ArrayList<>( all.subList( from, until ) );
	}

	@Override
	public synchronized List<T> getNext( int count )
	{
		return page( end, (long) end + count );
	}

	@Override
	public synchronized List<T> getNext( int count, int start )
	{
		return page( start, (long) start + count );
	}

	@Override
	public synchronized List<T> getPrevious( int count )
	{
		return page( Math.max( 0, start - count ), start );
	}

	@Override
	public synchronized List<T> getAll()
	{
		return page( end, elements().size() );
	}

	@Override
	public boolean isForwardOnly()
	{
		return false;
	}

	@Override
	public boolean isSnapshot()
	{
		return true;
	}

	@Override
	public synchronized long keepAlive( long aliveTime )
	{
		elements();
		return aliveTime;
	}

	@Override
	public synchronized void drop()
	{
		elements = null;
	}
}
