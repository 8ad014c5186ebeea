/*
 * A child session: it keeps a link to its parent and reads its security token through that link
 * whenever it has none of its own. getTopLevelSecurityToken always asks the parent, so the call
 * climbs the chain until a top-level session answers with its own token. The calling components
 * and the attributes are copied when the child is built, and the components are copied again on
 * each read, so neither the caller nor a reader can change them later.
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
 * A child session of a parent session. Without a security token of its own it acts with the parent's.
 */
public class DefaultChildSessionToken implements SessionToken
{
	private static final long serialVersionUID = 1L;

	private final SessionToken parent;

	private final UUID sessionID;

	// null: the parent's token applies
	private final SignedSecurityToken securityToken;

	private final URI[] callingComponent;

	private final Map<String, String> additionalAttributes;

	public DefaultChildSessionToken( SessionToken parent, UUID sessionID, URI[] callingComponent,
			Map<String, String> additionalAttributes )
	{
		// Passing null for the token makes getSecurityToken fall back on the parent's token on
		// every call.
		this( parent, sessionID, null, callingComponent, additionalAttributes );
	}

	/**
	 * @param securityToken
	 *            the child's own security token, <code>null</code> to act with the parent's
	 */
	public DefaultChildSessionToken( SessionToken parent, UUID sessionID, SignedSecurityToken securityToken,
			URI[] callingComponent, Map<String, String> additionalAttributes )
	{
		this.parent = parent;
		this.sessionID = sessionID;
		this.securityToken = securityToken;
		// A null array becomes an empty one, and the array is cloned, so later changes to the
		// caller's array leave the session unchanged.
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
		// The token is looked up on each call and never stored, so a child of a child without
		// tokens gets the nearest ancestor's token. With a null token, the parent must not be
		// null.
		return securityToken == null ? parent.getSecurityToken() : securityToken;
	}

	@Override
	public SignedSecurityToken getTopLevelSecurityToken()
	{
		// The child's own token is ignored here even when one is set.
		return parent.getTopLevelSecurityToken();
	}

	@Override
	public URI[] getChildCallingComponent()
	{
		return callingComponent.clone();
	}

	@Override
	public SessionToken getParentSession()
	{
		return parent;
	}

	@Override
	public Map<String, String> getAdditionalAttributes()
	{
		return additionalAttributes;
	}

	@Override
	public String toString()
	{
		// The parent's text is nested in, e.g. "Session B (child of Session A)".
		return "Session " + sessionID + " (child of " + parent + ")";
	}
}
