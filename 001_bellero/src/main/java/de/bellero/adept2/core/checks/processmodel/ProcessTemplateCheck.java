package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.util.CheckReport;

/**
 * A check of a process template, run by a {@link ProcessTemplateCheckRunner}.
 */
public interface ProcessTemplateCheck {

	/**
	 * Checks the template and notes each finding in the report.
	 *
	 * @param template the template to check
	 * @param relations the node relations of the template
	 * @param checkReport the report that receives the findings, may be {@code null}
	 * @return whether the template passed the check
	 */
	boolean performCheck(Template template, NodeRelations relations, CheckReport checkReport);
}
