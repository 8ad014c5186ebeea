package de.bellero.adept2.base.mailservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;

import java.util.List;
import java.util.Map;

/**
 * The {@link MailService} allows to send HTML and plain text emails from addresses,
 * with or without attachments.
 */
@ProxyAllow
public interface MailService extends ADEPT2Service {

  /**
   * Sends a single email specified by the given parameters from the default email address specified
   * in the ADEPT² configuration.
   * 
   * @param session
   *          the session to be used for sending the e-mail.
   * @param toaddrs
   *          the e-mail addresses that are defined or retrieved from the RoleAssignment table.
   * @param subject
   *          subject of the e-mail.
   * @param message
   *          the message used in the e-mail.
   * @param html
   *          true, if the message is to be treated as a HTML document.
   * @return {@link EmailResult} with recipients' address status information.
   */
  EmailResult sendMail(SessionToken session, List<String> toaddrs, String subject, String message, boolean html);


  /**
   * Sends a single email specified by the given parameters from the default email address specified
   * in the ADEPT² configuration.
   * 
   * @param session
   *          the session to be used for sending the e-mail.
   * @param toaddrs
   *          the e-mail addresses that are defined or retrieved from the RoleAssignment table.
   * @param subject
   *          subject of the e-mail.
   * @param message
   *          the message used in the e-mail.
   * @param properties
   *          Properties allowing to configure the SMTP server.
   * @param html
   *          true, if the message is to be treated as a HTML document.
   * @return {@link EmailResult} with recipients' address status information.
   */
  EmailResult sendMail(SessionToken session, List<String> toaddrs, String subject, String message, Map<String, String> properties,
      boolean html);


  /**
   * Sends a single email specified by the given parameters from the default email address specified
   * in the ADEPT² configuration.
   * 
   * @param session
   *          the session to be used for sending the e-mail.
   * @param toaddrs
   *          the e-mail addresses that are defined or retrieved from the RoleAssignment table.
   * @param ccaddrs
   *          the e-mail addresses for CC.
   * @param bccaddrs
   *          the e-mail addresses for BCC.
   * @param subject
   *          subject of the e-mail.
   * @param message
   *          the message used in the e-mail.
   * @param properties
   *          Properties allowing to configure the SMTP server.
   * @param html
   *          true, if the message is to be treated as a HTML document.
   * @return {@link EmailResult} with recipients' address status information.
   */
  EmailResult sendMail(SessionToken session, List<String> toaddrs, List<String> ccaddrs, List<String> bccaddrs, String subject,
      String message, Map<String, String> properties, boolean html);


  /**
   * Sends a single email containing of the given parameters.
   * 
   * @param session
   *          the session to be used for sending the e-mail.
   * @param from
   *          the return e-mail address to show up.
   * @param toaddrs
   *          the e-mail addresses that are defined or retrieved from the RoleAssignment table.
   * @param ccaddrs
   *          the e-mail addresses for CC.
   * @param bccaddrs
   *          the e-mail addresses for BCC
   * @param subject
   *          subject of the e-mail.
   * @param message
   *          the message used in the e-mail.
   * @param html
   *          true, if the message is to be treated as a HTML document.
   * @return {@link EmailResult} with recipients' address status information.
   */
  EmailResult sendMail(SessionToken session, String from, List<String> toaddrs, List<String> ccaddrs, List<String> bccaddrs,
      String subject, String message, boolean html);


  /**
   * Sends a single email containing of the given parameters.
   * 
   * @param session
   *          the session to be used for sending the e-mail.
   * @param from
   *          the return e-mail address to show up.
   * @param toaddrs
   *          the e-mail addresses that are defined or retrieved from the RoleAssignment table.
   * @param ccaddrs
   *          the e-mail addresses for CC.
   * @param bccaddrs
   *          the e-mail addresses for BCC
   * @param subject
   *          subject of the e-mail.
   * @param message
   *          the message used in the e-mail.
   * @param attachments
   *          list of {@link SerialisableAttachment}s to append in the email.
   * @param properties
   *          Properties allowing to configure the SMTP server.
   * @param html
   *          true, if the message is to be treated as a HTML document.
   * @return {@link EmailResult} with recipients' address status information.
   */
  EmailResult sendMail(SessionToken session, String from, List<String> toaddrs, List<String> ccaddrs, List<String> bccaddrs,
      String subject, String message, List<SerialisableAttachment> attachments, Map<String, String> properties, boolean html);

}
