package de.bellero.adept2.base.sessionmanagement;

import java.io.Serializable;
import java.net.URI;
import java.security.PublicKey;
import java.util.Map;
import java.util.UUID;

/**
 * Creates session tokens and checks their integrity and capabilities against the public key of the issuer of the
 * security tokens.
 */
public interface SessionFactory extends Serializable
{
	/** @return a new top-level session with the factory's security token */
	SessionToken getSessionToken( URI[] callingComponent );

	/** @return a new top-level session with the factory's security token and the attributes */
	SessionToken getSessionToken( URI[] callingComponent, Map<String, String> additionalAttributes );

	/**
	 * @return a new top-level session with the substituted security token
	 * @throws SecurityTokenIntegrityException
	 *             if the caller's session or the substituted token is not valid
	 */
	SessionToken getSubstituteSessionToken( SessionToken callerSession, SignedSecurityToken substitutedSecurityToken )
			throws SecurityTokenIntegrityException;

	/** @see #getSubstituteSessionToken(SessionToken, SignedSecurityToken) */
	SessionToken getSubstituteSessionToken( SessionToken callerSession, SignedSecurityToken substitutedSecurityToken,
			Map<String, String> additionalAttributes ) throws SecurityTokenIntegrityException;

	/** @return a new child session of the parent */
	SessionToken getChildSession( SessionToken parentSession, URI[] callingComponent );

	/** @return a new child session of the parent with the attributes */
	SessionToken getChildSession( SessionToken parentSession, URI[] callingComponent, Map<String, String> additionalAttributes );

	/** @return a new child session carrying the factory's own security token */
	SessionToken getPrivilegedChildSession( SessionToken parentSession, URI[] callingComponent );

	/** @see #getPrivilegedChildSession(SessionToken, URI[]) */
	SessionToken getPrivilegedChildSession( SessionToken parentSession, URI[] callingComponent,
			Map<String, String> additionalAttributes );

	/** @return the public key the tokens are checked against */
	PublicKey getPublicKey();

	/**
	 * @throws SecurityTokenIntegrityException
	 *             if the session's security token is not valid
	 */
	void checkIntegrity( SessionToken sessionToken ) throws SecurityTokenIntegrityException;

	/** @return the agent of the session's security token, after checking it */
	QualifiedAgent checkAndGetAgent( SessionToken sessionToken ) throws SecurityTokenIntegrityException;

	/** @return the agent of the top-level security token, after checking it */
	QualifiedAgent checkAndGetTopLevelAgent( SessionToken sessionToken ) throws SecurityTokenIntegrityException;

	/** @return whether the session's agent has the capability */
	boolean hasCapability( SessionToken sessionToken, String capability ) throws SecurityTokenIntegrityException;

	/** @return whether the top-level agent has the capability */
	boolean hasTopLevelCapability( SessionToken sessionToken, String capability ) throws SecurityTokenIntegrityException;

	/** @return whether the session's agent has one of the capabilities */
	boolean hasOneCapability( SessionToken sessionToken, String... capabilities ) throws SecurityTokenIntegrityException;

	/** @return whether the top-level agent has one of the capabilities */
	boolean hasOneTopLevelCapability( SessionToken sessionToken, String... capabilities )
			throws SecurityTokenIntegrityException;

	/** @return whether the session's agent has all of the capabilities */
	boolean hasAllCapabilities( SessionToken sessionToken, String... capabilities ) throws SecurityTokenIntegrityException;

	/** @return whether the top-level agent has all of the capabilities */
	boolean hasAllTopLevelCapabilities( SessionToken sessionToken, String... capabilities )
			throws SecurityTokenIntegrityException;

	/** @return a top-level session rebuilt from its parts, e.g. after a remote call */
	SessionToken unmarshalSessionToken( UUID sessionID, SignedSecurityToken securityToken, URI[] callingComponent,
			Map<String, String> additionalAttributes );

	/** @return a child session rebuilt from its parts */
	SessionToken unmarshalChildSessionToken( SessionToken parentSessionToken, UUID childSessionID, URI[] callingComponent,
			Map<String, String> additionalAttributes );
}
