package de.bellero.adept2.util.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Creates executors and waits for them.
 */
public final class ExecutorTools
{
	private ExecutorTools()
	{
	}

	/**
	 * @param corePoolSize
	 *            the number of threads kept
	 * @param name
	 *            the name of the threads (numbered)
	 * @param logger
	 *            logs the exceptions the tasks throw
	 * @param daemon
	 *            whether the threads are daemon threads
	 * @return a scheduled executor
	 */
	public static LoggingScheduledThreadPoolExecutor createScheduledExecutor( int corePoolSize, String name, Logger logger, boolean daemon )
	{
		AtomicInteger number = new AtomicInteger();
		ThreadFactory factory = runnable -> {
			Thread thread = new Thread( runnable, name + "-" + number.incrementAndGet() );
			thread.setDaemon( daemon );
			return thread;
		};
		return new LoggingScheduledThreadPoolExecutor( corePoolSize, factory, logger );
	}

	/**
	 * Waits until the executor, which is shut down, has terminated; an interrupt ends the wait and is kept.
	 */
	public static void awaitTermination( ExecutorService executor )
	{
		try
		{
			while ( !executor.awaitTermination( 1, TimeUnit.MINUTES ) )
			{
				// wait on
			}
		}
		catch ( InterruptedException ie )
		{
			Thread.currentThread().interrupt();
		}
	}
}
