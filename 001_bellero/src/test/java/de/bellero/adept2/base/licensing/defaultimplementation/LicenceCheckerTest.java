/*
 * Runs a periodic licence checker against a manager that only records the time of each check. It
 * then asserts that the expected number of checks ran, each close to its due time.
 */
package de.bellero.adept2.base.licensing.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.configuration.AbortServiceException;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;

/**
 * The periodic licence checker, with a manager that records its checks.
 */
class LicenceCheckerTest
{
	/**
	 * Synchronized because the checker's thread appends while the test thread reads after join.
	 */
	static final List<LocalDateTime> CHECKS = Collections.synchronizedList( new ArrayList<>() );

	/** Records the checks. It is made without running a constructor, since the licence keys cannot be created. */
	static class RecordingManager extends DefaultLicenceManager
	{
		RecordingManager() throws AbortServiceException
		{
			super( null, null );
		}

		@Override
		void checkAndAdvance()
		{
			CHECKS.add( LocalDateTime.now() );
		}
	}

	@Test
	void aPeriodicCheckerChecksAtEachDueTime() throws Exception
	{
		Field field = Unsafe.class.getDeclaredField( "theUnsafe" );
		field.setAccessible( true );
		// The Unsafe instance is read reflectively; allocateInstance then builds the manager with
		// every field left at its default value.
		DefaultLicenceManager manager = (DefaultLicenceManager) ( (Unsafe) field.get( null ) ).allocateInstance( RecordingManager.class );
		Duration period = Duration.ofMillis( 400 );
		LocalDateTime start = LocalDateTime.now().plus( period );
		LicenceChecker checker = new LicenceChecker( manager, start, period );
		checker.start();
		// Sleeps 3.5 × 400 = 1400 ms. Checks are due at about +400, +800 and +1200 ms, and the
		// next one (+1600) falls after terminate, so exactly 3 are expected.
		Thread.sleep( period.multipliedBy( 7 ).dividedBy( 2 ).toMillis() );
		checker.terminate();
		checker.join();

		assertEquals( 3, CHECKS.size(), CHECKS::toString );
		for ( int i = 0; i < 3; i++ )
		{
			// The i-th check is due at start + i × period, and it must land within half a period
			// (200 ms) of that time.
			Duration off = Duration.between( start.plus( period.multipliedBy( i ) ), CHECKS.get( i ) ).abs();
			assertTrue( off.compareTo( period.dividedBy( 2 ) ) < 0, "check " + i + " is " + off + " off its due time" );
		}
	}
}
