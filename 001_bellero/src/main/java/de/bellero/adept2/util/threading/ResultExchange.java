package de.bellero.adept2.util.threading;

import java.util.concurrent.ExecutionException;

/**
 * Hands the result of a computation from the thread that computes it to threads that wait for it. The first result
 * or failure counts; later ones are ignored.
 *
 * @param <T>
 *            the type of the result
 */
public class ResultExchange<T>
{
	private boolean done;

	private T result;

	private Throwable failure;

	/**
	 * Waits until the computation has ended.
	 *
	 * @return the result
	 * @throws ExecutionException
	 *             if the computation failed; its cause is the failure
	 * @throws InterruptedException
	 *             if the thread is interrupted while waiting
	 */
	public synchronized T get() throws ExecutionException, InterruptedException
	{
		while ( !done )
		{
			wait();
		}
		if ( failure != null )
		{
			throw new ExecutionException( failure );
		}
		return result;
	}

	/**
	 * Ends the computation with a result.
	 */
	public synchronized void endComputation( T result )
	{
		if ( !done )
		{
			this.result = result;
			done = true;
			notifyAll();
		}
	}

	/**
	 * Ends the computation with a failure; nothing happens if the failure is <code>null</code>.
	 */
	public synchronized void failComputation( Throwable failure )
	{
		if ( !done && failure != null )
		{
			this.failure = failure;
			done = true;
			notifyAll();
		}
	}
}
