package de.bellero.adept2.base.communication;

import java.net.URI;

/**
 * Creates stubs that invoke a remote service.
 *
 * @param <T>
 *            the common type of the stubs
 */
public interface ADEPT2StubFactory<T>
{
	/**
	 * @return a stub of the remote service with the URI, implementing the interface
	 * @throws IllegalArgumentException
	 *             if the URI does not name a service of the interface
	 */
	<S extends T> S getServiceStub( URI serviceURI, Class<S> remoteInterface );
}
