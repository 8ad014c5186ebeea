package de.bellero.adept2.util.locking;

/**
 * Informed by a {@link ReentrantLock} after an owner has locked or unlocked it.
 *
 * @param <T> type of the owners
 */
public interface LockNotification<T>
{
	/**
	 * Called after the owner has acquired a lock.
	 *
	 * @param writeLock whether the write lock was acquired
	 * @param lockCount the owner's hold count now
	 */
	void locked( ReentrantLock<T> lock, boolean writeLock, T owner, int lockCount );

	/**
	 * Called after the owner has released a lock.
	 *
	 * @param writeLock whether the write lock was released
	 * @param stillLocked whether the lock is still held (by this or other owners)
	 * @param waitersNotified whether waiting owners were woken
	 * @param lockCount the owner's remaining hold count
	 */
	void unlocked( ReentrantLock<T> lock, boolean writeLock, boolean stillLocked, boolean waitersNotified, T owner,
			int lockCount );
}
