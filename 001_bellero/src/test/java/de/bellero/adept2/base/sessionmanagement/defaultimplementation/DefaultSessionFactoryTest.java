/*
 * Tests the default session factory with a freshly generated RSA key pair. A token signed with the
 * private key is handed to the factory together with the public key. Sessions and child sessions
 * built from that token must pass the integrity check, and a token whose bytes were edited after
 * signing must be refused. The second test turns sessions and a wrapped client session factory
 * into their web service form with Transformation and reads them back. It checks that additional
 * attributes, the parent session's attributes and the calling component all survive the round
 * trip.
 */
package de.bellero.adept2.base.sessionmanagement.defaultimplementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.core.client.AddAttrSessionFactory;
import de.bellero.ilm.base.sessionmanagement.Transformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DefaultSessionFactoryTest
{
	private KeyPair keys;

	private SignedSecurityToken token;

	private DefaultSessionFactory factory;

	/**
	 * Runs before each test, so every test gets a new key pair and a token signed with it.
	 */
	@BeforeEach
	void signAToken() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
		generator.initialize( 2048 );
		keys = generator.generateKeyPair();
		// The agent carries the name alice and the capability read, which the first test looks up
		// again later.
		token = SignedSecurityToken.sign( QualifiedAgent.create( 1, "alice", 2, "clerk" ), List.of( "read" ), keys.getPrivate() );
		factory = new DefaultSessionFactory( token, (RSAPublicKey) keys.getPublic() );
	}

	@Test
	void acceptsItsTokensAndRefusesChangedOnes() throws Exception
	{

		SessionToken session = factory.getSessionToken( new URI[] { URI.create( "local:/Test/test" ) } );
		SessionToken child = factory.getChildSession( session, new URI[0] );
		// Returns normally for a token the factory signed; the forged case below expects
		// SecurityTokenIntegrityException instead.
		factory.checkIntegrity( child );
		assertEquals( "alice", factory.checkAndGetAgent( child ).getAgentUserName() );
		assertTrue( factory.hasCapability( session, "read" ) );

		// the same token with the agent's name changed after signing
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serializes the token with standard Java serialization so that its bytes can be edited.
		try ( ObjectOutputStream out = new ObjectOutputStream( bytes ) )
		{
			out.writeObject( token );
		}
		// ISO-8859-1 maps each byte to exactly one character and back again. The replacement
		// therefore changes only the bytes of the name. Both alice and mallo are five characters
		// long, so the length prefix of the serialized string stays valid and the stream can still
		// be read.
		byte[] changed = new String( bytes.toByteArray(), StandardCharsets.ISO_8859_1 ).replace( "alice", "mallo" )
				.getBytes( StandardCharsets.ISO_8859_1 );
		SignedSecurityToken forged;
		try ( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( changed ) ) )
		{
			forged = (SignedSecurityToken) in.readObject();
		}
		// Builds a session directly around the forged token, with a random id, no calling
		// component and a null final argument, as if the session had been received.
		SessionToken forgedSession = factory.unmarshalSessionToken( UUID.randomUUID(), forged, new URI[0], null );
		assertThrows( SecurityTokenIntegrityException.class, () -> factory.checkIntegrity( forgedSession ) );
		// Without the integrity check, checkAndGetAgent would return the changed name mallo.
		assertThrows( SecurityTokenIntegrityException.class, () -> factory.checkAndGetAgent( forgedSession ) );
	}

	@Test
	void aSessionSentInItsWebServiceFormAndReadBackKeepsItsAttributes() throws Exception
	{
		URI[] caller = { URI.create( "local:/Test/test" ) };
		// The top session carries tenant=north; the child session gets only step=2, as the
		// assertion below its round trip shows.
		SessionToken session = factory.getSessionToken( caller, Map.of( "tenant", "north" ) );
		SessionToken child = factory.getChildSession( session, caller, Map.of( "step", "2" ) );

		// toIlm produces the web service form, and fromIlm rebuilds the session, using the factory
		// to do so.
		SessionToken read = Transformation.fromIlm( factory, Transformation.toIlm( child ) );
		assertEquals( Map.of( "step", "2" ), read.getAdditionalAttributes() );
		// The parent session travels inside the child and keeps its own attributes.
		assertEquals( Map.of( "tenant", "north" ), read.getParentSession().getAdditionalAttributes() );

		// a client's session factory likewise
		DefaultClientSessionFactory client = new DefaultClientSessionFactory( token.getQualifiedAgent( keys.getPublic() ), token );
		client.setAuthenticatedAgent( new RichAgent( token.getQualifiedAgent( keys.getPublic() ), "Alice", null, Locale.UK, null ) );
		// The wrapper adds tenant=south. The factory is converted together with the caller, and
		// the factory read back must issue sessions that carry both.
		ClientSessionFactory readClient = Transformation.fromIlm( Transformation.toIlm(
				new AddAttrSessionFactory( client, Map.of( "tenant", "south" ) ), caller ) );
		SessionToken clientSession = readClient.getSessionToken( new URI[0] );
		assertEquals( "south", clientSession.getAdditionalAttributes().get( "tenant" ) );
		// Wrapping both arrays in List.of compares their elements, because arrays themselves
		// compare by identity.
		assertEquals( List.of( caller ), List.of( clientSession.getChildCallingComponent() ) );
	}
}
