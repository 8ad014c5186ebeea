package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.util.UUIDTools;

import java.net.URI;
import java.util.Arrays;

/**
 * The session factory of a client that holds the security token it was authenticated with: each session it creates
 * is a new top-level session with this token, called through the client's URIs and then the given components.
 */
public class DefaultClientSessionFactory implements ClientSessionFactory
{
	private final SignedSecurityToken securityToken;

	private volatile RichAgent authenticatedAgent;

	private volatile URI[] clientURIs = new URI[ 0 ];

	/**
	 * @param agent
	 *            the agent of the security token, the authenticated agent until another is set
	 * @param securityToken
	 *            the security token of the client's sessions
	 */
	public DefaultClientSessionFactory( QualifiedAgent agent, SignedSecurityToken securityToken )
	{
		this.securityToken = securityToken;
		this.authenticatedAgent = new RichAgent( agent, null, null, null, null );
	}

	/**
	 * Sets the authenticated agent with its details.
	 */
	public void setAuthenticatedAgent( RichAgent agent )
	{
		this.authenticatedAgent = agent;
	}

	@Override
	public RichAgent getAuthenticatedAgent()
	{
		return authenticatedAgent;
	}

	@Override
	public void setClientURIs( URI[] clientURIs )
	{
		this.clientURIs = clientURIs == null ? new URI[ 0 ] : clientURIs.clone();
	}

	@Override
	public SessionToken getSessionToken( URI[] callingComponent )
	{
		URI[] client = clientURIs;
		URI[] calling = callingComponent == null ? new URI[ 0 ] : callingComponent;
		URI[] all = Arrays.copyOf( client, client.length + calling.length );
		System.arraycopy( calling, 0, all, client.length, calling.length );
		return new DefaultTopLevelSessionToken( UUIDTools.createRandomUUID(), securityToken, all, null );
	}
}
