package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.UUIDTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;
import java.util.UUID;

/**
 * The session factory creates {@link SessionToken} objects with default
 * implementations and provides methods to check the integrity and capabilities of
 * these session tokens.
 */
public class DefaultSessionFactory implements SessionFactory
{
  /**
   * Changing this value makes factories serialised with the old value fail to deserialise.
   */
  private static final long serialVersionUID = 178530294451400131L;

  protected final SignedSecurityToken securityToken;

  protected final BigInteger modulus;

  protected final BigInteger exponent;

  /**
   * The field is transient, so the key is not serialised; readObject rebuilds it from modulus and
   * exponent, which is why those two are kept as fields although the key already holds them.
   */
  protected transient PublicKey publicKey;

  /**
   * Creates the session factory which is linked to a security token and a public
   * key.
   *
   * @param securityToken
   *          the security token to be used for the session
   * @param modulus
   *          the modulus of the public key
   * @param exponent
   *          the exponent of the public key
   * @throws GeneralSecurityException
   *           the public security technology cannot be initialised
   */
  public DefaultSessionFactory(SignedSecurityToken securityToken,
      BigInteger modulus, BigInteger exponent) throws GeneralSecurityException
  {
    this.securityToken = securityToken;
    this.modulus = modulus;
    this.exponent = exponent;
    KeyFactory keyFactory = SecurityTools.getRSAKeyFactoryInstance();
    // An invalid modulus or exponent fails here with a GeneralSecurityException, so no factory is
    // created without a usable key.
    this.publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modulus,
        exponent));
  }

  /**
   * Creates the session factory which is linked to a security token and a public
   * key.
   *
   * @param securityToken
   *          the security token to be used for the session
   * @param pubkey
   *          the public key of the public-private key pair
   */
  public DefaultSessionFactory(SignedSecurityToken securityToken,
      RSAPublicKey pubkey)
  {
    this.securityToken = securityToken;
    this.publicKey = pubkey;
    // Modulus and exponent are taken from the key so that both constructors set the same three
    // fields and readObject can rebuild the key.
    this.modulus = pubkey.getModulus();
    this.exponent = pubkey.getPublicExponent();
  }

  /**
   * Not API.
   * <p>
   * A new session token is created with a UUID as session ID. The other
   * parameters are filled as passed.
   *
   * @param callingComponent
   *          the callingComponent identifier list from the most general to the most
   *          specific call.
   */
  @Override
  public SessionToken getSessionToken(URI[] callingComponent)
  {
    return getSessionToken(callingComponent, null);
  }

  /**
   * Not API.
   * <p>
   * A new session token is created with a UUID as session ID. The other
   * parameters are filled as passed.
   *
   * @param callingComponent
   *          the callingComponent identifier list from the most general to the most
   *          specific call.
   */
  @Override
  public SessionToken getSessionToken(URI[] callingComponent,
      Map<String, String> additionalAttributes)
  {
    // The token is created through the overridable unmarshalSessionToken, so a subclass that
    // overrides it changes newly created tokens as well as unmarshalled ones. Every token made
    // here carries the factory's own security token.
    return unmarshalSessionToken(UUIDTools.createRandomUUID(), securityToken,
        callingComponent, additionalAttributes);
  }

  /**
   * Not API.
   * <p>
   * Creates a session token to be used to invoke security privileged methods of
   * components, e.g. the instantiation of process type versions.
   *
   * @param callerSession
   *          the calling session
   * @param substitutedSecurityToken
   *          the security token to be substituted for the created session
   * @return the session token
   * @throws SecurityTokenIntegrityException
   *           the integrity of the calling session cannot be verified
   */
  @Override
  public SessionToken getSubstituteSessionToken(SessionToken callerSession,
      SignedSecurityToken substitutedSecurityToken)
      throws SecurityTokenIntegrityException
  {
    return getSubstituteSessionToken(callerSession, substitutedSecurityToken,
        null);
  }

  /**
   * Not API.
   * <p>
   * Creates a session token to be used to invoke security privileged methods of
   * components, e.g. the instantiation of process type versions.
   *
   * @param callerSession
   *          the calling session
   * @param substitutedSecurityToken
   *          the security token to be substituted for the created session
   * @return the session token
   * @throws SecurityTokenIntegrityException
   *           the integrity of the calling session cannot be verified
   */
  @Override
  public SessionToken getSubstituteSessionToken(SessionToken callerSession,
      SignedSecurityToken substitutedSecurityToken,
      Map<String, String> additionalAttributes)
      throws SecurityTokenIntegrityException
  {
    // Both tokens are verified against this factory's key before anything is created. If either
    // check fails, SecurityTokenIntegrityException propagates and no session token is returned.
    checkIntegrity(callerSession);
    substitutedSecurityToken.verify(publicKey);
    // The substitute is a new top-level token with a fresh ID. It continues the caller's chain
    // only through getChildCallingComponent, not through a parent link.
    return unmarshalSessionToken(UUIDTools.createRandomUUID(),
        substitutedSecurityToken, callerSession.getChildCallingComponent(),
        additionalAttributes);
  }

  /**
   * Not API.
   * <p>
   * Creates a child session token with a separate session ID.
   *
   * @see Session#getChildSession(URI[], Map)
   */
  @Override
  public SessionToken getChildSession(SessionToken parentSession,
      URI[] callingComponent)
  {
    return getChildSession(parentSession, callingComponent, null);
  }

  /**
   * Not API.
   * <p>
   * Creates a child session token with a separate session ID.
   *
   * @see Session#getChildSession(URI[], Map)
   */
  @Override
  public SessionToken getChildSession(SessionToken parentSession,
      URI[] callingComponent, Map<String, String> additionalAttributes)
  {
    // No security token is passed here, in contrast to getPrivilegedChildSession.
    return unmarshalChildSessionToken(parentSession, UUIDTools.createRandomUUID(),
        callingComponent, additionalAttributes);
  }

  /**
   * Not API.
   * <p>
   * This method creates a child session for component code that needs to be
   * executed in a 'secure context' without openly using the
   * 'runAsPrivilegedAction' pattern.
   * <p>
   * You have to be very cautious when you invoke this method! The internal
   * security token that is used for this child session is the one the factory was
   * initialized with. This could provide a "backdoor" into the system.
   *
   * @see DefaultSessionFactory#getChildSession(SessionToken, URI[], Map)
   */
  @Override
  public SessionToken getPrivilegedChildSession(SessionToken parentSession,
      URI[] callingComponent)
  {
    return getPrivilegedChildSession(parentSession, callingComponent, null);
  }

  /**
   * Not API.
   * <p>
   * This method creates a child session for component code that needs to be
   * executed in a 'secure context' without openly using the
   * 'runAsPrivilegedAction' pattern.
   * <p>
   * You have to be very cautious when you invoke this method! The internal
   * security token that is used for this child session is the one the factory was
   * initialized with. This could provide a "backdoor" into the system.
   *
   * @see DefaultSessionFactory#getChildSession(SessionToken, URI[], Map)
   */
  @Override
  public SessionToken getPrivilegedChildSession(SessionToken parentSession,
      URI[] callingComponent, Map<String, String> additionalAttributes)
  {
    // Unlike getChildSession, the child gets the factory's own security token rather than one from
    // the parent. Checks on this session's own token therefore see the factory's token, not the
    // parent's.
    return new DefaultChildSessionToken(parentSession, UUIDTools.createRandomUUID(),
        securityToken, callingComponent, additionalAttributes);
  }

  @Override
  public PublicKey getPublicKey()
  {
    return publicKey;
  }

  @Override
  public void checkIntegrity(SessionToken sessionToken)
      throws SecurityTokenIntegrityException
  {
    sessionToken.getSecurityToken().verify(publicKey);
  }

  @Override
  public QualifiedAgent checkAndGetAgent(SessionToken sessionToken)
      throws SecurityTokenIntegrityException
  {
    // The factory's key is passed along so the token is checked against it. A mismatch surfaces as
    // SecurityTokenIntegrityException rather than as a result.
    return sessionToken.getSecurityToken().getQualifiedAgent(publicKey);
  }

  @Override
  public QualifiedAgent checkAndGetTopLevelAgent(SessionToken sessionToken)
      throws SecurityTokenIntegrityException
  {
    // The top-level variants check the token of the outermost session instead of the session's own
    // token, and the two may differ for child sessions.
    return sessionToken.getTopLevelSecurityToken().getQualifiedAgent(publicKey);
  }

  @Override
  public boolean hasCapability(SessionToken sessionToken, String capability)
      throws SecurityTokenIntegrityException
  {
    return sessionToken.getSecurityToken().hasCapability(publicKey, capability);
  }

  @Override
  public boolean hasTopLevelCapability(SessionToken sessionToken, String capability)
      throws SecurityTokenIntegrityException
  {
    return sessionToken.getTopLevelSecurityToken().hasCapability(publicKey,
        capability);
  }

  @Override
  public boolean hasOneCapability(SessionToken sessionToken, String... capabilities)
      throws SecurityTokenIntegrityException
  {
    return sessionToken.getSecurityToken().hasOneCapability(publicKey, capabilities);
  }

  @Override
  public boolean hasOneTopLevelCapability(SessionToken sessionToken,
      String... capabilities) throws SecurityTokenIntegrityException
  {
    return sessionToken.getTopLevelSecurityToken().hasOneCapability(publicKey, capabilities);
  }

  @Override
  public boolean hasAllCapabilities(SessionToken sessionToken, String... capabilities)
      throws SecurityTokenIntegrityException
  {
    return sessionToken.getSecurityToken().hasAllCapabilities(publicKey,
        capabilities);
  }

  @Override
  public boolean hasAllTopLevelCapabilities(SessionToken sessionToken,
      String... capabilities) throws SecurityTokenIntegrityException
  {
    return sessionToken.getTopLevelSecurityToken().hasAllCapabilities(publicKey, capabilities);
  }

  @Override
  public SessionToken unmarshalSessionToken(UUID sessionID,
      SignedSecurityToken securityToken, URI[] callingComponent,
      Map<String, String> additionalAttributes)
  {
    return new DefaultTopLevelSessionToken(sessionID, securityToken,
        callingComponent, additionalAttributes);
  }

  @Override
  public SessionToken unmarshalChildSessionToken(SessionToken parentSessionToken,
      UUID childSessionID, URI[] callingComponent,
      Map<String, String> additionalAttributes)
  {
    return new DefaultChildSessionToken(parentSessionToken, childSessionID,
        callingComponent, additionalAttributes);
  }

  /**
   * Reads the public key generated from the modulus and exponent.
   */
  @SuppressWarnings("unused")
  private void readObject(java.io.ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
    // This must run first because it restores modulus and exponent, and the key below is built
    // from them. Before this call both are still null.
    in.defaultReadObject();
    try
    {
      KeyFactory keyFactory = SecurityTools.getRSAKeyFactoryInstance();
      KeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
      publicKey = keyFactory.generatePublic(keySpec);
    }
    catch (NoSuchAlgorithmException nsae)
    {
      String msg = "No key factory found for RSA algorithm. Cannot deserialise SessionFactory.";
      // readObject may only throw IOException or ClassNotFoundException, so the key factory's
      // checked security exceptions are turned into an IOException and deserialising the factory
      // fails.
      throw new IOException(msg);
    }
    catch (InvalidKeySpecException ikse)
    {
      String msg = "A public key cannot be created from the key specification "
          + "therefore the SessionFactory cannot be deserialised. This is an internal error.";
      throw new IOException(msg);
    }
  }
}
