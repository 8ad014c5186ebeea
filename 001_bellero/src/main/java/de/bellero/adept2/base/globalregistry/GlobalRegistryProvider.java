package de.bellero.adept2.base.globalregistry;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.net.URI;

/**
 * A service that tells where the global registry is.
 */
public interface GlobalRegistryProvider extends ADEPT2Service
{
	/**
	 * @return the URIs of the global registry currently to use
	 */
	URI[] getGlobalRegistry( SessionToken session );
}
