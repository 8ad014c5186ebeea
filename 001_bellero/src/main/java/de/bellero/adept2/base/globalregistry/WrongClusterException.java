package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.service.ServiceNotKnownException;

/**
 * Thrown when a global registry or export is asked for a service of a cluster other than its own.
 */
public class WrongClusterException extends ServiceNotKnownException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param requestedCluster
	 *            the cluster asked for
	 * @param cluster
	 *            the cluster of the asked registry
	 */
	public WrongClusterException( String requestedCluster, String componentType, String instanceName, String cluster )
	{
		super( requestedCluster, componentType, instanceName, String.format( "asked in cluster '%s' of '%s'.", cluster,
				requestedCluster ) );
	}
}
