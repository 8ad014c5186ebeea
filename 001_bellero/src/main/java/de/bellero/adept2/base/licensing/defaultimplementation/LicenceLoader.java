package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.ActivationData;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.util.FileTools;
import de.bellero.adept2.util.SecurityTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Loads licences and activations and verifies their XML signatures against the public key of the licensor. A
 * provider is any object with the methods <code>InputStream getLicence()</code> and
 * <code>InputStream getActivationData()</code> (<code>null</code> when it has none).
 * </p>
 * <p>
 * The licensor's key is a placeholder in this source, so no licence verifies and every one is refused.
 * </p>
 */
public final class LicenceLoader
{
	/** The modulus of the licensor's public key (placeholder). */
	private static final byte[] MODULUS = { 0 };

	private static final byte[] PUBLIC_EXPONENT = { 1, 0, 1 };

	private LicenceLoader()
	{
	}

	/**
	 * @return the verified licence of the provider, <code>null</code> if the provider is <code>null</code> or has
	 *         none
	 * @throws InvalidLicenceException
	 *             if the licence cannot be read or is not validly signed
	 */
	public static SignedLicenceInformation loadAndVerifyLicence( Object provider, String origin, int baseCode, Logger logger )
			throws InvalidLicenceException
	{
		InputStream is = open( provider, "getLicence", baseCode );
		if ( is == null )
		{
			logger.fine( () -> "No licence is provided by the " + origin + "." );
			return null;
		}
		try
		{
			return verifyLicence( is, baseCode, logger );
		}
		finally
		{
			FileTools.closeQuietly( is );
		}
	}

	/**
	 * @return the licence of the signed document
	 * @throws InvalidLicenceException
	 *             if it cannot be read or is not validly signed
	 */
	public static SignedLicenceInformation verifyLicence( InputStream is, int baseCode, Logger logger ) throws InvalidLicenceException
	{
		Pair<Document, String> doc = verify( is, baseCode, logger );
		Element root = doc.getFirst().getDocumentElement();
		try
		{
			Map<String, String> additions = new HashMap<>();
			NodeList nodes = root.getElementsByTagName( "addition" );
			for ( int i = 0; i < nodes.getLength(); i++ )
			{
				Element e = (Element) nodes.item( i );
				additions.put( e.getAttribute( "name" ), e.getTextContent().trim() );
			}
			String ip = text( root, "ipAddress" );
			Pair<Integer, Byte> ipLimit = null;
			if ( ip != null )
			{
				int address = 0;
				for ( String part : ip.split( "\\." ) )
				{
					address = ( address << 8 ) | Integer.parseInt( part );
				}
				ipLimit = new Pair<>( address, Byte.valueOf( text( root, "ipMask" ) ) );
			}
			String timeLimit = text( root, "timeLimit" );
			return new SignedLicenceInformation( doc.getSecond(), Integer.parseInt( text( root, "licenceID" ) ),
					text( root, "customerID" ), text( root, "distributorID" ), text( root, "licenceType" ),
					text( root, "licensee" ), texts( root, "mailAddress" ), text( root, "release" ), text( root, "edition" ),
					number( root, "activationInterval", 0 ), timeLimit == null ? null : LocalDate.parse( timeLimit ),
					number( root, "transactionLimit", 0 ), number( root, "knownUserLimit", 0 ),
					number( root, "usingUserLimit", 0 ), ipLimit, texts( root, "processType" ), texts( root, "feature" ),
					additions );
		}
		catch ( RuntimeException re )
		{
			// number formats, dates and missing values
			throw new InvalidLicenceException( "The licence document has invalid values: " + re.getMessage(), baseCode + 6 );
		}
	}

	/**
	 * @return the verified activation of the licence from the provider, <code>null</code> if the provider is
	 *         <code>null</code> or has none
	 * @throws InvalidLicenceException
	 *             if the activation cannot be read, is not validly signed or does not belong to the licence
	 */
	public static ActivationData loadAndVerifyActivation( Object provider, SignedLicenceInformation licence, int baseCode,
			Logger logger ) throws InvalidLicenceException
	{
		InputStream is = open( provider, "getActivationData", baseCode );
		if ( is == null )
		{
			return null;
		}
		try
		{
			return verifyAndGetActivation( is, licence, baseCode, logger );
		}
		finally
		{
			FileTools.closeQuietly( is );
		}
	}

	/**
	 * @return the activation of the signed document
	 * @throws InvalidLicenceException
	 *             if it cannot be read, is not validly signed or does not belong to the licence
	 */
	public static ActivationData verifyAndGetActivation( InputStream is, SignedLicenceInformation licence, int baseCode,
			Logger logger ) throws InvalidLicenceException
	{
		Pair<Document, String> doc = verify( is, baseCode, logger );
		Element root = doc.getFirst().getDocumentElement();
		ActivationData ret;
		try
		{
			ret = new ActivationData( text( root, "activationID" ), Integer.parseInt( text( root, "licenceID" ) ),
					LocalDate.parse( text( root, "activationDate" ) ), doc.getSecond() );
		}
		catch ( RuntimeException re )
		{
			throw new InvalidLicenceException( "The activation document has invalid values: " + re.getMessage(), baseCode + 6 );
		}
		if ( ret.getLicenceID() != licence.getLicenceID() )
		{
			String msg = "The activation %s is for licence %d, not for licence %d.";
			throw new InvalidLicenceException( String.format( msg, ret.getActivationID(), ret.getLicenceID(),
					licence.getLicenceID() ), baseCode + 7 );
		}
		return ret;
	}

	private static InputStream open( Object provider, String method, int baseCode ) throws InvalidLicenceException
	{
		if ( provider == null )
		{
			return null;
		}
		try
		{
			return (InputStream) provider.getClass().getMethod( method ).invoke( provider );
		}
		catch ( InvocationTargetException ite )
		{
			throw new InvalidLicenceException( "The provider cannot provide the data: " + ite.getCause(), baseCode + 1 );
		}
		catch ( ReflectiveOperationException | ClassCastException e )
		{
			throw new InvalidLicenceException( "The provider " + provider.getClass().getName() + " is not valid.", baseCode + 1 );
		}
	}

	// Parses the document and checks its signature with the licensor's key.
	private static Pair<Document, String> verify( InputStream is, int baseCode, Logger logger ) throws InvalidLicenceException
	{
		String xml;
		Document doc;
		try
		{
			xml = StringTools.fromStream( is, java.nio.charset.StandardCharsets.UTF_8 );
			doc = XMLHelperTools.getDocumentFromString( xml, null );
		}
		catch ( IOException | XMLFormatException e )
		{
			throw new InvalidLicenceException( "The document cannot be read: " + e.getMessage(), baseCode + 2 );
		}
		NodeList signatures = doc.getElementsByTagNameNS( XMLSignature.XMLNS, "Signature" );
		if ( signatures.getLength() == 0 )
		{
			throw new InvalidLicenceException( "The document is not signed.", baseCode + 3 );
		}
		boolean valid;
		try
		{
			PublicKey key = SecurityTools.getRSAKeyFactoryInstance().generatePublic(
					new RSAPublicKeySpec( new BigInteger( MODULUS ), new BigInteger( PUBLIC_EXPONENT ) ) );
			DOMValidateContext context = new DOMValidateContext( key, signatures.item( 0 ) );
			valid = SecurityTools.getDOMXMLSignatureFactory().unmarshalXMLSignature( context ).validate( context );
		}
		catch ( GeneralSecurityException gse )
		{
			logger.log( Level.FINE, "The licensor's key is not available.", gse );
			throw new InvalidLicenceException( "The licensor's key for verifying the document is not available.", baseCode + 4 );
		}
		catch ( MarshalException | XMLSignatureException e )
		{
			throw new InvalidLicenceException( "The signature cannot be checked: " + e.getMessage(), baseCode + 5 );
		}
		if ( !valid )
		{
			throw new InvalidLicenceException( "The signature of the document is invalid.", baseCode + 5 );
		}
		return new Pair<>( doc, xml );
	}

	private static String text( Element root, String name )
	{
		NodeList nodes = root.getElementsByTagName( name );
		return nodes.getLength() == 0 ? null : nodes.item( 0 ).getTextContent().trim();
	}

	private static String[] texts( Element root, String name )
	{
		NodeList nodes = root.getElementsByTagName( name );
		List<String> ret = new ArrayList<>();
		for ( int i = 0; i < nodes.getLength(); i++ )
		{
			ret.add( nodes.item( i ).getTextContent().trim() );
		}
		return ret.toArray( new String[ 0 ] );
	}

	private static int number( Element root, String name, int defaultValue )
	{
		String value = text( root, name );
		return value == null ? defaultValue : Integer.parseInt( value );
	}
}
