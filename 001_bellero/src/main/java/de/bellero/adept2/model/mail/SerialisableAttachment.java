package de.bellero.adept2.model.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataSource;

/**
 * An attachment of a mail with its content, which can be sent to a remote mail service.
 */
public class SerialisableAttachment implements DataSource, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;

	private final String description;

	private final String inlineName;

	private final String contentType;

	private final byte[] content;

	/**
	 * @param inlineName
	 *            the name under which an HTML mail refers to the attachment (<code>cid:</code>), <code>null</code> for
	 *            a plain attachment
	 */
	public SerialisableAttachment( String name, String description, String inlineName, String contentType, byte[] content )
	{
		this.name = name;
		this.description = description;
		this.inlineName = inlineName;
		this.contentType = contentType;
		this.content = content.clone();
	}

	@Override
	public String getName()
	{
		return name;
	}

	/** @return the description of the attachment */
	public String getDescription()
	{
		return description;
	}

	/** @return the inline name, <code>null</code> for a plain attachment */
	public String getInlineName()
	{
		return inlineName;
	}

	@Override
	public String getContentType()
	{
		return contentType;
	}

	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream( content );
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException( "An attachment cannot be changed." );
	}
}
