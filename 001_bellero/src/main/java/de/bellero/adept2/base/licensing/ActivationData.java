package de.bellero.adept2.base.licensing;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * The activation of a licence: the signed document that activates it on a date.
 */
public class ActivationData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String activationID;

	private final int licenceID;

	private final LocalDate activationDate;

	private final String xmlDocument;

	/**
	 * @param xmlDocument
	 *            the signed activation document
	 */
	public ActivationData( String activationID, int licenceID, LocalDate activationDate, String xmlDocument )
	{
		this.activationID = activationID;
		this.licenceID = licenceID;
		this.activationDate = activationDate;
		this.xmlDocument = xmlDocument;
	}

	/** @return the ID of the activation */
	public String getActivationID()
	{
		return activationID;
	}

	/** @return the ID of the licence activated */
	public int getLicenceID()
	{
		return licenceID;
	}

	/** @return the date of the activation */
	public LocalDate getActivationDate()
	{
		return activationDate;
	}

	/** @return the signed activation document */
	public String getXMLDocument()
	{
		return xmlDocument;
	}
}
