package de.bellero.adept2.core.client;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.licensing.LicenceManager;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.util.DataSourceException;

/**
 * The access of a client program to the platform: it authenticates agents and hands out the services in their
 * sessions.
 */
public interface ClientService
{
	/**
	 * Authenticates agents.
	 */
	interface Authentication
	{
		/**
		 * @return the session factory of the agent
		 * @throws AuthenticationException
		 *             if the user, organisational position and password do not match
		 * @throws DataSourceException
		 *             if the authentication data cannot be read
		 */
		ClientSessionFactory authenticate( String userName, long orgPositionID, String password )
				throws AuthenticationException, DataSourceException;
	}

	/**
	 * @return the authentication of agents
	 */
	Authentication getAuthentication();

	/**
	 * Makes the agent of the session factory the one the client acts as.
	 */
	void setAuthenticatedAgents( ClientSessionFactory sessionFactory );

	/**
	 * @return the agents the client acts as, empty if none is authenticated
	 */
	RichAgent[] getAuthenticatedAgents();

	/**
	 * @return a new session of the client
	 */
	SessionToken getSessionToken();

	/**
	 * Ends acting as the authenticated agents.
	 */
	void logoff();

	/**
	 * @return the licence manager of the platform
	 * @throws AbortServiceException
	 *             if it is not available
	 */
	LicenceManager getLicenceManager() throws AbortServiceException;
}
