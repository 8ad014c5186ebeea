/*
 * Carries a status from a resource to its response through a thread-local. While the resource
 * runs, setCurrentStatus stores the status, with an optional entity type. The response filter then
 * takes and clears it and applies it only to a 2xx response.
 */
package de.bellero.adept2.base.communication.rest.handling;

import de.bellero.adept2.base.communication.rest.ResponseHandler;
import de.bellero.adept2.util.types.Pair;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.Status.Family;

/**
 * Applies the status a resource set for the response of the current thread's request to a successful response.
 */
public class ResponseHandlerFilter implements ResponseHandler, ContainerResponseFilter
{
	private final ThreadLocal<Pair<Status, Class<?>>> status = new ThreadLocal<>();

	@Override
	public void setCurrentStatus( Status status, Class<?> entityType )
	{
		this.status.set( Pair.pair( status, entityType ) );
	}

	@Override
	public void filter( ContainerRequestContext requestContext, ContainerResponseContext responseContext )
	{
		Pair<Status, Class<?>> set = status.get();
		// The value is cleared before the checks, so a status that is not applied never reaches
		// the next request on this thread.
		status.remove();
		// For example, CREATED with entity type URI replaces 200 only when the entity is a URI,
		// and an error response keeps its own status.
		if ( set != null && responseContext.getStatusInfo().getFamily() == Family.SUCCESSFUL
				&& ( set.getSecond() == null || set.getSecond().isInstance( responseContext.getEntity() ) ) )
		{
			responseContext.setStatusInfo( set.getFirst() );
		}
	}
}
