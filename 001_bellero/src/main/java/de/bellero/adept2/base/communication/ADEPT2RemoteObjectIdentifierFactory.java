package de.bellero.adept2.base.communication;

import java.net.URI;

/**
 * Defines a uniform interface for the creation of Remote-Object identifiers for ADEPT2 services and callback consumers.
 * 
 *
 */
public interface ADEPT2RemoteObjectIdentifierFactory {

	/**
	 * Creates a remote object identifier for a service with the provided {@code serviceName} and the provided
	 * {@code instanceName}.
	 * 
	 * @param serviceName
	 *            The name of the service for which an identifier shall be created
	 * @param instanceName
	 *            The name of the instance for which the identifier shall be created
	 * 
	 * @return A Remote-Object identifier for a service named {@code serviceName}
	 * 
	 *
	 */
	public URI createRemoteObjectIdentifier(String serviceName, String instanceName);

	/**
	 * Creates a Remote-Object identifier for a callback consumer that handles the provided {@code callbackInterface}.
	 * 
	 * @param callbackInterface
	 *            The type of the callback consumer's interface
	 * 
	 * @return A Remote-Object identifier for a callback object that implements {@code callbackInterface}
	 */
	public URI createCallbackIdentifier(Class<?> callbackInterface);

	/**
	 * Checks whether the provided {@code serviceURI} is a valid URI that follows the format of the URIs this factory creates.
	 * 
	 * @param serviceURI
	 *            The URI to check
	 * 
	 */
	public void checkServiceURI(URI serviceURI);

	/**
	 * Extracts the instance name from the provided service URI.
	 * 
	 * @param serviceURI
	 *            The URI to extract the instance name from
	 * @return The instance name contained in the URI
	 */
	public String getInstanceNameFromServiceURI(URI serviceURI);
}
