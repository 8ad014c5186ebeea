package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.util.DataSourceException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A remote iterator that hands out the elements of another one, each transformed by a function.
 *
 * @param <S>
 *            the type of the other iterator's elements
 * @param <T>
 *            the type of the elements handed out
 */
public class TransformingRemoteIterator<S, T> implements RemoteIterator<List<T>>
{
	private final RemoteIterator<List<S>> source;

	private final Function<S, T> transformation;

	/**
	 * @param source
	 *            the iterator whose elements are handed out
	 * @param transformation
	 *            transforms each element
	 */
	public TransformingRemoteIterator( RemoteIterator<List<S>> source, Function<S, T> transformation )
	{
		this.source = source;
		this.transformation = transformation;
	}

	private List<T> transform( List<S> page )
	{
		if ( page == null )
		{
			return null;
		}
		List<T> ret = new ArrayList<>( page.size() );
		for ( S element : page )
		{
			ret.add( transformation.apply( element ) );
		}
		return ret;
	}

	@Override
	public List<T> getNext( int count ) throws DataSourceException
	{
		return transform( source.getNext( count ) );
	}

	@Override
	public List<T> getNext( int count, int start ) throws DataSourceException
	{
		return transform( source.getNext( count, start ) );
	}

	@Override
	public List<T> getPrevious( int count ) throws DataSourceException
	{
		return transform( source.getPrevious( count ) );
	}

	@Override
	public List<T> getAll() throws DataSourceException
	{
		return transform( source.getAll() );
	}

	@Override
	public boolean isForwardOnly()
	{
		return source.isForwardOnly();
	}

	@Override
	public boolean isSnapshot()
	{
		return source.isSnapshot();
	}

	@Override
	public long keepAlive( long aliveTime ) throws DataSourceException
	{
		return source.keepAlive( aliveTime );
	}

	@Override
	public void drop() throws DataSourceException
	{
		source.drop();
	}
}
