package de.bellero.adept2.base.communication.rest;

import javax.ws.rs.core.Response.Status;

/**
 * Takes the settings a resource makes for the response to the request the current thread handles.
 */
public interface ResponseHandler
{
	/**
	 * Sets the status of the response, unless the request ends with an error.
	 *
	 * @param entityType
	 *            the type the entity of the response must have for the status to apply, <code>null</code> for any
	 */
	void setCurrentStatus( Status status, Class<?> entityType );
}
