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
}
