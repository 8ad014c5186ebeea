package de.bellero.adept2.base.communication.rest;

import de.bellero.adept2.model.communication.webservice.StackSuppressingException;
import de.bellero.ilm.util.IlmException;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Gives the exceptions of a REST web application their server log IDs, by which a client's report is found in the
 * server's log. An ID holds the time it was made in its most significant bits; the same exception always gets the
 * same ID.
 */
public class ExceptionHandler
{
	private static final Random RANDOM = new SecureRandom();

	protected final boolean suppressServerStack;

	private final Map<Throwable, UUID> serverLogIds = Collections.synchronizedMap( new WeakHashMap<>() );

	/**
	 * @param srConf
	 *            the settings of the REST communication service
	 */
	public ExceptionHandler( ServiceResourceConfig srConf )
	{
		this.suppressServerStack = srConf.isSuppressServerStack();
	}

	/**
	 * @return whether error responses leave out the stacks of the exceptions
	 */
	public boolean isSuppressServerStack()
	{
		return suppressServerStack;
	}

	/**
	 * @return the server log ID of the exception: the one it carries, or else one made for it
	 */
	public UUID getServerLogId( Throwable t )
	{
		StackSuppressingException sse = null;
		if ( t instanceof ExpectedException )
		{
			sse = ( (ExpectedException) t ).getResponseException();
		}
		else if ( t instanceof StackSuppressingException )
		{
			sse = (StackSuppressingException) t;
		}
		if ( sse != null && sse.getServerLogId() != null )
		{
			return sse.getServerLogId();
		}
		return serverLogIds.computeIfAbsent( t, k -> newServerLogId() );
	}

	/**
	 * Makes the exception a resource throws for an exception it expected: its response has the status and, as entity,
	 * the JSON form of the exception as ILM exception, with its server log ID (and its stack unless stacks are
	 * suppressed).
	 *
	 * @return the exception to throw
	 */
	public RuntimeException wrapExpectedException( Exception e, Response.Status status )
	{
		IlmException body = IlmException.of( e );
		body.setServerLogId( getServerLogId( e ) );
		body.setSuppressStack( suppressServerStack );
		Response response = Response.status( status ).type( MediaType.APPLICATION_JSON_TYPE ).entity( body ).build();
		return new ExpectedException( e, response, body );
	}

	/**
	 * @return a new server log ID made now
	 */
	public static UUID newServerLogId()
	{
		return new UUID( System.currentTimeMillis(), RANDOM.nextLong() );
	}

	/**
	 * An exception the resource expected, answered with a response whose entity describes it.
	 */
	public static class ExpectedException extends WebApplicationException
	{
		private static final long serialVersionUID = 1L;

		private final transient StackSuppressingException responseException;

		/**
		 * @param response
		 *            the response to send
		 * @param responseException
		 *            the description of the exception the response carries
		 */
		public ExpectedException( Throwable cause, Response response, StackSuppressingException responseException )
		{
			super( cause, response );
			this.responseException = responseException;
		}

		/**
		 * @return the description of the exception the response carries
		 */
		public StackSuppressingException getResponseException()
		{
			return responseException;
		}
	}
}
