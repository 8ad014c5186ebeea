/*
 * Tests the mail service end to end against GreenMail servers bound to 127.0.0.1. facade builds a
 * TestRegistry from the mail entries of ../conf/server.properties, points BaseMailService at a
 * given port, applies per-test settings and returns the registered MailService. smtp starts a
 * GreenMail server. Both helpers record their teardown in cleanUp, which runs after each test. The
 * tests cover plain and HTML bodies with attachments, inline image references, the bounce address,
 * temporary failures with later retries, redirection, SSL certificate trust and password
 * authentication.
 */
package de.bellero.adept2.core.mailservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.base.registry.TestRegistry;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Sends mails through the mail facade and the SMTP mail service as a registry joins them from their declarations in
 * conf/server.properties, to a GreenMail server on 127.0.0.1.
 */
class MailServiceTest
{
	private static final List<String> TWO = List.of( "anna@example.org", "ben@example.org" );

	/**
	 * Teardown actions, run in list order after each test.
	 */
	private final List<Runnable> cleanUp = new ArrayList<>();

	@AfterEach
	void cleanUp()
	{
		// facade puts each registry's shutdown at the front while smtp appends server stops, so
		// every registry shuts down before any server stops.
		cleanUp.forEach( Runnable::run );
	}

	@Test
	void sendsPlainAndHtmlMailWithAttachmentsToTwoAddresses() throws Exception
	{
		GreenMail smtp = smtp( freePort(), ServerSetup.PROTOCOL_SMTP );
		MailService mail = facade( smtp.getSmtp().getPort() );
		SerialisableAttachment file = new SerialisableAttachment( "notes.txt", "Notes", null, "text/plain",
				"the notes".getBytes( StandardCharsets.UTF_8 ) );
		// The third argument is the name the HTML body uses to refer to the image; the plain
		// mail's attachment leaves it null and stays an ordinary attachment.
		SerialisableAttachment logo = new SerialisableAttachment( "logo.png", "Logo", "LOGO-REF", "image/png", new byte[] { 1, 2 } );

		EmailResult plain = mail.sendMail( null, "office@example.org", TWO, null, null, "Plain", "Hello", List.of( file ), null, false );
		EmailResult html = mail.sendMail( null, "office@example.org", TWO, null, null, "Html", "<img src=\"LOGO-REF\">", List.of( logo ),
				Map.of( "UseHtml", "true" ), false );

		assertNull( plain.getThrowable() );
		assertNull( html.getThrowable() );
		MimeMessage[] received = smtp.getReceivedMessages();
		// Two mails, each delivered to two recipients, make four received messages.
		assertEquals( 4, received.length );
		for ( MimeMessage m : received )
		{
			assertEquals( "office@example.org", m.getFrom()[ 0 ].toString() );
			assertEquals( TWO.toString(), Arrays.toString( m.getRecipients( RecipientType.TO ) ) );
		}
		// The lookup is by subject, so no delivery order is assumed.
		MimeMessage first = received( smtp, "Plain" );
		MimeMultipart parts = (MimeMultipart) first.getContent();
		// Part 0 holds the text body and part 1 the attachment.
		assertEquals( "Hello", GreenMailUtil.getBody( parts.getBodyPart( 0 ) ).trim() );
		assertEquals( "notes.txt", parts.getBodyPart( 1 ).getFileName() );
		assertEquals( "the notes", GreenMailUtil.getBody( parts.getBodyPart( 1 ) ).trim() );
		String raw = GreenMailUtil.getWholeMessage( received( smtp, "Html" ) );
		assertTrue( raw.contains( "text/html" ), raw );
		// The reference must be turned into a cid: link; the check accepts both the
		// quoted-printable form, where = becomes =3D, and the plain form.
		assertTrue( raw.contains( "src=3D\"cid:" ) || raw.contains( "src=\"cid:" ), raw );
		assertTrue( raw.contains( "logo.png" ), raw );
	}

	@Test
	void inlineNameIsReplacedAsWrittenNotAsPattern() throws Exception
	{
		GreenMail smtp = smtp( freePort(), ServerSetup.PROTOCOL_SMTP );
		SerialisableAttachment chart = new SerialisableAttachment( "chart.png", "Chart", "chart (1).png", "image/png", new byte[] { 1, 2 } );

		assertNull( facade( smtp.getSmtp().getPort() ).sendMail( null, "office@example.org", TWO, null, null, "Html",
				"<img src=\"chart (1).png\">", List.of( chart ), Map.of( "UseHtml", "true" ), false ).getThrowable() );

		String raw = GreenMailUtil.getWholeMessage( smtp.getReceivedMessages()[ 0 ] );
		// The name contains spaces and parentheses, which a regular expression would read as a
		// group; its absence shows the literal text was replaced.
		assertFalse( raw.contains( "chart (1).png" ), raw );
	}

	@Test
	void shortOverloadKeepsHtmlAndBounceAddressOfItsMap() throws Exception
	{
		GreenMail smtp = smtp( freePort(), ServerSetup.PROTOCOL_SMTP );
		MailService mail = facade( smtp.getSmtp().getPort() );

		// This overload takes no sender, so the map alone turns on HTML and sets the bounce
		// address, which shows up as the Return-Path.
		assertNull( mail.sendMail( null, TWO, "Html", "<b>bold</b>", Map.of( "UseHtml", "true", "BounceAddress", "bounce@example.org" ),
				false ).getThrowable() );

		MimeMessage received = smtp.getReceivedMessages()[ 0 ];
		String raw = GreenMailUtil.getWholeMessage( received );
		assertTrue( raw.contains( "Content-Type: text/html" ) && raw.contains( "<b>bold</b>" ), raw );
		assertEquals( "<bounce@example.org>", received.getHeader( "Return-Path" )[ 0 ] );
	}

	@Test
	void refusedConnectionIsTemporaryAndRetriedInvalidAddressIsPermanent() throws Exception
	{
		int port = freePort();
		// Nothing listens on the port yet, so every connection is refused; two retries are
		// allowed.
		MailService mail = facade( port, "ErrorRetries", "2", "ErrorRetryWaitTime", "1" );

		// The last argument false asks for no retry, so the failure is returned at once and marked
		// temporary.
		EmailResult once = mail.sendMail( null, TWO, "Once", "text", false );
		assertNotNull( once.getThrowable() );
		assertTrue( once.isTemporary() );

		// the mail is accepted for a later retry, which reaches the server started meanwhile
		assertNull( mail.sendMail( null, TWO, "Retried", "text", true ).getThrowable() );
		// The server starts only now, on the same port, so the queued retry must reach it.
		GreenMail smtp = smtp( port, ServerSetup.PROTOCOL_SMTP );
		// Waits at most 100 x 100 ms, about 10 s, for the retried mail's two copies.
		for ( int i = 0; i < 100 && smtp.getReceivedMessages().length < 2; i++ )
		{
			Thread.sleep( 100 );
		}
		assertEquals( 2, smtp.getReceivedMessages().length );
		// Only "Retried" arrives; "Once" was not queued for a retry.
		assertEquals( "Retried", smtp.getReceivedMessages()[ 0 ].getSubject() );

		// A malformed address is a permanent failure even with retry requested.
		EmailResult invalid = mail.sendMail( null, List.of( "no address" ), "Invalid", "text", true );
		assertNotNull( invalid.getThrowable() );
		assertFalse( invalid.isTemporary() );
	}

	@Test
	void redirectSendsEveryMailToTheConfiguredAddress() throws Exception
	{
		GreenMail smtp = smtp( freePort(), ServerSetup.PROTOCOL_SMTP );
		MailService mail = facade( smtp.getSmtp().getPort(), "RedirectMailsTo", "tester@example.org" );

		assertNull( mail.sendMail( null, TWO, List.of( "carl@example.org" ), List.of( "dora@example.org" ), "Report", "Body", null, false )
				.getThrowable() );

		MimeMessage[] received = smtp.getReceivedMessages();
		// All recipient lists are replaced by the single redirect address, and the body keeps the
		// original lists.
		assertEquals( 1, received.length );
		assertEquals( "[tester@example.org]", Arrays.toString( received[ 0 ].getAllRecipients() ) );
		assertEquals( "[Redirected] Report", received[ 0 ].getSubject() );
		String body = GreenMailUtil.getBody( received[ 0 ] );
		assertTrue( body.contains( TWO.toString() ) && body.contains( "[carl@example.org]" ) && body.contains( "[dora@example.org]" ), body );
	}

	@Test
	void retryOfARedirectedMailRedirectsItOnce() throws Exception
	{
		int port = freePort();
		MailService mail = facade( port, "ErrorRetries", "2", "ErrorRetryWaitTime", "1", "RedirectMailsTo", "tester@example.org" );

		assertNull( mail.sendMail( null, TWO, "Retried", "text", true ).getThrowable() );
		GreenMail smtp = smtp( port, ServerSetup.PROTOCOL_SMTP );
		for ( int i = 0; i < 100 && smtp.getReceivedMessages().length < 1; i++ )
		{
			Thread.sleep( 100 );
		}
		// The subject carries the prefix once, so the retry does not redirect the already
		// redirected mail again.
		assertEquals( "[Redirected] Retried", smtp.getReceivedMessages()[ 0 ].getSubject() );
		String body = GreenMailUtil.getBody( smtp.getReceivedMessages()[ 0 ] );
		assertTrue( body.contains( TWO.toString() ), body );
	}

	@Test
	void sslServerWithUntrustedCertificateIsReachedOnlyWhenConfiguredToTrustIt() throws Exception
	{
		GreenMail smtps = smtp( freePort(), ServerSetup.PROTOCOL_SMTPS );
		int port = smtps.getSmtps().getPort();

		// GreenMail's certificate is not trusted by default, so the SSL handshake fails, and the
		// failure is not temporary.
		EmailResult checked = facade( port, "UseSSL", "true" ).sendMail( null, TWO, "Checked", "text", false );
		assertNotNull( checked.getThrowable() );
		assertFalse( checked.isTemporary() );
		// With Overtrustful set, the same server's certificate is accepted and the mail arrives.
		assertNull( facade( port, "UseSSL", "true", "Overtrustful", "true" ).sendMail( null, TWO, "Trusted", "text", false ).getThrowable() );
		assertEquals( "Trusted", smtps.getReceivedMessages()[ 0 ].getSubject() );
	}

	@Test
	void authenticatesWithThePasswordOfTheConfiguration() throws Exception
	{
		GreenMail smtp = smtp( freePort(), ServerSetup.PROTOCOL_SMTP );
		smtp.setUser( "mailer", "secret" );
		int port = smtp.getSmtp().getPort();

		// A wrong password is refused; the right one is accepted by the same server.
		assertNotNull( facade( port, "User", "mailer", "Password", "wrong" ).sendMail( null, TWO, "Refused", "text", false ).getThrowable() );
		assertNull( facade( port, "User", "mailer", "Password", "secret" ).sendMail( null, TWO, "Accepted", "text", false ).getThrowable() );
		assertEquals( "Accepted", smtp.getReceivedMessages()[ 0 ].getSubject() );
	}

	private GreenMail smtp( int port, String protocol )
	{
		GreenMail ret = new GreenMail( new ServerSetup( port, "127.0.0.1", protocol ) );
		ret.start();
		cleanUp.add( ret::stop );
		return ret;
	}

	private static MimeMessage received( GreenMail smtp, String subject ) throws Exception
	{
		for ( MimeMessage m : smtp.getReceivedMessages() )
		{
			if ( subject.equals( m.getSubject() ) )
			{
				return m;
			}
		}
		throw new AssertionError( "No mail " + subject );
	}

	private static int freePort() throws Exception
	{
		// Asks for port 0 on loopback so the system picks an unused port, then closes the socket
		// and returns its number for a server to bind.
		try ( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
		{
			return socket.getLocalPort();
		}
	}

	// A registry with the mail services as conf/server.properties declares them, their SMTP server on the given port
	private MailService facade( int port, String... settings ) throws Exception
	{
		Properties shipped = new Properties();
		// Read relative to the working directory, so the tests must run from a directory beside
		// conf.
		try ( Reader reader = Files.newBufferedReader( Paths.get( "..", "conf", "server.properties" ) ) )
		{
			shipped.load( reader );
		}
		BaseConfiguration conf = new BaseConfiguration();
		// Comma-separated values in the shipped file are split into lists, as the registry reads
		// them.
		conf.setListDelimiterHandler( new DefaultListDelimiterHandler( ',' ) );
		shipped.forEach( ( key, value ) -> {
			// Keeps MailService, BaseMailService and their Components. forms, with any dotted
			// suffix: "Components.BaseMailService.Host" matches, "Components.Other" does not.
			if ( key.toString().matches( "(Components\\.)?(Base)?MailService(\\..*)?" ) )
			{
				conf.addProperty( key.toString(), value );
			}
		} );
		// Overrides any shipped port so the service talks to the test server.
		conf.setProperty( "BaseMailService.Port", port );
		// settings come as name and value pairs, each set under BaseMailService.
		for ( int i = 0; i < settings.length; i += 2 )
		{
			conf.setProperty( "BaseMailService." + settings[ i ], settings[ i + 1 ] );
		}
		TestRegistry registry = TestRegistry.create( conf );
		registry.start();
		// Put at the front so this registry shuts down before the servers are stopped.
		cleanUp.add( 0, () -> registry.shutdown( false ) );
		return registry.getServiceOfType( registry.session(), "MailService", MailService.class );
	}
}
