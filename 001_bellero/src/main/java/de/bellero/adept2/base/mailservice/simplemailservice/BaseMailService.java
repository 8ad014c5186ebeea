/*
 * Sends mail through a configured SMTP server using Commons Email, and turns each outcome into an
 * EmailResult. Each public sendMail overload brackets its work with sessionActive and
 * sessionFinished, checks its arguments, and passes the mail to internalSendMail. internalSendMail
 * optionally rewrites the message for redirection, builds a plain, HTML or multipart mail,
 * configures the JavaMail session and sends it. If isTemporary judges a failure temporary and
 * retries remain, internalSendMail schedules an EmailRunnable on a single-thread executor, which
 * calls it again later with one retry fewer. A successful send is serialised from the resulting
 * MIME message into a SerialisedEmail, and init must run before any retry is scheduled and before
 * shutdown, because the executor is created there.
 */
package de.bellero.adept2.base.mailservice.simplemailservice;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.mailservice.MailService;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;
import de.bellero.adept2.model.mail.SerialisableAttachmentDataSource;
import de.bellero.adept2.model.mail.SerialisedEmail;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.net.OvertrustfulSSLSocketFactory;
import de.bellero.adept2.util.threading.ExecutorTools;
import de.bellero.adept2.util.threading.LoggingScheduledThreadPoolExecutor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailConstants;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;

/**
 * Base implementation for the {@link MailService} sending mails via an SMTP server, retrying temporary failures
 * asynchronously.
 */
@ConfigurationDescription(
    properties = {
        @Property(
            name = BaseMailService.CFG_FROM,
            isRequired = true,
            description = "The sender used for sending mails."),
        @Property(
            name = BaseMailService.CFG_HOSTNAME,
            isRequired = true,
            description = "The host name of the SMTP server."),
        @Property(
            name = BaseMailService.CFG_SMTPPORT,
            type = Property.Type.INT,
            description = "The port for of the SMTP server.",
            defaultValue = "25"),
        @Property(
            name = BaseMailService.CFG_USETLS,
            type = Property.Type.BOOLEAN,
            description = "Whether TLS should be used for the connection to the SMTP server.",
            defaultValue = "false"),
        @Property(
            name = BaseMailService.CFG_USESSL,
            type = Property.Type.BOOLEAN,
            description = "Whether SSL should be used for the connection to the SMTP server.",
            defaultValue = "false"),
        @Property(
            name = BaseMailService.CFG_OVERTRUSTFUL,
            type = Property.Type.BOOLEAN,
            description = "Whether every certificate will be trusted.",
            defaultValue = "false"),
        @Property(
            name = BaseMailService.CFG_USERNAME,
            description = "The user name for the SMTP server."),
        @Property(
            name = BaseMailService.CFG_PASSWORD,
            description = "The password for the SMTP server."),
        @Property(
            name = BaseMailService.CFG_RETRIES,
            type = Property.Type.INT,
            description = "The number of retries that will be started.",
            defaultValue = "3"),
        @Property(
            name = BaseMailService.CFG_RETRY_WAIT_TIME,
            type = Property.Type.LONG,
            description = "The time in seconds that will be waited before the next retry.",
            defaultValue = "300"),
        @Property(
            name = BaseMailService.CFG_REDIRECT_MAILS_TO,
            defaultNull = true,
            description = "A list of mail addresses, all mails will be redirected to, instead of using the real mail addresses. This simplifies testing."),
        @Property(
            name = BaseMailService.CFG_CONNECTION_TIMEOUT,
            type = Property.Type.LONG,
            description = "The socket connection timeout in milliseconds. Use 0to wait indefinitely.",
            defaultValue = "30000"),
        @Property(
            name = BaseMailService.CFG_TIMEOUT,
            type = Property.Type.LONG,
            description = "The socket read timeout in milliseconds. Use 0 to wait indefinitely.",
            defaultValue = "30000"),
        @Property(
            name = BaseMailService.CFG_WRITE_TIMEOUT,
            type = Property.Type.LONG,
            description = "The socket write timeout in milliseconds. Use 0 to wait indefinitely.",
            defaultValue = "0"),
    })
public class BaseMailService extends AbstractADEPT2Service implements MailService {

	// Keys of the service configuration, read once in the constructor and declared with their
	// defaults in the class annotation.
	protected static final String CFG_FROM = "From";
	
	protected static final String CFG_HOSTNAME = "Host";
	
	protected static final String CFG_SMTPPORT = "Port";
	
	protected static final String CFG_USETLS = "UseTLS";
	
	protected static final String CFG_USESSL = "UseSSL";
	
	protected static final String CFG_OVERTRUSTFUL = "Overtrustful";
	
	protected static final String CFG_USERNAME = "User";
	
	protected static final String CFG_PASSWORD = "Password";
	
	protected static final String CFG_RETRIES = "ErrorRetries";

	protected static final String CFG_RETRY_WAIT_TIME = "ErrorRetryWaitTime";

	protected static final String CFG_REDIRECT_MAILS_TO = "RedirectMailsTo";

	protected static final String CFG_CONNECTION_TIMEOUT = "ConnectionTimeout";

	protected static final String CFG_TIMEOUT = "Timeout";

	protected static final String CFG_WRITE_TIMEOUT = "WriteTimeout";

	/** Mail Property to configure the connection to smtp server. */
	public static final String CONNECTION_TIMEOUT = "mail.smtp.connectiontimeout";

	/** Mail Property to configure the connection to smtp server. */
	public static final String TIMEOUT = "mail.smtp.timeout";

	/** Mail Property to configure the connection to smtp server. */
	public static final String WRITE_TIMEOUT = "mail.smtp.writetimeout";

	/**
	 * The property for a {@link javax.net.SocketFactory} that will be used for creating the connection to a SMTP server.
	 * 
	 * @see OvertrustfulSSLSocketFactory
	 */
	protected static final String SOCKET_FACTORY = "mail.smtp.ssl.socketFactory.class";
	
	
	// JavaMail timeout property names; position i pairs with timeoutValues[i] in
	// configureMailSession, so both must keep the order connection, read, write.
	private static final String[] smtpTimeoutPropertyKeys = { CONNECTION_TIMEOUT, TIMEOUT, WRITE_TIMEOUT, };
	
	
	private final String mailFrom;
	
	private final String mailHost;
	
	private final int smtpPort;
	
	private final String mailUsername;
	
	private final String mailPassword;
	
	private final boolean useTLS;
	
	private final boolean useSSL;
	
	private boolean overtrustful;

	// Single-thread scheduler for retries; it stays null until init runs.
	private LoggingScheduledThreadPoolExecutor executorService;

	// Retry budget given to a send when the caller allows asynchronous retry; with 3, a mail can
	// be attempted up to four times in total.
	private int retries;

	// Delay between attempts in seconds, as passed to schedule with TimeUnit.SECONDS.
	private long retrySleepTime;

	// Never null after construction; an empty array turns redirection off.
	private final String[] redirectMailsTo;

	// Configured timeouts in milliseconds, indexed like smtpTimeoutPropertyKeys and used when
	// addAttributes does not override a key.
	private final int[] timeoutValues;

	
	// Reads every setting up front, so later sends use fixed values; if
	// ConfigurationTools.parsePassword fails, construction fails with a ConfigurationException
	// carrying the cause.
	public BaseMailService(final Configuration configuration, final Registry registry) throws ConfigurationException {
		super(configuration, registry, MailService.class);
		
		this.mailFrom = configuration.getString(CFG_FROM);
		this.mailHost = configuration.getString(CFG_HOSTNAME);
		this.smtpPort = configuration.getInt(CFG_SMTPPORT);
		this.useTLS = configuration.getBoolean(CFG_USETLS);
		this.useSSL = configuration.getBoolean(CFG_USESSL);
		this.overtrustful = configuration.getBoolean(CFG_OVERTRUSTFUL);
		this.mailUsername = configuration.getString(CFG_USERNAME);
		try {
			this.mailPassword = ConfigurationTools.parsePassword(configuration, CFG_PASSWORD);
		} catch (GeneralSecurityException e) {
			throw new ConfigurationException("The password could not be parsed! Maybe it is not set.", e);
		}
		
		this.retries = configuration.getInt(CFG_RETRIES);
		this.retrySleepTime = configuration.getLong(CFG_RETRY_WAIT_TIME);
		
		// The redirect list is copied into an array; an empty list leaves redirection disabled.
		List<String> list = ConfigurationTools.getList(configuration, CFG_REDIRECT_MAILS_TO);
		this.redirectMailsTo = list.toArray(new String[list.size()]);

		this.timeoutValues = new int[3];
		this.timeoutValues[0] = configuration.getInt(CFG_CONNECTION_TIMEOUT);
		this.timeoutValues[1] = configuration.getInt(CFG_TIMEOUT);
		this.timeoutValues[2] = configuration.getInt(CFG_WRITE_TIMEOUT);
	}
	
	@Override
	public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
		super.init(localExportedUris, globalExportedUris);
		
		// Only one thread, so scheduled retries run one after another.
		this.executorService = ExecutorTools.createScheduledExecutor(1, "SimpleMailService.RetryThread", logger, true);
	}
	
	
	@Override
	public void shutdown(boolean emergency) {
		super.shutdown(emergency);
		
		// An ordinary shutdown stops accepting new retries, while shutdownNow also tries to stop
		// running work and drops waiting tasks; both paths then wait for termination.
		if(!emergency) {
			this.executorService.shutdown();
		}
		else {
			this.executorService.shutdownNow();
		}
		
		ExecutorTools.awaitTermination(this.executorService);
	}


	@Override
	public EmailResult sendMail(final SessionToken session, final List<String> to, final String subject, final String body,
			final boolean allowAsyncRetry) {
		
		// Every exit, including a failed argument check, reaches sessionFinished through the
		// finally block.
		super.sessionActive(session);
		try {
			
			// These checks sit outside the inner try, so whatever they throw propagates to the
			// caller instead of becoming an EmailResult.
			ArgChecks.notEmpty(to, "to");
			ArgChecks.notNull(subject, "subject");
			ArgChecks.notNull(body, "body");

			EmailResult ret;
			try {
				// Without asynchronous retry the budget is 0, so any failure surfaces here. With
				// retry, a temporary failure schedules another attempt and internalSendMail
				// returns null, which becomes the result's email.
				SerialisedEmail email = internalSendMail(this.mailFrom, ArrayTools.toArray(to, String.class),
						null, null, subject, body, null, null, (allowAsyncRetry) ? this.retries : 0);
				ret = new EmailResult(email);
			} catch (Throwable t) {
				// Any Throwable is reported in the result, and it is marked temporary when a
				// connection refusal, unknown host or socket timeout appears in its cause chain.
				ret = new EmailResult(t, isTemporary(t));
			}

			return ret;
		} finally {
			super.sessionFinished(session);
		}		
	}

	@Override
	public EmailResult sendMail(final SessionToken session, final List<String> to, final List<String> cc, final List<String> bcc,
			final String subject, final String body, final Map<String, String> addAttributes, final boolean allowAsyncRetry) {
		
		super.sessionActive(session);
		try {
			
			ArgChecks.notEmpty(to, "to");
			ArgChecks.notNull(subject, "subject");
			ArgChecks.notNull(body, "body");

			EmailResult ret;
			try {
				// Same flow as the short overload, adding cc, bcc and additional attributes such
				// as UseHtml, BounceAddress or JavaMail timeout keys.
				SerialisedEmail email = internalSendMail(
					this.mailFrom,
					ArrayTools.toArray(to, String.class),
					ArrayTools.toArray(cc, String.class),
					ArrayTools.toArray(bcc, String.class),
					subject,
					body,
					null,
					addAttributes,
					(allowAsyncRetry) ? this.retries : 0);
				ret = new EmailResult(email);
			} catch (Throwable t) {
				ret = new EmailResult(t, isTemporary(t));
			}

			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}



	@Override
	public EmailResult sendMail(final SessionToken session, final List<String> to, final String subject, final String body,
			final Map<String, String> addAttributes, final boolean allowAsyncRetry) {
		// Delegates with no cc or bcc.
		return sendMail(session, to, null, null, subject, body, addAttributes, allowAsyncRetry);
	}


	
	@Override
	public EmailResult sendMail(final SessionToken session, final String from, final List<String> to, final List<String> cc, final List<String> bcc,
			final String subject, final String body, final boolean allowAsyncRetry) {
		// Delegates with no attachments and no additional attributes.
		return sendMail(session, from, to, cc, bcc, subject, body, null, null, allowAsyncRetry);
	}

	
	@Override
	public EmailResult sendMail(final SessionToken session, final String from, final List<String> to, final List<String> cc, final List<String> bcc,
			final String subject, final String body, final List<SerialisableAttachment> attachments, final Map<String, String> addAttributes,
			final boolean allowAsyncRetry) {
		
		super.sessionActive(session);
		try {
			
			// Unlike the other overloads, the caller supplies the sender instead of the From
			// setting, and it must not be blank.
			ArgChecks.notBlank(from, "from");
			ArgChecks.notEmpty(to, "to");
			ArgChecks.notNull(subject, "subject");
			ArgChecks.notNull(body, "body");

			EmailResult ret = null;
			try {
				SerialisedEmail email = internalSendMail(
					from,
					ArrayTools.toArray(to, String.class),
					ArrayTools.toArray(cc, String.class),
					ArrayTools.toArray(bcc, String.class),
					subject,
					body,
					attachments,
					addAttributes,
					(allowAsyncRetry) ? this.retries : 0);
				ret = new EmailResult(email);
			} catch (Throwable t) {
				ret = new EmailResult(t, isTemporary(t));
			}

			return ret;
		} finally {
			super.sessionFinished(session);
		}
	}

	
	// Builds and sends one mail and returns its serialised form, or null when the failure was
	// handed to a scheduled retry. Failures are rethrown when retriesLeft is 0 or below, or when
	// isTemporary rejects them. For example, with retriesLeft 3 and a host that keeps refusing
	// connections, attempts run with 3, 2, 1 and 0, each retrySleepTime seconds after the previous
	// one. The fourth failure is then logged by EmailRunnable.
	protected SerialisedEmail internalSendMail(final String from, String[] to, String[] cc, String[] bcc,
			String subject, String body, List<SerialisableAttachment> attachments, Map<String, String> addAttributes, final int retriesLeft) {
		
		// keep the original values for a possible retry
		final String[] origTo = to, origCc = cc, origBcc = bcc;
		// Retries start from these unredirected values, so redirection is applied again from
		// scratch instead of stacking a second prefix and header.
		final String origSubject = subject, origBody = body;
		
		// check if mails should be redirected to some other e-mail addresses
		if(this.redirectMailsTo != null && this.redirectMailsTo.length > 0) {
			
			// set mail subject to indicate redirection
			StringBuilder sb = new StringBuilder();
			// For example, the subject Invoice becomes [Redirected] Invoice.
			sb.append("[Redirected] "); //$NON-NLS-1$
			sb.append(subject);
			subject = sb.toString();
			
			// set mail content to indicate redirection
			sb.delete(0, sb.length());
			sb.append("Mail redirected. Original recipients:"); //$NON-NLS-1$
			
			// Only non-empty recipient groups are listed, each printed by Arrays.toString as a
			// bracketed, comma-separated list.
			if(to != null && to.length > 0) {
				sb.append("\nTo:  "); //$NON-NLS-1$
				sb.append(Arrays.toString(to));				
			}
			
			if(cc != null && cc.length > 0) {
				sb.append("\nCc:  "); //$NON-NLS-1$
				sb.append(Arrays.toString(cc));
			}
			
			if(bcc != null && bcc.length > 0) {
				sb.append("\nBcc:  "); //$NON-NLS-1$
				sb.append(Arrays.toString(bcc));
			}
			
			sb.append("\n\n------\n"); //$NON-NLS-1$
			sb.append(body);
			body = sb.toString();
			
			// prepare for redirection
			to = this.redirectMailsTo;
			cc = null;
			bcc = null;
		}
		
		// Make sure add attributes are never null and a copy of the original map 
		if (null != addAttributes) {
			// This copy also travels to a scheduled retry, so later changes the caller makes to
			// its map do not affect that retry.
			addAttributes = new HashMap<String, String>(addAttributes);
		} else {
			addAttributes = new HashMap<String, String>();
		}
		
		SerialisedEmail ret;
		try {
				
			// Only the text true, in any letter case, selects HTML; a missing key gives plain
			// text.
			final boolean html = Boolean.parseBoolean(addAttributes.get("UseHtml"));
			
			Email mail = null;
			try {
				// With no attachments the mail is an HtmlEmail or a SimpleEmail; with attachments
				// it is an HtmlEmail or a MultiPartEmail. The cast to MultiPartEmail below
				// therefore always holds, because HtmlEmail extends it.
				if (attachments == null || attachments.size() < 1) {
					if(html) {
						mail = new HtmlEmail();
					}
					else {
						mail = new SimpleEmail();
					}
				} else {
					// add attachments, if there were any
					if (html) {
						mail = new HtmlEmail();
					} else {
						mail = new MultiPartEmail();
					}
					
					for (SerialisableAttachment att: attachments) {
						
						// Inline embedding applies only to HTML mails whose attachment has an
						// inline name; plain multipart mails attach every file, inline name or
						// not.
						if (mail instanceof HtmlEmail && null != att.getInlineName())
						{
							DataSource ds = new SerialisableAttachmentDataSource(att);
							// embed returns the generated content id, and every occurrence of the
							// inline name in the body is replaced. For example, an img src of
							// logo.png becomes cid:<id>, which points the HTML at the embedded
							// part.
							String id = ((HtmlEmail)mail).embed(ds, att.getName());
							
							// Replace inline-name by embedded name (content-id)
							body = body.replace(att.getInlineName(), "cid:" + id);
						} else {
							DataSource ds = new SerialisableAttachmentDataSource(att);
							((MultiPartEmail)mail).attach(ds, att.getName(), att.getDescription());
						}
					}
				}
				
				// This exception is thrown inside the inner try but is not an EmailException, so
				// it passes straight to the outer handler.
				if(this.mailHost == null) {
					throw new InternalServiceException("The SMTP hostname for the email must be set!");
				}
				
				mail.setHostName(this.mailHost);
				// A port of 0 or below leaves the Commons Email default in place; with SSL the
				// port goes through setSslSmtpPort, which takes a string.
				if (this.smtpPort > 0) {
					if (this.useSSL) {
						mail.setSslSmtpPort(Integer.toString(this.smtpPort));
					} else {
						mail.setSmtpPort(this.smtpPort);
					}
				}
				mail.setStartTLSEnabled(this.useTLS);
				mail.setSSLOnConnect(this.useSSL);
				
				// Authentication is set only when the user name is non-empty and a password
				// exists.
				if(this.mailUsername != null && this.mailUsername.length() > 0 && this.mailPassword != null) {
					mail.setAuthentication(this.mailUsername, this.mailPassword);
				}
				
				mail.setFrom(from);

				// An optional BounceAddress attribute sets the envelope sender, which receives
				// delivery failure notices.
				String bounceAddress = addAttributes.get("BounceAddress");
				if (bounceAddress != null && bounceAddress.length() > 0) {
					mail.setBounceAddress(bounceAddress);
				}
				
				// getMailSession builds the JavaMail session from the host, port, TLS, SSL and
				// authentication set above, so those settings must come before this call.
				configureMailSession(mail.getMailSession(), addAttributes);
				
				for (String recipient : to) {
					mail.addTo(recipient);
				}
				
				if(cc != null) {
					for (String recipient : cc) {
						mail.addCc(recipient);
					}
				}
				
				if(bcc != null) {
					for (String recipient : bcc) {
						mail.addBcc(recipient);
					}
				}
				
				mail.setSubject(subject);
				if(html) {
					((HtmlEmail) mail).setHtmlMsg(body);
				} else {
					mail.setMsg(body);
				}
				
				mail.setCharset("UTF-8");
				
				// send builds the MIME message and delivers it; any failure arrives as an
				// EmailException.
				mail.send();
				
			} catch (EmailException ee) {
				// The log and exception text include the full body and each recipient group as
				// actually addressed.
				String msg = "Sending the following email failed:\n" +
						"From: %s\nTo: %s\nCc: %s\nBcc: %s\nSubject: %s\n\n%s\n\n" +
						"See mail service log for details.";
				msg = String.format(msg, from, Arrays.toString(to), Arrays.toString(cc),
						Arrays.toString(bcc), subject, body);
				this.logger.log(Level.WARNING, msg, ee);
			    // Wrapping keeps the EmailException as the cause, so isTemporary can still find
			    // socket errors in its chain.
			    throw new InternalServiceException(msg, ee);
			}
			
			// Runs only after a successful send; serialisation problems are logged and yield null
			// instead of failing the call.
			ret = serialiseEmail(mail.getMimeMessage());
			
		} catch (RuntimeException ee) {
			
			// no retries left or not a temporary failure, so rethrow the exception
			if (retriesLeft <= 0 || !isTemporary(ee)) {
				throw ee;
			}
			
			// The logged subject and recipients may be the redirected ones, while the retry
			// receives the originals.
			String msg = "An exception occurred when sending the message '%s' from '%s' to '%s'. " +
					"Retrying it %d times every %d seconds.";
			msg = String.format(msg, subject, from, Arrays.toString(to), retriesLeft, this.retrySleepTime);
			this.logger.log(Level.INFO, msg, ee);

			// The new budget is one less, so 3 becomes 2; the retry carries the attachments and
			// the copied attribute map.
			executorService.schedule(new EmailRunnable(from, origTo, origCc, origBcc, origSubject, origBody, attachments, addAttributes,
					retriesLeft - 1), this.retrySleepTime, TimeUnit.SECONDS, true, true);
			
			// null tells callers that the mail is queued for a retry, not sent.
			ret = null;
		}
		
		return ret;
	}

	
	/**
	 * Configure the mail session.
	 * 
	 * @param mailSession A session from which the properties of the system will be configured.
	 * @param addAttributes the additional attributes for this session
	 */
	private void configureMailSession(Session mailSession, Map<String, String> addAttributes) {
		
		// set socket factory configuration
		final Properties props = mailSession.getProperties();
		
		// The socket factory is replaced only when Overtrustful is set and a TLS or SSL connection
		// is configured; SOCKET_FACTORY covers the STARTTLS upgrade.
		if (this.overtrustful && (this.useTLS || this.useSSL)) {
			props.setProperty(SOCKET_FACTORY, OvertrustfulSSLSocketFactory.class.getName());
			if (this.useSSL) {
				// an SSL connection is opened through this factory (set by commons-email)
				props.setProperty(EmailConstants.MAIL_SMTP_SOCKET_FACTORY_CLASS, OvertrustfulSSLSocketFactory.class.getName());
			}
		}
		
		// set timeout properties
		String key;
		String value;
		// An attribute named by a JavaMail key overrides the configured value as a string. For
		// example, mail.smtp.timeout mapped to 5000 replaces timeoutValues[1]; otherwise the
		// configured number is written.
		for(int i = 0; i < smtpTimeoutPropertyKeys.length; i++) {
			key = smtpTimeoutPropertyKeys[i];

			if (addAttributes.containsKey(key)) {
				value = addAttributes.get(key);
			} else {
				value = Long.toString(this.timeoutValues[i]);
			}

			props.setProperty(smtpTimeoutPropertyKeys[i], value);
		}
	}


	/**
	 * Checks whether the given exception indicates a failure that is considered temporary.
	 * 
	 * @param t the thrown error or exception
	 * @return true if it's temporary, false if not
	 */
	protected boolean isTemporary(final Throwable t) {
		final boolean ret;
		
		// Only connection refusal, unknown host and socket timeout count as temporary; any other
		// exception is judged by its causes.
		if(t instanceof ConnectException || t instanceof UnknownHostException || t instanceof SocketTimeoutException) {
			ret = true;
		}
		else if(t.getCause() != null && t != t.getCause()){
			ret = this.isTemporary(t.getCause());
		}
		else {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Runnable that re-calls {@link BaseMailService#internalSendMail} for a retry.
	 * 
	 */
	private class EmailRunnable implements Runnable {
		private final String from;
		private final String[] to;
		private final String[] cc;
		private final String[] bcc;
		private final String subject;
		private final String body;
		private final List<SerialisableAttachment> attachments;
		/**
		 * Retry budget passed on as retriesLeft when this task runs.
		 */
		private final int nextRetries;
		private final Map<String, String> addAttributes;

		EmailRunnable(String from, String[] to, String[] cc, String[] bcc, String subject, 
				String body, List<SerialisableAttachment> atts, Map<String, String> addAttributes, int nextRetries) {			
			this.from = from;
			// The arrays and the attachment list are copied, so later changes by the caller do not
			// reach the retry. The attribute map is kept as is, because internalSendMail already
			// passes its own copy.
			this.to = to == null ? null : to.clone();
			this.cc = cc == null ? null : cc.clone();
			this.bcc = bcc == null ? null : bcc.clone();
			this.subject = subject;
			this.body = body;
			this.attachments = atts == null ? null : new ArrayList<SerialisableAttachment>(atts);
			this.addAttributes = addAttributes;
			this.nextRetries = nextRetries;
		}
		
		@Override
		public void run() {
			try {
				BaseMailService.this.internalSendMail(
					this.from,
					this.to,
					this.cc,
					this.bcc,
					this.subject,
					this.body,
					this.attachments,
					this.addAttributes,
					this.nextRetries);
			}
			catch(RuntimeException e) {
				// Failures are only logged here. A further retry would have been scheduled inside
				// internalSendMail without throwing, so an exception reaching this point ends the
				// attempts for this mail.
				String msg = "An exception occurred while trying to send the following email:\n" +
						"From: %s\nTo: %s\nCc: %s\nBcc: %s\nSubject: %s\n\n%s\n\n" +
						"Ignoring %s attachments!\n%s retries left.";
				msg = String.format(msg, this.from, Arrays.toString(this.to), Arrays.toString(this.cc),
						Arrays.toString(this.bcc), this.subject, this.body,
						(this.attachments == null) ? 0 : this.attachments.size(), this.nextRetries);
				BaseMailService.this.getLogger().log(Level.SEVERE, msg, e);
			}
		}
	}
	
	/**
	 * Tries to serialise the given Email.
	 * 
	 * @param message any email message
	 * @return a serialised Email which may have lesser fields set than the given object
	 */
	private SerialisedEmail serialiseEmail(Message message) {
		// Stays null if writing or reading the message fails.
		SerialisedEmail ret = null;
		
		try(ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			try {
				// write message to stream and retrieve the bytes
				message.writeTo(os);
				// data holds the full RFC 822 form of the message as produced by writeTo.
				byte[] data = os.toByteArray();
				os.close();
				
				String[] from = convertAddresses(message.getFrom());
				// getAllRecipients merges To, Cc and Bcc into one array.
				String[] to = convertAddresses(message.getAllRecipients());
				String contentType = message.getContentType();
				String subject = message.getSubject();
				
				// getContent may return a String or a multipart; convertContent reduces it to
				// text.
				Object content = message.getContent();
				ret = new SerialisedEmail(from, to, contentType, subject, convertContent(content), data);			
			} catch (IOException | MessagingException ex) {
				if (logger.isLoggable(Level.WARNING)) {
					String msg = "Serialising the email '%s' failed, sending succeeded. Some fields may be missing in the mail result.";
					msg = String.format(msg, message);
					logger.log(Level.WARNING, msg, ex);				
				}
			}
		} catch (IOException ioe) {
			// Reached only when the try-with-resources close fails; any result built before that
			// is still returned.
			if (logger.isLoggable(Level.INFO)) {
				String msg = "Closing the message stream for serialising message '%s' failed. Ignoring.";
				msg = String.format(msg, message);
				logger.log(Level.INFO, msg, ioe);					
			}
		}
		
		return ret;
	}

	private String[] convertAddresses(Address[] addresses) {
		
		// A message without addresses yields an empty array, not null.
		if (addresses == null) {
			return new String[0];
		}
		
		String[] ret = new String[addresses.length];
		for (int i=0; i<addresses.length; i++) {
			Address a = addresses[i];
			// An InternetAddress gives the bare address without any personal name; other address
			// types use toString.
			if (a instanceof InternetAddress) {
				ret[i] = ((InternetAddress) a).getAddress();
			} else {
				ret[i] = a.toString();
			}
		}
		
		return ret;
	}

	// Reduces message content to one string by following the first body part at each multipart
	// level. For example, a multipart whose part 0 is the text body yields that text, and
	// attachments in later parts are ignored.
	private String convertContent(Object content) {
		String ret;
		
		if (null == content) {
			ret = null;
		} else if (content instanceof String) {
			// just cast to String 
			ret = (String) content;
		} else if (content instanceof MimeMultipart) {
			// unwrap multipart
			MimeMultipart mmp = (MimeMultipart) content;
			try {
				// recursively call the unwrapping method
				ret = convertContent(mmp.getBodyPart(0).getContent());
			} catch (MessagingException me) {
				if (logger.isLoggable(Level.INFO)) {
					String msg = "The content of the MimeMultipart '%s' could not be converted!";
					msg = String.format(msg, content);
					logger.log(Level.INFO, msg, me);
				}

				// When unwrapping fails, the multipart's own toString is returned instead.
				ret = content.toString();
			} catch (IOException ioe) {
				if (logger.isLoggable(Level.INFO)) {
					String msg = "The content of the MimeMultipart '%s' could not be retrieved!";
					msg = String.format(msg, content);
					logger.log(Level.INFO, msg, ioe);
				}

				ret = content.toString();
			}
			
		} else {
			if (logger.isLoggable(Level.WARNING)) {
				String msg = "Unexpected content: %s";
				msg = String.format(msg, content);
				logger.warning(msg);
			}
			// Other content types, such as streams, fall back to toString after a warning.
			ret = content.toString();
		}
		
		return ret;
	}
}
