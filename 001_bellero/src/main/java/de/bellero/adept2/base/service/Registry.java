package de.bellero.adept2.base.service;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;

/**
 * The view of a service registry that a service gets: it finds the other services and the model factories.
 */
public interface Registry extends ServiceAccess
{
	/**
	 * Gets a service by its hierarchical instance name, started and ready.
	 *
	 * @throws ServiceNotKnownException
	 *             if the service is not known or cannot be started
	 */
	<T extends ADEPT2Service> T getService( SessionToken session, String serviceName, Class<T> serviceType )
			throws ServiceNotKnownException;

	/**
	 * Gets a service by one of its URIs.
	 *
	 * @throws ServiceNotKnownException
	 *             if none of the URIs leads to a service
	 */
	<T extends ADEPT2Service> T getService( SessionToken session, URI[] serviceURIs, Class<T> serviceType )
			throws ServiceNotKnownException;

	/**
	 * Gets the instance of the component type that the asking service uses.
	 *
	 * @throws ServiceNotKnownException
	 *             if no such service is known or it cannot be started
	 */
	<T extends ADEPT2Service> T getServiceOfType( SessionToken session, String componentType, Class<T> serviceType )
			throws ServiceNotKnownException;

	/**
	 * Gets the model factory of the type that the asking service uses.
	 *
	 * @throws ServiceNotKnownException
	 *             if no such factory is declared
	 */
	<T> T getModelFactory( String factoryType, Class<T> factoryClass ) throws ServiceNotKnownException;

	/**
	 * @return the hierarchical instance name of the asking service, or the instance name of the registry itself
	 */
	String getInstanceName();

	/**
	 * @return the name of the cluster of the registry
	 */
	String getClusterName();

	/**
	 * @return the hierarchical instance name of the service the URI names
	 * @throws ServiceNotKnownException
	 *             if the URI's communication service is not known
	 */
	String getInstanceNameFromServiceURI( URI serviceURI ) throws ServiceNotKnownException;
}
