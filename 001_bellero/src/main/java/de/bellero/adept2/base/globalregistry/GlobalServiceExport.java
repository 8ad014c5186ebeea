package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;

/**
 * Exports services of other nodes through the communication services of the global registry, for nodes that cannot
 * be reached directly.
 */
public interface GlobalServiceExport
{
	/**
	 * Prepares the export of a service of a node.
	 *
	 * @param peerId
	 *            the ID of the node exporting the service
	 * @return one URI per communication service of the export (<code>null</code> where it failed), or
	 *         <code>null</code> if none could prepare it
	 * @throws WrongClusterException
	 *             if the cluster is not the registry's
	 */
	URI[] prepareServiceExport( SessionToken session, String clusterName, String componentType, String simpleInstanceName,
			Class<? extends ADEPT2Service> serviceInterface, String peerId ) throws WrongClusterException;

	/**
	 * Exports the service under the prepared URIs.
	 *
	 * @return <code>null</code> if all exports succeeded, otherwise the failure of each export by position
	 */
	Throwable[] exportService( SessionToken session, URI[] serviceURIs, Class<? extends ADEPT2Service> serviceInterface,
			ADEPT2Service service );

	/**
	 * Ends the exports of the service.
	 */
	void unregisterService( SessionToken session, ADEPT2Service service );

	/**
	 * @return for each URI (one per communication service) whether a service is exported under it
	 */
	boolean[] isRegisteredService( URI[] serviceUris );
}
