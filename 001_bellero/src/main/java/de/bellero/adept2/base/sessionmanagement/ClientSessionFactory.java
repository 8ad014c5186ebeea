package de.bellero.adept2.base.sessionmanagement;

import java.net.URI;

/**
 * Creates the sessions of an authenticated client.
 */
public interface ClientSessionFactory
{
	/**
	 * @return the authenticated agent
	 */
	RichAgent getAuthenticatedAgent();

	/**
	 * @return a new session of the agent, called through the components
	 */
	SessionToken getSessionToken( URI[] callingComponent );

	/**
	 * Sets the URIs of the client, by which it is called back; the sessions the factory creates are called through
	 * them first.
	 */
	void setClientURIs( URI[] clientURIs );
}
