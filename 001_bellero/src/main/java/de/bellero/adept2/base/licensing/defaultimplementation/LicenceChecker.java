package de.bellero.adept2.base.licensing.defaultimplementation;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * The thread of the licence manager that checks the licence: every period from a start (checking the violations
 * and advancing the grace period), or once at a time (checking whether the grace period has ended).
 */
public class LicenceChecker extends Thread
{
	private final DefaultLicenceManager manager;

	private final LocalDateTime start;

	// null: check once
	private final Duration period;

	private volatile boolean terminated;

	/**
	 * Checks every period from the start on.
	 */
	public LicenceChecker( DefaultLicenceManager manager, LocalDateTime start, Duration period )
	{
		super( "LicenceChecker" );
		this.manager = manager;
		this.start = start;
		this.period = period;
	}

	/**
	 * Checks once at the time whether the grace period has ended.
	 */
	public LicenceChecker( DefaultLicenceManager manager, LocalDateTime at )
	{
		this( manager, at, null );
	}

	@Override
	public void run()
	{
		// Due times before the thread runs are not checked.
		LocalDateTime next = following( start );
		while ( !terminated )
		{
			long wait = Duration.between( LocalDateTime.now(), next ).toMillis();
			if ( wait > 0 )
			{
				synchronized ( this )
				{
					try
					{
						wait( wait );
					}
					catch ( InterruptedException ie )
					{
						return;
					}
				}
				continue;
			}
			if ( period == null )
			{
				manager.endOfGracePeriod( true );
				return;
			}
			manager.checkAndAdvance();
			// Checks missed while the machine slept are caught up once, by the check above.
			next = following( next.plus( period ) );
		}
	}

	// the first of the times from the given one on, a period apart, that is after now (the given one when checking once)
	private LocalDateTime following( LocalDateTime time )
	{
		while ( period != null && !time.isAfter( LocalDateTime.now() ) )
		{
			time = time.plus( period );
		}
		return time;
	}

	/**
	 * Ends the checking.
	 */
	public void terminate()
	{
		terminated = true;
		synchronized ( this )
		{
			notifyAll();
		}
	}
}
