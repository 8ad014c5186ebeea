package de.bellero.adept2.base.licensing.defaultimplementation;

import de.bellero.adept2.base.licensing.InvalidLicenceException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Dates in the violation document: ISO dates and date-times as element text, an empty element for no value.
 */
public final class LicenceTools
{
	/** The namespace of the violation document. */
	public static final String VIOLATIONS_NS = "http://www.bellero.de/adept2/violations";

	private LicenceTools()
	{
	}

	/**
	 * @return an element with the date, empty for <code>null</code>
	 */
	public static Element createViolationDateElement( Document doc, String name, LocalDate date )
	{
		Element ret = doc.createElementNS( VIOLATIONS_NS, name );
		if ( date != null )
		{
			ret.setTextContent( date.toString() );
		}
		return ret;
	}

	/**
	 * @return an element with the date and time, empty for <code>null</code>
	 */
	public static Element createViolationDateTimeElement( Document doc, String name, LocalDateTime dateTime )
	{
		Element ret = doc.createElementNS( VIOLATIONS_NS, name );
		if ( dateTime != null )
		{
			ret.setTextContent( dateTime.toString() );
		}
		return ret;
	}

	/**
	 * @return the date of the element, <code>null</code> if it is empty
	 * @throws InvalidLicenceException
	 *             with the code if the text is no date
	 */
	public static LocalDate getLocaleDateFromElement( Element element, int code ) throws InvalidLicenceException
	{
		String text = element.getTextContent().trim();
		try
		{
			return text.isEmpty() ? null : LocalDate.parse( text );
		}
		catch ( DateTimeParseException dtpe )
		{
			throw new InvalidLicenceException( "'" + text + "' in element " + element.getLocalName() + " is no date.", code );
		}
	}

	/**
	 * @return the date and time of the first element with the name, <code>null</code> if there is none or it is
	 *         empty
	 * @throws InvalidLicenceException
	 *             with the code if the text is no date and time
	 */
	public static LocalDateTime getLocaleDateTimeFromViolationXml( Document doc, String name, int code )
			throws InvalidLicenceException
	{
		NodeList nodes = doc.getElementsByTagNameNS( VIOLATIONS_NS, name );
		String text = nodes.getLength() == 0 ? "" : nodes.item( 0 ).getTextContent().trim();
		try
		{
			return text.isEmpty() ? null : LocalDateTime.parse( text );
		}
		catch ( DateTimeParseException dtpe )
		{
			throw new InvalidLicenceException( "'" + text + "' in element " + name + " is no date and time.", code );
		}
	}
}
