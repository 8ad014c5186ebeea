package de.bellero.adept2.core.checks.processmodel.activity;

import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;

/**
 * A check of the activities of one executable component: whether their parameters and
 * configuration suit the component.
 */
public interface ExecutableComponentCheck {

	/**
	 * @param activity the activity
	 * @param checkReport the report that receives the findings
	 * @param affectedNode the URI of the node of the activity, named by the entries
	 * @return whether the activity passed the check
	 */
	boolean performCheck(AbstractActivity activity, CheckReport checkReport, URI affectedNode);
}
