package de.bellero.adept2.base.communication.rest;

import javax.ws.rs.container.ContainerRequestContext;

/**
 * Gives a resource the data of the request the current thread handles.
 */
public interface RequestHandler
{
	/**
	 * @return the request the current thread handles, <code>null</code> outside a request
	 */
	ContainerRequestContext getCurrentRequest();
}
