package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;
import java.util.List;

/**
 * The registry of the services published in a cluster. A published service has global URIs (scheme
 * <code>global</code>), which the registry resolves to the local URIs under which the service's node exports it.
 */
public interface GlobalRegistry extends ADEPT2Service
{
	/**
	 * Assigns the global URIs for a service about to be published under the local URIs.
	 *
	 * @throws WrongClusterException
	 *             if the cluster is not the registry's
	 */
	List<URI> prepareServicePublishing( SessionToken session, String clusterName, String componentType, String instanceName,
			List<URI> localUris ) throws WrongClusterException;

	/**
	 * Publishes a prepared service under its global URIs.
	 *
	 * @throws ServiceNotKnownException
	 *             if the publishing of the service was not prepared
	 */
	void publishService( SessionToken session, String componentType, String instanceName, List<URI> globalUris )
			throws ServiceNotKnownException;

	/**
	 * Withdraws a published service.
	 *
	 * @throws WrongClusterException
	 *             if the cluster is not the registry's
	 */
	void unpublishService( SessionToken session, String clusterName, String componentType, String instanceName,
			List<URI> uris ) throws WrongClusterException;

	/**
	 * @return the global URIs of the published service, empty if it is not published
	 * @throws WrongClusterException
	 *             if the cluster is not the registry's
	 */
	List<URI> getGlobalServiceUris( String clusterName, String componentType, String instanceName )
			throws WrongClusterException;

	/**
	 * @return the local URIs of the published service, empty if it is not published
	 * @throws ServiceNotKnownException
	 *             if the cluster is not the registry's
	 */
	List<URI> getLocalServiceUris( String clusterName, String componentType, String instanceName )
			throws ServiceNotKnownException;

	/**
	 * @return the local URIs of the service published under one of the global URIs
	 * @throws ServiceNotKnownException
	 *             if none of them is published
	 */
	List<URI> getLocalServiceUris( String clusterName, URI[] globalUris ) throws ServiceNotKnownException;

	/**
	 * @return the local URIs of the service published under the global URI
	 * @throws ServiceNotKnownException
	 *             if it is not published
	 */
	List<URI> getLocalServiceUris( String clusterName, URI globalUri ) throws ServiceNotKnownException;

	/**
	 * Reports that the published service could not be reached; it is not handed out until it is published or
	 * revalidated again.
	 *
	 * @throws WrongClusterException
	 *             if the cluster is not the registry's
	 */
	void invalidate( SessionToken session, String clusterName, String componentType, String instanceName )
			throws WrongClusterException;

	/**
	 * Reports that the service published under the global URIs could not be reached.
	 *
	 * @throws WrongClusterException
	 *             if the cluster is not the registry's
	 */
	void invalidate( SessionToken session, String clusterName, URI[] globalUris ) throws WrongClusterException;

	/**
	 * @return the export of services of other nodes through this registry's communication services
	 */
	GlobalServiceExport getGlobalServiceExport();
}
