package de.bellero.adept2.model.common.collection;

import de.bellero.adept2.util.DataSourceException;

/**
 * Hands out a sequence of elements page by page, e.g. to a remote client. It holds resources of its source (such as
 * an open result set) until it is dropped; unless kept alive, it is dropped by itself after its alive time.
 *
 * @param <T>
 *            a page of elements, e.g. <code>List&lt;String&gt;</code>
 */
public interface RemoteIterator<T>
{
	/**
	 * @param count
	 *            the maximum number of elements
	 * @return the next elements, <code>null</code> if there are no more
	 */
	T getNext( int count ) throws DataSourceException;

	/**
	 * @param start
	 *            the position of the first element, counted from 0
	 * @return the elements from the position on, <code>null</code> if there are none
	 */
	T getNext( int count, int start ) throws DataSourceException;

	/**
	 * @return the elements before those handed out last, <code>null</code> if there are none
	 */
	T getPrevious( int count ) throws DataSourceException;

	/**
	 * @return all elements not yet handed out
	 */
	T getAll() throws DataSourceException;

	/**
	 * @return whether the iterator only goes forward (then {@link #getPrevious(int)} fails)
	 */
	boolean isForwardOnly();

	/**
	 * @return whether the elements are those at the time the iterator was created
	 */
	boolean isSnapshot();

	/**
	 * Sets the alive time anew, starting now.
	 *
	 * @return the alive time in milliseconds
	 */
	long keepAlive( long aliveTime ) throws DataSourceException;

	/**
	 * Releases the resources of the iterator; it cannot be used afterwards.
	 */
	void drop() throws DataSourceException;
}
