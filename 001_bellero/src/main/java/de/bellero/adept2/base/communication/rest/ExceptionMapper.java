package de.bellero.adept2.base.communication.rest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Answers the exceptions of a REST web application: a {@link WebApplicationException} with its own response, any
 * other exception with status 500 and a JSON entity naming its server log ID, type and message (and its stack unless
 * the stacks are suppressed).
 */
public class ExceptionMapper implements javax.ws.rs.ext.ExceptionMapper<Throwable>
{
	protected final ExceptionHandler excpHandler;

	public ExceptionMapper( ExceptionHandler excpHandler )
	{
		this.excpHandler = excpHandler;
	}

	@Override
	public Response toResponse( Throwable t )
	{
		if ( t instanceof WebApplicationException )
		{
			return ( (WebApplicationException) t ).getResponse();
		}
		Map<String, Object> entity = new LinkedHashMap<>();
		entity.put( "serverLogId", excpHandler.getServerLogId( t ).toString() );
		entity.put( "type", t.getClass().getName() );
		entity.put( "message", t.getMessage() );
		if ( !excpHandler.isSuppressServerStack() )
		{
			StringWriter stack = new StringWriter();
			t.printStackTrace( new PrintWriter( stack ) );
			entity.put( "stack", stack.toString() );
		}
		return Response.status( Response.Status.INTERNAL_SERVER_ERROR ).type( MediaType.APPLICATION_JSON_TYPE ).entity( entity ).build();
	}
}
