package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.CheckReport;

/**
 * The service that checks process templates (component type {@code ProcessChecks}).
 */
public interface ProcessCheckService
extends ADEPT2Service {

	/**
	 * Runs the checks of process templates on the template and its embedded templates.
	 *
	 * @param session the session of the caller
	 * @param template the template
	 * @param report the report that receives the findings, may be {@code null}
	 * @return whether the template passed all checks
	 */
	boolean checkTemplate(SessionToken session, Template template, CheckReport report);
}
