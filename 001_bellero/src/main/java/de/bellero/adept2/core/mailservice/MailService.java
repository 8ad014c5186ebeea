/*
 * Declares the mail-sending service as an ADEPT2Service marked with ProxyAllow, offering five
 * sendMail overloads that return an EmailResult. The overloads grow from a plain recipient list to
 * an explicit sender with to, cc and bcc lists, attachments and extra headers, and each takes a
 * session token first and a boolean hints last.
 */
package de.bellero.adept2.core.mailservice;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;

import java.util.List;
import java.util.Map;

@ProxyAllow
public interface MailService extends ADEPT2Service {
  
  /**
   * The simplest form: one recipient list, a subject and a message text, with no sender, copies or
   * headers.
   */
  EmailResult sendMail(SessionToken sst, List<String> recipients, String subject, String message, boolean hints);
  
  EmailResult sendMail(SessionToken sst, List<String> recipients, String subject, String message, Map<String, String> additionalFromHeaders, boolean hints);
  
  /**
   * Splits recipients into to, cc and bcc lists and accepts additional headers as a name-to-value
   * map, but takes no explicit sender.
   */
  EmailResult sendMail(SessionToken sst, List<String> tos, List<String> ccs, List<String> bccs, String subject, String message, Map<String, String> additionalFromHeaders, boolean hints);

  EmailResult sendMail(SessionToken sst, String sender, List<String> tos, List<String> ccs, List<String> bccs, String subject, String message, boolean hints);
  
  /**
   * The only overload that carries attachments, given as SerialisableAttachment values.
   */
  EmailResult sendMail(SessionToken sst, String sender, List<String> tos, List<String> ccs, List<String> bccs, String subject, String message, List<SerialisableAttachment> attachments, Map<String, String> additionalFromHeaders, boolean hints);
  
}
