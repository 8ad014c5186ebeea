/*
 * Records, per thread, the request that JAX-RS is handling. The request filter stores its context
 * when the request comes in, and the response filter drops it as the response goes out.
 * getCurrentRequest reads the context in between and gives null on a thread outside that span.
 */
package de.bellero.adept2.base.communication.rest.handling;

import de.bellero.adept2.base.communication.rest.RequestHandler;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Keeps the request each thread handles, for the resources to read.
 */
public class RequestHandlerFilter implements RequestHandler, ContainerRequestFilter, ContainerResponseFilter
{
	private final ThreadLocal<ContainerRequestContext> current = new ThreadLocal<>();

	@Override
	public void filter( ContainerRequestContext requestContext )
	{
		current.set( requestContext );
	}

	@Override
	public void filter( ContainerRequestContext requestContext, ContainerResponseContext responseContext )
	{
		// The context is removed, so a reused thread does not keep the old request.
		current.remove();
	}

	@Override
	public ContainerRequestContext getCurrentRequest()
	{
		return current.get();
	}
}
