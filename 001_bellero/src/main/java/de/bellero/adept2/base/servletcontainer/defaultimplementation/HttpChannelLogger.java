/*
 * Logs the stages of Jetty's request handling through the servlet service's logger, as Jetty calls
 * this listener for each request from its begin through dispatch and response to its completion.
 * Begin and dispatch messages share one helper that adds the caller's address. The fine-level
 * messages are formatted only when their level is enabled, while failures are always handed to the
 * logger with their cause.
 */
package de.bellero.adept2.base.servletcontainer.defaultimplementation;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Request;

/**
 * Logs the handling of the requests of a Jetty connector: the begin and end of a request at FINE, the dispatch and
 * the response at FINER, failures at WARNING.
 */
public class HttpChannelLogger implements HttpChannel.Listener
{
	private final Logger logger;

	/**
	 * @param servletService
	 *            the servlet service whose logger is used
	 */
	public HttpChannelLogger( JettyServletService servletService )
	{
		// The logger comes from the servlet service, so it follows that service's logging setup.
		this.logger = servletService.getClassSpecificJulLogger( HttpChannelLogger.class );
	}

	@Override
	public void onRequestBegin( Request request )
	{
		log( Level.FINE, "Request begins", request );
	}

	@Override
	public void onBeforeDispatch( Request request )
	{
		log( Level.FINER, "Request is dispatched", request );
	}

	@Override
	public void onDispatchFailure( Request request, Throwable failure )
	{
		logger.log( Level.WARNING, String.format( "Dispatching %s %s failed.", request.getMethod(), request.getRequestURI() ), failure );
	}

	@Override
	public void onResponseBegin( Request request )
	{
		if ( logger.isLoggable( Level.FINER ) )
		{
			// The status is read here, when the response begins, and may differ from the one
			// logged on completion.
			logger.finer( String.format( "Response %d to %s %s begins.", request.getResponse().getStatus(), request.getMethod(), request.getRequestURI() ) );
		}
	}

	@Override
	public void onResponseFailure( Request request, Throwable failure )
	{
		logger.log( Level.WARNING, String.format( "Response to %s %s failed.", request.getMethod(), request.getRequestURI() ), failure );
	}

	@Override
	public void onComplete( Request request )
	{
		if ( logger.isLoggable( Level.FINE ) )
		{
			logger.fine( String.format( "Request %s %s completed with %d.", request.getMethod(), request.getRequestURI(), request.getResponse().getStatus() ) );
		}
	}

	/**
	 * Checks the level before formatting, so a disabled level costs no String.format call.
	 */
	private void log( Level level, String what, Request request )
	{
		if ( logger.isLoggable( level ) )
		{
			logger.log( level, String.format( "%s: %s %s from %s.", what, request.getMethod(), request.getRequestURI(), request.getRemoteAddr() ) );
		}
	}
}
