package de.bellero.adept2.util;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;

import javax.xml.crypto.dsig.XMLSignatureFactory;

/**
 * The security algorithms used throughout: RSA keys and SHA-256 with RSA signatures.
 */
public final class SecurityTools
{
	/** The algorithm of the common signatures. */
	public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private SecurityTools()
	{
	}

	/**
	 * @return a key factory for RSA keys
	 * @throws NoSuchAlgorithmException
	 *             if the platform offers no RSA
	 */
	public static KeyFactory getRSAKeyFactoryInstance() throws NoSuchAlgorithmException
	{
		return KeyFactory.getInstance( "RSA" );
	}

	/**
	 * @return a new signature object for the common signature algorithm
	 * @throws NoSuchAlgorithmException
	 *             if the platform does not offer it
	 */
	public static Signature getCommonSignatureInstance() throws NoSuchAlgorithmException
	{
		return Signature.getInstance( SIGNATURE_ALGORITHM );
	}

	/**
	 * @return the factory for XML signatures in DOM documents
	 */
	public static XMLSignatureFactory getDOMXMLSignatureFactory()
	{
		return XMLSignatureFactory.getInstance( "DOM" );
	}
}
