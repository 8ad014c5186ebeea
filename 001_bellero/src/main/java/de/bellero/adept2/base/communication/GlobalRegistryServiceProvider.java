package de.bellero.adept2.base.communication;

import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Provides the global registry currently in use.
 */
public interface GlobalRegistryServiceProvider
{
	/**
	 * @throws ServiceNotKnownException
	 *             if no global registry is available
	 */
	GlobalRegistry getGlobalRegistry( SessionToken session ) throws ServiceNotKnownException;
}
