/*
 * The root of a session chain. getSecurityToken and getTopLevelSecurityToken return the same
 * token, and getParentSession returns the session itself. Child sessions reach this class when
 * they climb to their top-level token. The calling components and the attributes are copied when
 * the session is built, so later changes by the caller do not reach it.
 */
package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A top-level session with its own security token.
 */
public class DefaultTopLevelSessionToken implements SessionToken
{
	private static final long serialVersionUID = 1L;

	private final UUID sessionID;

	private final SignedSecurityToken securityToken;

	private final URI[] callingComponent;

	private final Map<String, String> additionalAttributes;

	/**
	 * @param callingComponent
	 *            the calling components, may be <code>null</code>
	 * @param additionalAttributes
	 *            the attributes, may be <code>null</code>
	 */
	public DefaultTopLevelSessionToken( UUID sessionID, SignedSecurityToken securityToken, URI[] callingComponent,
			Map<String, String> additionalAttributes )
	{
		this.sessionID = sessionID;
		this.securityToken = securityToken;
		// A null array becomes an empty one, and the clone keeps the caller's array apart from the
		// session.
		this.callingComponent = callingComponent == null ? new URI[ 0 ] : callingComponent.clone();
		this.additionalAttributes = additionalAttributes == null ? Collections.emptyMap()
				: Collections.unmodifiableMap( new HashMap<>( additionalAttributes ) );
	}

	@Override
	public UUID getSessionID()
	{
		return sessionID;
	}

	@Override
	public SignedSecurityToken getSecurityToken()
	{
		return securityToken;
	}

	@Override
	public SignedSecurityToken getTopLevelSecurityToken()
	{
		return securityToken;
	}

	@Override
	public URI[] getChildCallingComponent()
	{
		// Each call hands out a fresh copy, so changing the result leaves the session unchanged.
		return callingComponent.clone();
	}

	@Override
	public SessionToken getParentSession()
	{
		// A loop that walks up through parent sessions must stop when the parent is the same
		// object, or it never ends.
		return this;
	}

	@Override
	public Map<String, String> getAdditionalAttributes()
	{
		return additionalAttributes;
	}

	@Override
	public String toString()
	{
		return "Session " + sessionID;
	}
}
