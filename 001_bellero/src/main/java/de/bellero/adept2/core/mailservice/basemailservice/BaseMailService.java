/*
 * Exposes the MailService interface as an authenticated service and forwards every sendMail call
 * unchanged to a base-layer mail service of the same name pattern. That target is looked up from
 * the registry during init and stored in a field, so init has to complete before any sendMail
 * call. Until then the field is null and every overload would throw a NullPointerException. Each
 * overload passes the caller's own session token through, not the session created for the lookup.
 */
package de.bellero.adept2.core.mailservice.basemailservice;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.mailservice.MailService;
import de.bellero.adept2.model.mail.EmailResult;
import de.bellero.adept2.model.mail.SerialisableAttachment;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.Configuration;

public class BaseMailService extends AbstractAuthenticatedService implements MailService {
  
  /**
   * The base-layer service that does the actual sending; it is set only by init and read by every
   * sendMail overload.
   */
  protected de.bellero.adept2.base.mailservice.MailService bms;
  
  public BaseMailService(Configuration conf, Registry registry) throws ConfigurationException {
    // Passes MailService.class, the interface this service exports, to the authenticated base
    // class.
    super(conf, registry, MailService.class);
  }
  
  
  @Override
  public void init(URI[] localExportedUris, URI[] globalExportedUris) throws AbortServiceException {
    // Runs the base-class initialisation first, so the registry and session support are ready
    // before the lookup below uses them.
    super.init(localExportedUris, globalExportedUris);
    // Looks up the service registered as "BaseMailService" under a freshly created session; the
    // fully qualified type keeps it apart from the core MailService interface this class
    // implements.
    bms = registry.getServiceOfType(createSession(), "BaseMailService", de.bellero.adept2.base.mailservice.MailService.class);
  }
  
  @Override
  public EmailResult sendMail(SessionToken sst, List<String> recipients, String subject, String message, boolean hints) {
    // The caller's token is passed on so the base-layer service handles the call in the caller's
    // session.
    return bms.sendMail(sst, recipients, subject, message, hints);
  }
  
  @Override
  public EmailResult sendMail(SessionToken sst, List<String> recipients, String subject, String message, Map<String, String> additionalFromHeaders, boolean hints) {
    return bms.sendMail(sst, recipients, subject, message, additionalFromHeaders, hints);
  }
  
  @Override
  public EmailResult sendMail(SessionToken sst, List<String> tos, List<String> ccs, List<String> bccs, String subject, String message, Map<String, String> additionalFromHeaders, boolean hints) {
    return bms.sendMail(sst, tos, ccs, bccs, subject, message, additionalFromHeaders, hints);
  }
  
  @Override
  public EmailResult sendMail(SessionToken sst, String sender, List<String> tos, List<String> ccs, List<String> bccs, String subject, String message, boolean hints) {
    return bms.sendMail(sst, sender, tos, ccs, bccs, subject, message, hints);
  }
  
  @Override
  public EmailResult sendMail(SessionToken sst, String sender, List<String> tos, List<String> ccs, List<String> bccs, String subject, String message, List<SerialisableAttachment> attachments, Map<String, String> additionalFromHeaders, boolean hints) {
    return bms.sendMail(sst, sender, tos, ccs, bccs, subject, message, attachments, additionalFromHeaders, hints);
  }
}
