package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.DefaultLicenceInformation;
import de.bellero.adept2.util.types.Pair;

import java.time.LocalDate;
import java.util.Map;

/**
 * A licence read from its signed XML document, which it keeps for storing it. It equals any licence with the same
 * values.
 */
public class SignedLicenceInformation extends DefaultLicenceInformation
{
	private static final long serialVersionUID = 1L;

	private final String xmlDocument;

	/**
	 * @param xmlDocument
	 *            the signed licence document the values were read from
	 */
	public SignedLicenceInformation( String xmlDocument, int licenceID, String customerID, String distributorID,
			String licenceType, String licensee, String[] mailAddresses, String release, String edition,
			int activationInterval, LocalDate timeLimit, Integer transactionLimit, Integer knownUserLimit,
			Integer usingUserLimit, Pair<Integer, Byte> ipAddressLimit, String[] processTypeLimit,
			String[] additionalFeatures, Map<String, String> additions )
	{
		super( licenceID, customerID, distributorID, licenceType, licensee, mailAddresses, release, edition,
				activationInterval, timeLimit, transactionLimit, knownUserLimit, usingUserLimit, ipAddressLimit,
				processTypeLimit, additionalFeatures, additions );
		this.xmlDocument = xmlDocument;
	}

	/**
	 * @return the signed licence document
	 */
	public String getXMLDocument()
	{
		return xmlDocument;
	}
}
