package de.bellero.adept2.base.communication.rest.handling;

import de.bellero.adept2.base.communication.rest.ExceptionHandler;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.model.communication.webservice.StackSuppressingException;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.glassfish.jersey.server.internal.process.MappableException;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

/**
 * Listener that simply adds a logging to thrown unhandled exceptions.
 */
public class ExceptionLogger implements ApplicationEventListener, RequestEventListener
{
    protected final Logger logger;
    protected final ExceptionHandler excpHandler;

    /**
     * Create a new {@link ExceptionLogger}.
     *
     * @param excpHandler
     *            The ExceptionHandler to use for calculating the log ids
     * @param logService
     *            The log service to use for getting the support logger
     */
    public ExceptionLogger(final ExceptionHandler excpHandler, final LogService logService)
    {
        this.logger = logService.getClassSpecificJulLogger(getClass());
        this.excpHandler = excpHandler;
    }

    /* (non-Javadoc)
     * @see org.glassfish.jersey.server.monitoring.ApplicationEventListener#onEvent(
     * org.glassfish.jersey.server.monitoring.ApplicationEvent) */
    @Override
    public void onEvent(final ApplicationEvent event)
    {
        // ApplicationEventListener is used for RequestEventListener
    }

    /* (non-Javadoc)
     * @see org.glassfish.jersey.server.monitoring.ApplicationEventListener#onRequest(
     * org.glassfish.jersey.server.monitoring.RequestEvent) */
    @Override
    public RequestEventListener onRequest(final RequestEvent event)
    {
        // The same instance serves every request. This works because the listener keeps no
        // per-request state.
        return this;
    }

    /* (non-Javadoc)
     * @see org.glassfish.jersey.server.monitoring.RequestEventListener#onEvent(
     * org.glassfish.jersey.server.monitoring.RequestEvent) */
    @Override
    public void onEvent(final RequestEvent event)
    {
        // Only exceptions are handled; every other request event type passes through without
        // logging.
        if (RequestEvent.Type.ON_EXCEPTION == event.getType())
        {
            Throwable t = event.getException();
            // Unwraps nested MappableException layers so the logged exception and its id come from
            // the exception that was actually thrown.
            while (t instanceof MappableException)
            {
                t = t.getCause();
            }
            StackSuppressingException sse = null;
            UUID serverLogId;
            final String msg;
            final Level l;
            // Expected exceptions already carry their server log id in their response exception
            // and are logged at INFO. Any other exception gets an id from the handler and is
            // logged at WARNING.
            if (t instanceof ExceptionHandler.ExpectedException)
            {
                sse = ((ExceptionHandler.ExpectedException) t).getResponseException();
                serverLogId = sse.getServerLogId();
                msg = "An expected exception occurred. Its serverLogId is '%s'.";
                l = Level.INFO;
            }
            else
            {
                serverLogId = excpHandler.getServerLogId(t);
                msg = "An unexpected exception occurred. Its serverLogId is '%s'.";
                l = Level.WARNING;
            }
            logException(getClass(), logger, l, msg, t, serverLogId);
        }
    }

    /**
     * Logs the given exception with the given message and (server) log id.
     *
     * @param loggingClass
     *            The class to make the logging for
     * @param logger
     *            The logger to log with
     * @param level
     *            The level for the log message
     * @param msg
     *            The message to log
     * @param t
     *            The (unhandled) exception to log
     * @param serverLogId
     *            The id for instantaneous correlation between server logs and client logs
     */
    public static void logException(
            final Class<?> loggingClass, final Logger logger,
            final Level level, final String msg, final Throwable t, final UUID serverLogId)
    {
        // Checking the level first skips formatting and record creation when the level is
        // disabled.
        if (logger.isLoggable(level))
        {
            // The message must contain exactly one %s, which receives the id. serverLogId must not
            // be null, or the next lines throw a NullPointerException.
            final LogRecord lr = new LogRecord(level, String.format(msg, serverLogId));
            lr.setSourceClassName(loggingClass.getName());
            lr.setLoggerName(logger.getName());
            // The record's timestamp is taken from the upper 64 bits of the id rather than from
            // the current clock.
            lr.setMillis(serverLogId.getMostSignificantBits());
            lr.setThrown(t);
            logger.log(lr);
        }
    }
}
