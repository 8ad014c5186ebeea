package de.bellero.adept2.base.sessionmanagement;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An agent with what is shown of it: its readable name, mail address, locale and further attributes.
 */
public class RichAgent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final QualifiedAgent qualifiedAgent;

	private final String userReadableName;

	private final String mailAddress;

	private final Locale locale;

	private final Map<String, String> additionalAttributes;

	/**
	 * @param additionalAttributes
	 *            the further attributes, may be <code>null</code>
	 */
	public RichAgent( QualifiedAgent qualifiedAgent, String userReadableName, String mailAddress, Locale locale,
			Map<String, String> additionalAttributes )
	{
		this.qualifiedAgent = qualifiedAgent;
		this.userReadableName = userReadableName;
		this.mailAddress = mailAddress;
		this.locale = locale;
		this.additionalAttributes = additionalAttributes == null ? Collections.emptyMap()
				: Collections.unmodifiableMap( new HashMap<>( additionalAttributes ) );
	}

	/** @return the agent in its organisational position */
	public QualifiedAgent getQualifiedAgent()
	{
		return qualifiedAgent;
	}

	/** @return the name shown for the agent */
	public String getUserReadableName()
	{
		return userReadableName;
	}

	/** @return the mail address, may be <code>null</code> */
	public String getMailAddress()
	{
		return mailAddress;
	}

	/** @return the locale of the agent */
	public Locale getLocale()
	{
		return locale;
	}

	/** @return the further attributes (not <code>null</code>) */
	public Map<String, String> getAdditionalAttributes()
	{
		return additionalAttributes;
	}
}
