package de.bellero.adept2.base.sessionmanagement;

import de.bellero.adept2.util.SecurityTools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

/**
 * The security token of a session: an agent with its capabilities, signed with the private key of the issuer.
 * Every read checks the signature against the issuer's public key, so a changed token is refused.
 */
public final class SignedSecurityToken implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Lets only the classes of a serialised token be read, so that bytes from a caller make no other object before the
	 * signature is checked.
	 */
	public static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter(
			SignedSecurityToken.class.getName() + ";" + QualifiedAgent.class.getName() + ";java.lang.String;!*" );

	private final QualifiedAgent agent;

	// sorted, so the signed form does not depend on the order given
	private final String[] capabilities;

	private final byte[] signature;

	private SignedSecurityToken( QualifiedAgent agent, String[] capabilities, byte[] signature )
	{
		this.agent = agent;
		this.capabilities = capabilities;
		this.signature = signature;
	}

	/**
	 * Creates a token signed with the issuer's private key.
	 *
	 * @throws GeneralSecurityException
	 *             if the token cannot be signed with the key
	 */
	public static SignedSecurityToken sign( QualifiedAgent agent, Collection<String> capabilities, PrivateKey issuerKey )
			throws GeneralSecurityException
	{
		String[] caps = new TreeSet<>( capabilities ).toArray( new String[ 0 ] );
		Signature sig = SecurityTools.getCommonSignatureInstance();
		sig.initSign( issuerKey );
		sig.update( signedContent( agent, caps ) );
		return new SignedSecurityToken( agent, caps, sig.sign() );
	}

	/**
	 * Checks the signature.
	 *
	 * @throws SecurityTokenIntegrityException
	 *             if the token is not signed with the private key belonging to the public key
	 */
	public void verify( PublicKey issuerKey ) throws SecurityTokenIntegrityException
	{
		boolean valid;
		try
		{
			Signature sig = SecurityTools.getCommonSignatureInstance();
			sig.initVerify( issuerKey );
			sig.update( signedContent( agent, capabilities ) );
			valid = signature != null && sig.verify( signature );
		}
		catch ( GeneralSecurityException gse )
		{
			throw new SecurityTokenIntegrityException( "The security token cannot be verified.", gse );
		}
		if ( !valid )
		{
			throw new SecurityTokenIntegrityException( "The security token has been changed or was issued by another party." );
		}
	}

	/**
	 * @return the agent, after checking the signature
	 */
	public QualifiedAgent getQualifiedAgent( PublicKey issuerKey ) throws SecurityTokenIntegrityException
	{
		verify( issuerKey );
		return agent;
	}

	/**
	 * @return whether the agent has the capability, after checking the signature
	 */
	public boolean hasCapability( PublicKey issuerKey, String capability ) throws SecurityTokenIntegrityException
	{
		verify( issuerKey );
		return Arrays.binarySearch( capabilities, capability ) >= 0;
	}

	/**
	 * @return whether the agent has at least one of the capabilities, after checking the signature
	 */
	public boolean hasOneCapability( PublicKey issuerKey, String... capabilities ) throws SecurityTokenIntegrityException
	{
		verify( issuerKey );
		for ( String capability : capabilities )
		{
			if ( Arrays.binarySearch( this.capabilities, capability ) >= 0 )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the agent has all of the capabilities, after checking the signature
	 */
	public boolean hasAllCapabilities( PublicKey issuerKey, String... capabilities ) throws SecurityTokenIntegrityException
	{
		verify( issuerKey );
		for ( String capability : capabilities )
		{
			if ( Arrays.binarySearch( this.capabilities, capability ) < 0 )
			{
				return false;
			}
		}
		return true;
	}

	// The agent's values and the capabilities in a fixed binary form.
	private static byte[] signedContent( QualifiedAgent agent, String[] capabilities )
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			out.writeLong( agent.getAgentID() );
			writeNullable( out, agent.getAgentUserName() );
			out.writeLong( agent.getOrgPositionID() );
			writeNullable( out, agent.getOrgPositionName() );
			writeNullable( out, agent.getUserSessionID() );
			out.writeInt( capabilities.length );
			for ( String capability : capabilities )
			{
				out.writeUTF( capability );
			}
			out.flush();
			return bytes.toByteArray();
		}
		catch ( IOException ioe )
		{
			throw new UncheckedIOException( ioe );
		}
	}

	private static void writeNullable( DataOutputStream out, String value ) throws IOException
	{
		out.writeBoolean( value != null );
		if ( value != null )
		{
			out.writeUTF( value );
		}
	}
}
