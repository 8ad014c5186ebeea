package de.bellero.adept2.base.service;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;

/**
 * A service managed by a service registry. The registry creates it, initialises it with the URIs under which it
 * is reachable, starts it and shuts it down.
 */
public interface ADEPT2Service
{
	/**
	 * Initialises the service.
	 *
	 * @param localExportedUris
	 *            the URIs under which this node reaches the service (local or exported)
	 * @param globalExportedUris
	 *            the URIs under which others reach it: the published URIs, otherwise the local ones
	 * @throws AbortServiceException
	 *             if the service cannot be initialised
	 */
	void init( URI[] localExportedUris, URI[] globalExportedUris ) throws AbortServiceException;

	/**
	 * Starts the service after {@link #init(URI[], URI[])}.
	 *
	 * @throws AbortServiceException
	 *             if the service cannot be started
	 */
	void start() throws AbortServiceException;

	/**
	 * Shuts the service down.
	 *
	 * @param emergency
	 *            whether to stop at once instead of waiting for running calls
	 */
	void shutdown( boolean emergency );

	/**
	 * Lets a remote caller see that the service is reachable.
	 *
	 * @return the time (milliseconds since 1970) the service was initialised; a changed value tells a caller that the
	 *         service has been restarted
	 */
	long ping();

	/**
	 * @return the URIs under which others reach the service
	 */
	URI[] getURIs();

	/**
	 * @return the URIs under which this node reaches the service, in the order of its exports
	 */
	URI[] getLocalUris();

	/**
	 * @return the cluster, the node and the hierarchical instance name of the service
	 */
	SerialisableTriple<String, String, String> getServiceInstanceName();
}
