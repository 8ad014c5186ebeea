package de.bellero.adept2.util.threading;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A scheduled executor that logs the exceptions its tasks end with, which would otherwise stay in their futures
 * unseen.
 */
public class LoggingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor
{
	private final Logger logger;

	public LoggingScheduledThreadPoolExecutor( int corePoolSize, ThreadFactory threadFactory, Logger logger )
	{
		super( corePoolSize, threadFactory );
		this.logger = logger;
	}

	@Override
	protected void afterExecute( Runnable r, Throwable t )
	{
		super.afterExecute( r, t );
		if ( t == null && r instanceof Future<?> && ( (Future<?>) r ).isDone() )
		{
			try
			{
				( (Future<?>) r ).get();
			}
			catch ( CancellationException ce )
			{
				// cancelled tasks are no failure
			}
			catch ( ExecutionException ee )
			{
				t = ee.getCause();
			}
			catch ( InterruptedException ie )
			{
				Thread.currentThread().interrupt();
			}
		}
		if ( t != null )
		{
			logger.log( Level.WARNING, "A task of the executor failed.", t );
		}
	}
}
