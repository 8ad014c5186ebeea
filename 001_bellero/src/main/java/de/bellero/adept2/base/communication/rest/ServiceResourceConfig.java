package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.base.service.LogService;

/**
 * The settings a REST communication service gives the resources it exports.
 */
public class ServiceResourceConfig
{
	private final boolean suppressServerStack;

	private final int iteratorDefaultCount;

	private final long iteratorAliveTimeExtension;

	private final long sseReconnectDelay;

	private final LogService logService;

	private final SseHandler sseHandler;

	/**
	 * @param suppressServerStack
	 *            whether error responses leave out the stacks of the exceptions
	 * @param iteratorDefaultCount
	 *            the number of elements an iteration holds if the request names none
	 * @param iteratorAliveTimeExtension
	 *            the time in milliseconds a remote iterator is kept alive by a use
	 * @param sseReconnectDelay
	 *            the reconnect delay of server-sent events in milliseconds, negative for none
	 * @param logService
	 *            gives the loggers of the resources
	 */
	public ServiceResourceConfig( boolean suppressServerStack, int iteratorDefaultCount, long iteratorAliveTimeExtension,
			long sseReconnectDelay, LogService logService )
	{
		this.suppressServerStack = suppressServerStack;
		this.iteratorDefaultCount = iteratorDefaultCount;
		this.iteratorAliveTimeExtension = iteratorAliveTimeExtension;
		this.sseReconnectDelay = sseReconnectDelay;
		this.logService = logService;
		this.sseHandler = new SseHandler( sseReconnectDelay );
	}

	public boolean isSuppressServerStack()
	{
		return suppressServerStack;
	}

	public int getIteratorDefaultCount()
	{
		return iteratorDefaultCount;
	}

	public long getIteratorAliveTimeExtension()
	{
		return iteratorAliveTimeExtension;
	}

	public long getSseReconnectDelay()
	{
		return sseReconnectDelay;
	}

	public LogService getLogService()
	{
		return logService;
	}

	/**
	 * @return the server-sent event connections of the clients
	 */
	public SseHandler getSseHandler()
	{
		return sseHandler;
	}
}
