package de.bellero.adept2.model.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * The data source under which an attachment is added to a mail: name, content type and content of the attachment.
 */
public class SerialisableAttachmentDataSource implements DataSource
{
	private final SerialisableAttachment attachment;

	/**
	 * @param attachment
	 *            the attachment whose name, content type and content this source gives
	 */
	public SerialisableAttachmentDataSource( SerialisableAttachment attachment )
	{
		this.attachment = attachment;
	}

	@Override
	public String getName()
	{
		return attachment.getName();
	}

	@Override
	public String getContentType()
	{
		return attachment.getContentType();
	}

	@Override
	public InputStream getInputStream()
	{
		return attachment.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return attachment.getOutputStream();
	}
}
