package de.bellero.adept2.util.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Helpers to create executors and wait for their end.
 */
public final class ExecutorTools
{
	private ExecutorTools()
	{
	}

	/**
	 * Creates a scheduled executor whose threads are named after the given name.
	 *
	 * @param poolSize
	 *            the number of threads kept
	 * @param logger
	 *            the logger for what the tasks throw
	 * @param daemon
	 *            whether the threads are daemon threads
	 */
	public static LoggingScheduledThreadPoolExecutor createScheduledExecutor( int poolSize, String name, Logger logger, boolean daemon )
	{
		AtomicInteger count = new AtomicInteger();
		ThreadFactory factory = task -> {
			Thread thread = new Thread( task, name + "-" + count.incrementAndGet() );
			thread.setDaemon( daemon );
			return thread;
		};
		return new LoggingScheduledThreadPoolExecutor( poolSize, factory, logger );
	}

	/**
	 * Waits until the executor, which has been shut down, has terminated. When the waiting thread is interrupted,
	 * it returns at once and keeps the interrupt.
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
