package de.bellero.adept2.base.communication;

import de.bellero.adept2.util.types.Pair;

import java.net.URI;

/**
 * Resolves the global URI of a published service to a local URI and the invocation target reaching it.
 */
public interface GlobalInvocationResolver
{
	/**
	 * @return the invocation target of the communication service and the local URI it reaches the service under
	 * @throws ServiceConnectionException
	 *             if the URI cannot be resolved or no communication service for it is available
	 */
	Pair<InvocationTarget, URI> getInvocationTarget( URI uri );

	/**
	 * Drops the global registry in use and the URIs resolved through it; they are resolved again when needed.
	 */
	void invalidateGlobalRegistry();
}
