package de.bellero.adept2.util.locking;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each owner holds a lock of a {@link ReentrantLock}. Several owners may be counted
 * at once (shared read locks); the lock itself decides who may enter. Callers synchronise on the lock.
 *
 * @param <T> type of the owners
 */
public class LockCountManager<T>
{
	/** Hold count per owner; owners with a count of zero are removed. */
	private final Map<T, Integer> counts = new HashMap<>();

	/**
	 * Counts one more hold of the owner.
	 *
	 * @return the owner's new hold count
	 */
	public int increaseAndGetLockCount( T owner )
	{
		return counts.merge( owner, 1, Integer::sum );
	}

	/**
	 * Counts one hold of the owner less.
	 *
	 * @return the owner's remaining hold count
	 */
	public int decreaseAndGetLockCount( T owner )
	{
		Integer count = counts.get( owner );
		if ( count == null )
		{
			throw new IllegalStateException( "'" + owner + "' holds no lock." );
		}
		if ( count == 1 )
		{
			counts.remove( owner );
			return 0;
		}
		counts.put( owner, count - 1 );
		return count - 1;
	}

	/**
	 * @return whether the owner holds the lock
	 */
	public boolean hasLock( T owner )
	{
		return counts.containsKey( owner );
	}

	/**
	 * @return whether any owner holds the lock
	 */
	public boolean hasLocks()
	{
		return !counts.isEmpty();
	}

	/**
	 * @return the owners holding the lock, as text
	 */
	public String getLockOwner()
	{
		return counts.keySet().toString();
	}
}
