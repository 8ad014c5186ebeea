package de.bellero.adept2.base.communication.rest;

/**
 * Answers the exceptions that occur while a response is written, as the {@link ExceptionMapper} does.
 */
public class ResponseErrorMapper extends ExceptionMapper implements org.glassfish.jersey.server.spi.ResponseErrorMapper
{
	public ResponseErrorMapper( ExceptionHandler excpHandler )
	{
		super( excpHandler );
	}
}
