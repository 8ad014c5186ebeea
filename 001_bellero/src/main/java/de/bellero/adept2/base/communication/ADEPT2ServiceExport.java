package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.service.ADEPT2Service;

import java.net.URI;

/**
 * Provides ADEPT2 services with an interface for registering their implementations for export.
 * 
 *
 */
public interface ADEPT2ServiceExport {

	/**
	 * Prepares export of a service with the provided {@code serviceName} and the provided {@code instanceName}. Returns an
	 * identifier for the respective service. This identifier has to be used for service exports with
	 * {@link #exportService(URI, Class, ADEPT2Service)}.
	 * 
	 * @param serviceName
	 *            The name of the service for which the export shall be prepared
	 * @param instanceName
	 *            The name of the instance for which the export shall be prepared
	 * @param remoteInterface
	 *            The type of interface that identifies the remote service
	 * 
	 * @return A URI as identifier for the service that shall be exported. This URI has to be used as the first parameter of
	 *         {@link #exportService(URI, Class, ADEPT2Service)}
	 * @throws AbortServiceException
	 *             If there is an error while preparing the provided service's export
	 * 
	 */
	public URI prepareServiceExport(String serviceName, String instanceName, Class<? extends ADEPT2Service> remoteInterface)
			throws AbortServiceException;

	/**
	 * Exports the provided {@code serviceRemoteObjectIdentifier} and an implementation of it (i.e. {@code service}).
	 * 
	 * @param serviceRemoteObjectIdentifier
	 *            The identifier of the service that shall be exported. This identifier must be created with
	 *            {@link #prepareServiceExport(String, String, Class)}
	 * @param remoteInterface
	 *            The type of interface that identifies the remote service
	 * @param service
	 *            An implementation of {@code remoteInterface}
	 * @return Whether the provided service was exported
	 * @throws AbortServiceException
	 *             If there is an error while exporting the provided service
	 */
	public boolean exportService(URI serviceRemoteObjectIdentifier, Class<? extends ADEPT2Service> remoteInterface,
			ADEPT2Service service) throws AbortServiceException;

	/**
	 * Unregisters the service that is identified by the provided {@code serviceRemoteObjectIdentifier} from this Service Export.
	 * 
	 * @param serviceRemoteObjectIdentifier
	 *            The identifier of the service that shall be unregistered. This identifier must have been created with
	 *            {@link #prepareServiceExport(String, String, Class)}
	 * 
	 */
	public void unregisterService(URI serviceRemoteObjectIdentifier);

	/**
	 * Returns the exported service object for the provided {@code serviceRemoteObjectIdentifier}.
	 * 
	 * @param serviceRemoteObjectIdentifier
	 *            The identifier for which the exported service is requested
	 * @return The Remote-Object corresponding to the provided {@code serviceRemoteObjectIdentifier}
	 * 
	 */
	public ADEPT2Service getExportedService(URI serviceRemoteObjectIdentifier);

	/**
	 * Returns the remote interface that was exported for the Remote-Object identified by the provided
	 * {@code serviceRemoteObjectIdentifier}.
	 * 
	 * @param serviceRemoteObjectIdentifier
	 *            The identifier for which the remote interface was requested
	 * @return The interface representing the Remote-Object corresponding to the provided {@code serviceRemoteObjectIdentifier}
	 * 
	 */
	public Class<?> getRemoteInterfaceForExportedService(URI serviceRemoteObjectIdentifier);

	/**
	 * Checks whether the provided {@code serviceRemoteObjectIdentifier} represents a service for which export has been prepared.
	 * 
	 * @param serviceRemoteObjectIdentifier
	 *            The identifier of the service that is to be checked
	 * @return {@code true} if the provided {@code serviceRemoteObjectIdentifier} represents a service whose export has been
	 *         prepared.
	 * 
	 * @see #isRegisteredService(URI)
	 */
	public boolean isExportPrepared(URI serviceRemoteObjectIdentifier);

	/**
	 * Checks if the provided {@code serviceRemoteObjectIdentifier} identifies a service that was exported previously.
	 * 
	 * @param serviceRemoteObjectIdentifier
	 *            The identifier of the service that is to be checked
	 * @return <code>true</code> If the service is a registered service of this Service Export
	 * 
	 * @see #isExportPrepared(URI)
	 */
	public boolean isRegisteredService(URI serviceRemoteObjectIdentifier);
}
