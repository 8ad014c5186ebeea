package de.bellero.adept2.model.mail;

import java.io.Serializable;

/**
 * A mail as it was sent: its main header fields, its text and its whole MIME message.
 */
public class SerialisedEmail implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String[] from;

	private final String[] to;

	private final String contentType;

	private final String subject;

	private final String content;

	private final byte[] raw;

	/**
	 * @param from
	 *            the sender addresses
	 * @param to
	 *            all recipient addresses
	 * @param content
	 *            the text of the mail (of its first part if it has several)
	 * @param raw
	 *            the MIME message as it was sent
	 */
	public SerialisedEmail( String[] from, String[] to, String contentType, String subject, String content, byte[] raw )
	{
		this.from = from;
		this.to = to;
		this.contentType = contentType;
		this.subject = subject;
		this.content = content;
		this.raw = raw;
	}
}
