package de.bellero.adept2.util.locking;

import de.bellero.adept2.util.ArgChecks;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Simple lock implementation. If a lock, belonging to a ReentrantLock, is acquired, no more objects can acquire that
 * lock, or another from that ReentrantLock. With this, a ReentrantLock of 5 ReentrantMaps, needs 5 locks to ensure that
 * a thread has access to all of those maps at a time. If one thread acquires only 3 locks.
 * </p>
 * <p>
 * The ReentrantLock provides the same lock for all maps to ensure that all interested objects acquire at most one lock.
 * </p>
 *
 *
 */
public class ReentrantLock<T> {

	/**
	 * ReentrantLock for one entity. Used to acquire multiple locks.
	 */
	public class Lock {

		/** used to manage the lock */
		protected final LockCountManager<? super T> lockCountManager;

		/** The number of objects waiting for the lock - use an atomicInteger (cheaper than synchronization) */
		protected final AtomicInteger waitersForLock;

		/**
		 * Constructor
		 *
		 * @param lockCountManager
		 *            the lock count manager for this lock
		 */
		protected Lock(LockCountManager<? super T> lockCountManager) {
			ArgChecks.notNull(lockCountManager, "lockCountManager");
			this.lockCountManager = lockCountManager;

			// This counts threads currently inside lock(). The other lock's notificationRequired
			// reads it to decide whether an unlock must call notifyAll.
			this.waitersForLock = new AtomicInteger(0);
		}

		/**
		 * Wait for all other objects to unlock these locks (for parameter 'object')
		 *
		 * @param object
		 *            the object to set the lock
		 */
		public void lock(T object) throws InterruptedException {
			try {
				// With timeout 0 the deadline is Long.MAX_VALUE, so the TimeoutException branch
				// cannot be reached in practice.
				lock(object, 0);
			} catch (TimeoutException te) {
				// Hah, this can't happen
				logger.log(Level.SEVERE,
						"Congratulations. You have reached the time when System.currentTimeMillis() exactly equals " +
								"Long.MAX_VALUE.");
			}
		}

		/**
		 * Wait for all other objects to unlock these locks (for parameter 'object'); throw a timeout after the timeout
		 * elapsed.
		 *
		 * Set to wait indefinitely, if the timeout is <= 0.
		 *
		 * @param object
		 *            the object to set the lock
		 * @param timeout
		 *            number of ms to wait until the wait count is aborted with an Exception
		 */
		public void lock(T object, long timeout) throws InterruptedException, TimeoutException {

			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(String.format("'%s' tries to acquire the lock '%s' with a timeout of %d.", object, this, timeout));
			}

			// Register yourself as a waiter
			waitersForLock.incrementAndGet();
			int lockCount;
			// Example: timeout 500 at time 1000 gives a deadline of 1500. A timeout of 0 means
			// there is no deadline.
			long endWait = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;

			try {
				// We must not release the lock (this) in the wait call. Make sure to acquire this lock only.
				synchronized (this) {

					// The loop re-checks after every wake-up, because a wake-up can be spurious or
					// another waiter may take the lock first. hasLock lets the current owner
					// re-enter without waiting.
					while (isLocked() && !hasLock(object) && System.currentTimeMillis() < endWait) {
						// wait releases only this lock's monitor. Each round waits up to the full
						// timeout again, and the loop condition enforces the deadline.
						wait(timeout > 0 ? timeout : 0);
					}

					// It only times out if another object still holds the lock at or after the
					// deadline. A lock freed exactly at the deadline is still taken.
					if (isLocked() && !hasLock(object) && System.currentTimeMillis() >= endWait) {
						String msg = String.format("Retrieved a timeout while trying to acquire the lock '%s' on '%s' with a" +
								" timeout of %d. '%s' currently owns the lock.",
								this, object, timeout, currentLockingObject());
						throw new TimeoutException(msg);
					}

					/* The number of locks must be increased while synchronizing on the __REENTRANT LOCK__.
					 * The object is none-interested to know that it acquires the lock for the nth time.
					 * Change will not be synchronized on 'object'.
					 */
					lockCount = lockCountManager.increaseAndGetLockCount(object);
					// The listener runs while this lock's monitor is held, so other lock and
					// unlock calls on this lock wait until it returns.
					if (notification != null) {
						notification.locked(ReentrantLock.this, this == writeLock, object, lockCount);
					}
				}
			} finally {
				// This runs in finally so that interrupted or timed-out waiters stop being
				// counted. Otherwise unlocks would keep calling notifyAll for them.
				waitersForLock.decrementAndGet();
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.finer(String.format("'%s' has acquired the lock '%s' %d times.", object, this, lockCount));
			}
		}

		/**
		 * Indicates whether or not the object owns the lock.
		 *
		 * @param object
		 *            the object to test the lock for.
		 *
		 * @return true if the given object has the lock, otherwise {@code false}.
		 */
		public synchronized boolean hasLock(T object) {
			return lockCountManager.hasLock(object);
		}

		/**
		 * Indicates if one object has locked an item for the object's ReentrantLock.
		 *
		 * @return true if one object has the lock, otherwise {@code false}.
		 */
		public synchronized boolean isLocked() {
			return lockCountManager.hasLocks();
		}

		/**
		 * Get the number of objects waiting to lock.
		 *
		 * @return the number of objects waiting to lock
		 */
		public synchronized int objectsWaitingToLock() {
			return waitersForLock.intValue();
		}

		/**
		 * Removes an owner. The lock must be released exactly once by the object, that owns the lock.
		 *
		 * @param object
		 *            the object that owns this lock.
		 * @return true if waiting objects have been notified of the unlock
		 */
		public synchronized boolean unlock(T object) {

			boolean ret = false;

			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(String.format("'%s' tries to unlock '%s'.", object, this));
			}

			// A non-owner is rejected before the count changes, so a failed unlock leaves the lock
			// state untouched.
			if (!hasLock(object)) {
				String message = "Object '%s' is not the owner of the lock and may therefore not release the lock!";
				throw new IllegalArgumentException(String.format(message, object));
			}


			// Unlock this object
			// The number of locks must be changed while synchronized on the ReentrantLock. See documentation for locks.
			// Change will not be synchronized on 'object'.
			int lockCount = lockCountManager.decreaseAndGetLockCount(object);

			// notifyAll only runs once the count reaches zero and someone waits. A reentrant owner
			// giving up one of several holds wakes nobody.
			if (notificationRequired()) {
				// Inform other objects of the unlock
				ret = true;
				notifyAll();
			}

			if (logger.isLoggable(Level.FINER)) {
				logger.finer(String.format("'%s' has unlocked '%s'. The lock is still held %d times.", object, this, lockCount));
			}

			if (notification != null) {
				boolean stillLocked = lockCountManager.hasLocks();
				// This is true only if the lock was fully released and waiters were notified.
				boolean waitersPresent = ret && !stillLocked;
				notification.unlocked(ReentrantLock.this, this == writeLock, stillLocked, waitersPresent, object, lockCount);
			}

			return ret;
		}

		/**
		 * Notification required upon unlock?
		 *
		 * Overwritten by write-lock and read-lock to also consider the waiters of the respective other lock
		 */
		protected boolean notificationRequired() {
			return !lockCountManager.hasLocks() && waitersForLock.intValue() > 0;
		}

		/**
		 * Get the id of the object currently owning the lock.
		 *
		 * @return the id of the currently locking object.
		 */
		public synchronized String currentLockingObject() {
			return lockCountManager.getLockOwner();
		}
	}

	protected class WriteLock extends Lock {

		/**
		 * Constructor
		 *
		 * @param lockCountManager
		 *            the lock count manager for this lock
		 */
		protected WriteLock(LockCountManager<? super T> lockCountManager) {
			super(lockCountManager);
		}

		/**
		 * Three-steps to acquire the write-lock
		 * 1. Wait on readLock since a currently reading thread should not be interrupted
		 * 2. Wait on ABSENCE of readLock to prevent READ in WRITE in READ...
		 * 3. Wait that the actual locking-object needs lock
		 */
		@Override
		public void lock(T object, long origTimeout) throws InterruptedException, TimeoutException {

			// The timeout is recomputed between steps so that all three waits share one deadline.
			// Example: origTimeout 1000 with step 1 taking 300 leaves 700 for steps 2 and 3.
			long timeout = origTimeout > 0 ? origTimeout : 0;

			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("'%s' tries to acquire the write lock '%s' ('%s') with a timeout of %d.", object, this, ReentrantLock.this, timeout));
			}

			// Register yourself as a waiter
			waitersForLock.incrementAndGet();

			int lockCount;
			long endWait = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;

			try {

				// Step 1: Wait for the current read-locks to be released
				synchronized (readLock()) {
					// This waits on the read lock's monitor, which the read lock's unlock notifies
					// through notificationRequired when writers are waiting.
					while (isReadLocked() && System.currentTimeMillis() < endWait) {
						readLock().wait(timeout);
					}
				}

				// Check whether a timeout is reached
				if (isReadLocked() && System.currentTimeMillis() >= endWait) {
					String msg = String.format("Retrieved a timeout while trying to acquire the write lock '%s' ('%s') on '%s' with a" +
							" timeout of %d. '%s' currently owns a read lock.",
							this, ReentrantLock.this, object, timeout, readLock().currentLockingObject());
					throw new TimeoutException(msg);
				}

				// Only a positive timeout is recomputed; 0 stays 0, meaning no deadline.
				if (timeout > 0) {
					timeout = endWait - System.currentTimeMillis();
				}


				// Step 2: Wait on this lock until no read-lock is held anymore

				// We must not release the lock (this) in the wait call. Make sure to acquire this lock only.
				synchronized (this) {

					// A read lock may be acquired between step 1 and here, so this checks again.
					// ReadLock.unlock notifies this monitor whenever writers are counted as
					// waiting.
					while ((isReadLocked() && System.currentTimeMillis() < endWait)) {
						wait(timeout);
					}
				}

				// Check whether a timeout is reached
				if (isReadLocked() && System.currentTimeMillis() >= endWait) {
					String msg = String.format("Retrieved a timeout while trying to acquire the write lock '%s' ('%s') on '%s' with a" +
							" timeout of %d. '%s' currently owns a read lock.",
							this, ReentrantLock.this, object, timeout, readLock().currentLockingObject());
					throw new TimeoutException(msg);
				}

				if (timeout > 0) {
					timeout = endWait - System.currentTimeMillis();
				}

				// Step 3: Lock this lock with the locking object

				// We must not release the lock (this) in the wait call. Make sure to acquire this lock only.
				synchronized (this) {

					// The object that already holds the write lock re-enters without waiting.
					while (isWriteLocked() && !hasLock(object) && endWait > System.currentTimeMillis()) {
						wait(timeout);
					}

					if (isWriteLocked() && !hasLock(object) && endWait <= System.currentTimeMillis()) {
						String msg = String.format("Retrieved a timeout while trying to acquire the write lock '%s' ('%s') on '%s' with a" +
								" timeout of %d. '%s' currently owns a write lock.",
								this, ReentrantLock.this, object, timeout, currentLockingObject());
						throw new TimeoutException(msg);
					}

					// Increase lock count
					lockCount = lockCountManager.increaseAndGetLockCount(object);

					// Notifiy observer that object acquires lock
					if (notification != null) {
						notification.locked(ReentrantLock.this, this == writeLock, object, lockCount);
					}

				}
			} finally {
				waitersForLock.decrementAndGet();
				synchronized (this) {
					notifyAll();
				}
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("'%s' has acquired the write lock '%s' ('%s') %d times.", object, this, ReentrantLock.this, lockCount));
			}
		}

		/**
		 * Overwrite to notify not only if threads wait for this lock, but also if threads wait for the read-lock
		 */
		@Override
		protected boolean notificationRequired() {
			// This also wakes waiting readers, because the read lock's step 1 waits on this lock's
			// monitor.
			return !lockCountManager.hasLocks()
					&& (waitersForLock.intValue() > 0 || readLock().waitersForLock.intValue() > 0);
		}
	}

	protected class ReadLock extends Lock {

		/**
		 * Constructor
		 *
		 * @param lockCountManager
		 *            the lock count manager for this lock
		 */
		protected ReadLock(LockCountManager<? super T> lockCountManager) {
			super(lockCountManager);
		}

		/**
		 * First lock the global-lock, then lock the read-lock.
		 */
		@Override
		public void lock(T object, long timeout) throws InterruptedException, TimeoutException {

			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("'%s' tries to acquire the read lock '%s' ('%s') with a timeout of %d.",
						object, this, ReentrantLock.this, timeout));
			}

			// Register yourself as a waiter
			waitersForLock.incrementAndGet();
			int lockCount;
			long endWait = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;

			try {
				// Step 1: Wait for the current write-locks to be released and no writers waiting anymore
				synchronized (writeLock()) {

					// Readers wait while any writer holds the lock or is waiting for it, so
					// waiting writers get in before new readers. The monitors are taken in the
					// order write lock, then read lock.
					while ((isWriteLocked() || writeLock().objectsWaitingToLock() > 0)
							&& System.currentTimeMillis() < endWait) {
						writeLock().wait(timeout > 0 ? timeout : 0);
					}

					if ((isWriteLocked() || writeLock().objectsWaitingToLock() > 0)
							&& System.currentTimeMillis() >= endWait) {
						String msg = String.format("Retrieved a timeout while trying to acquire the read lock '%s' ('%s') on '%s' " +
								"with a timeout of %d. '%s' currently owns a write lock.",
								this, ReentrantLock.this, object, timeout, writeLock().currentLockingObject());
						throw new TimeoutException(msg);
					}

					// We must not release the lock (this) in the wait call. Make sure to acquire this lock only.
					synchronized (this) {
						// Step 2: Increase lock count
						lockCount = lockCountManager.increaseAndGetLockCount(object);

						// Step 3: Notifiy observer that object acquires lock
						if (notification != null) {
							// Here this is the read lock, so the flag passed to the listener is
							// false.
							notification.locked(ReentrantLock.this, this == writeLock, object, lockCount);
						}
					}
				}
			} finally {
				waitersForLock.decrementAndGet();
			}

			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("'%s' has acquired the read lock '%s' ('%s') %d times.", object, this, ReentrantLock.this, lockCount));
			}
		}

		/**
		 * Notify writeLock if the unlock is interesting
		 */
		@Override
		public boolean unlock(T object) {
			// super.unlock takes and releases the read lock's monitor before the write lock's
			// monitor is taken below. The two are never nested in reverse of the order used by
			// lock().
			boolean ret = super.unlock(object);

			// Writers in steps 2 and 3 wait on the write lock's monitor, so they must be woken
			// there and not only on the read lock.
			if (writeLock().waitersForLock.intValue() > 0) {
				// synchronized accesses should go in the same order to prevent dead-locks.
				// At this point 'this' (ReadLock) is not held and write-lock is held
				synchronized (writeLock()) {
					ret = true;
					writeLock().notifyAll();
				}
			}
			return ret;
		}

		/**
		 * Overwrite to notify not only if threads wait for this lock, but also if threads wait for the write-lock
		 */
		@Override
		protected boolean notificationRequired() {
			// This also wakes waiting writers, because WriteLock step 1 waits on the read lock's
			// monitor.
			return !lockCountManager.hasLocks()
					&& (waitersForLock.intValue() > 0 || writeLock().waitersForLock.intValue() > 0);
		}
	}

	/** The logger */
	protected final Logger logger;

	/** The write-lock to exclusively access this reentrant-lock */
	protected final Lock writeLock;

	/** The read-lock with shared access to this reentrant-lock */
	protected final Lock readLock;

	/**
	 * {@link LockNotification} informed after an object was locked or unlocked. May be {@code null}.
	 */
	protected final LockNotification<T> notification;

	/**
	 * Constructor.
	 *
	 * @param lockCountManager
	 *            An instance of this class is used to manage the lock, but it must have a parameter-less constructor
	 * @param exclusive
	 *            if exclusive is set to true, the ReentrantLock does not provide read and write access, but rather acts
	 *            as a pure write-lock
	 * @throws IllegalAccessException
	 *             if the constructor of the lockCountManager can't be accessed
	 * @throws InstantiationException
	 *             if the lockCountManager can't be instantiated
	 */
	public ReentrantLock(Class<? extends LockCountManager<? super T>> lockCountManager, boolean exclusive, Logger logger)
			throws InstantiationException, IllegalAccessException {
		this(lockCountManager, exclusive, null, logger);
	}

	/**
	 * Constructor.
	 *
	 * @param lockCountManager
	 *            An instance of this class is used to manage the lock, but it must have a parameter-less constructor
	 * @param exclusive
	 *            if exclusive is set to true, the ReentrantLock does not provide read and write access, but rather acts
	 *            as a pure write-lock
	 * @param notification
	 *            the lockNotification used by this ReentrantLock
	 * @throws IllegalAccessException
	 *             if the constructor of the lockCountManager can't be accessed
	 * @throws InstantiationException
	 *             if the lockCountManager can't be instantiated
	 */
	public ReentrantLock(Class<? extends LockCountManager<? super T>> lockCountManager, boolean exclusive,
			LockNotification<T> notification, Logger logger) throws InstantiationException, IllegalAccessException {
		// Two separate instances give the read and write locks independent counts. exclusive
		// passes null, so one plain Lock serves both roles.
		this(lockCountManager.newInstance(), exclusive ? null : lockCountManager.newInstance(), notification,
				logger);
	}

	/**
	 * Constructor
	 *
	 * @param lockCountManager
	 *            the lock count manager used also for the {@link ReadLock}
	 */
	public ReentrantLock(LockCountManager<? super T> lockCountManager, Logger logger) {
		this(lockCountManager, null, logger);
	}

	/**
	 * Constructor
	 *
	 * @param lockCountManager
	 *            the lock count manager used also for the {@link ReadLock}
	 * @param notification
	 *            the lockNotification used by this ReentrantLock
	 *
	 */
	public ReentrantLock(LockCountManager<? super T> lockCountManager, LockNotification<T> notification, Logger logger) {
		this(lockCountManager, null, notification, logger);
	}

	/**
	 * Constructor
	 *
	 * @param writeLockCountManager
	 *            the lock count manager used for the {@link WriteLock}
	 * @param readLockCountManager
	 *            the lock count manager used for the {@link ReadLock}; if the other argument is a write exclusive
	 *            instance, set that parameter to {@code null}
	 *            (setting the read manager to the write manager, is also allowed)
	 * @param notification
	 *            the lockNotification used by this ReentrantLock
	 *
	 */
	public ReentrantLock(LockCountManager<? super T> writeLockCountManager, LockCountManager<? super T> readLockCountManager,
			LockNotification<T> notification, Logger logger) {

		ArgChecks.notNull(writeLockCountManager, "writeLockCountManager");
		this.logger = logger;

		this.notification = notification;

		// A null manager, or one equal to the write manager, makes a single Lock serve both roles.
		// Readers then exclude each other, and isReadLocked equals isWriteLocked.
		if (readLockCountManager == null || readLockCountManager.equals(writeLockCountManager)) {
			this.writeLock = new Lock(writeLockCountManager);
			this.readLock = this.writeLock;
		} else {
			// Only this branch has read/write semantics. WriteLock and ReadLock wait on each
			// other's monitors and counters.
			this.writeLock = new WriteLock(writeLockCountManager);
			this.readLock = new ReadLock(readLockCountManager);
		}
	}

	/**
	 * @return {@code true} if one object is actual holding read-lock
	 */
	public boolean isReadLocked() {
		return readLock.isLocked();
	}

	/**
	 * @return {@code true} if one object is actual holding write-lock
	 */
	public boolean isWriteLocked() {
		return writeLock.isLocked();
	}

	/**
	 * Get the readLock. Is the same as {@code writeLock()}, if exclusive is set to true
	 *
	 * @return the readLock
	 */
	public Lock readLock() {
		return readLock;
	}

	/**
	 * @return the writeLock
	 */
	public Lock writeLock() {
		return writeLock;
	}
}
