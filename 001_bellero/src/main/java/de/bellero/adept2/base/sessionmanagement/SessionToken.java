package de.bellero.adept2.base.sessionmanagement;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * The session a call is made in: who calls (the security token) and through which components. A child session
 * belongs to a parent session and, unless it carries its own, uses the parent's security token.
 */
public interface SessionToken extends Serializable
{
	/**
	 * @return the ID of this session
	 */
	UUID getSessionID();

	/**
	 * @return the security token of this session
	 */
	SignedSecurityToken getSecurityToken();

	/**
	 * @return the security token of the top-level session of this session
	 */
	SignedSecurityToken getTopLevelSecurityToken();

	/**
	 * @return the calling components of this session, from the most general to the most specific, which a child or
	 *         substitute session continues
	 */
	URI[] getChildCallingComponent();

	/**
	 * @return the ID of this session (of the child session, for a child session), as a remote caller hands it on
	 */
	default UUID getChildSessionID()
	{
		return getSessionID();
	}

	/**
	 * @return the parent session; a top-level session returns itself
	 */
	SessionToken getParentSession();

	/**
	 * @return the additional attributes of the session (not <code>null</code>)
	 */
	Map<String, String> getAdditionalAttributes();
}
