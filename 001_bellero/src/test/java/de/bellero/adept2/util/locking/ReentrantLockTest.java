/*
 * Exercises an owner-keyed lock. In exclusive mode one owner may lock twice and must unlock as
 * often before a blocked thread of another owner gets in. In shared mode several readers hold the
 * read lock at once and keep a writer out until all have unlocked, after which the writer keeps
 * readers out. Timed lock calls throw TimeoutException instead of waiting without end.
 */
package de.bellero.adept2.util.locking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ReentrantLockTest
{
	private final Logger logger = Logger.getLogger( ReentrantLockTest.class.getName() );

	@SuppressWarnings( { "unchecked", "rawtypes" } )
	private ReentrantLock<String> newLock( boolean exclusive ) throws Exception
	{
		return new ReentrantLock<String>( (Class) LockCountManager.class, exclusive, logger );
	}

	@Test
	void secondOwnerWaitsUntilTheFirstReleases() throws Exception
	{
		ReentrantLock<String> lock = newLock( true );
		lock.writeLock().lock( "first" );
		lock.writeLock().lock( "first" ); // reentrant
		assertThrows( TimeoutException.class, () -> lock.writeLock().lock( "second", 100 ) );
		// Unlocking by an owner that holds no lock throws IllegalArgumentException.
		assertThrows( IllegalArgumentException.class, () -> lock.writeLock().unlock( "second" ) );

		CountDownLatch acquired = new CountDownLatch( 1 );
		Thread waiter = new Thread( () -> {
			try
			{
				lock.writeLock().lock( "second" );
				acquired.countDown();
			}
			catch ( InterruptedException e )
			{
				Thread.currentThread().interrupt();
			}
		} );
		waiter.start();
		assertFalse( acquired.await( 200, TimeUnit.MILLISECONDS ) );
		lock.writeLock().unlock( "first" );
		// first locked twice, so one unlock still leaves it held and the waiter blocked.
		assertFalse( acquired.await( 200, TimeUnit.MILLISECONDS ) ); // still held once
		lock.writeLock().unlock( "first" );
		assertTrue( acquired.await( 5, TimeUnit.SECONDS ) );
		assertTrue( lock.writeLock().hasLock( "second" ) );
	}

	@Test
	void readersShareAndExcludeWriters() throws Exception
	{
		ReentrantLock<String> lock = newLock( false );
		lock.readLock().lock( "reader1" );
		// A second reader gets the shared lock within the 100 ms timeout while the first still
		// holds it.
		lock.readLock().lock( "reader2", 100 );
		assertThrows( TimeoutException.class, () -> lock.writeLock().lock( "writer", 100 ) );
		lock.readLock().unlock( "reader1" );
		lock.readLock().unlock( "reader2" );
		lock.writeLock().lock( "writer", 100 );
		assertThrows( TimeoutException.class, () -> lock.readLock().lock( "reader1", 100 ) );
		assertTrue( lock.isWriteLocked() );
	}
}
