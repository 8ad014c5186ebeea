package de.bellero.adept2.util.threading;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A scheduled executor that can log what a task throws, which a plain scheduled executor keeps silently in the
 * future of the task.
 */
public class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor
{
	private final Logger logger;

	/**
	 * @param logger
	 *            the logger for what the tasks throw
	 */
	public LoggingScheduledThreadPoolExecutor( int corePoolSize, ThreadFactory threadFactory, Logger logger )
	{
		super( corePoolSize, threadFactory );
		this.logger = logger;
	}

	/**
	 * Schedules the task once after the delay and logs (at severe level) what it throws, as chosen.
	 *
	 * @param logExceptions
	 *            whether to log the runtime exceptions the task throws
	 * @param logErrors
	 *            whether to log the errors the task throws
	 * @return the future of the task
	 */
	public ScheduledFuture<?> schedule( Runnable task, long delay, TimeUnit unit, boolean logExceptions, boolean logErrors )
	{
		return schedule( () -> {
			try
			{
				task.run();
			}
			catch ( RuntimeException | Error t )
			{
				if ( t instanceof RuntimeException ? logExceptions : logErrors )
				{
					logger.log( Level.SEVERE, "A scheduled task failed.", t );
				}
				throw t;
			}
		}, delay, unit );
	}
}
