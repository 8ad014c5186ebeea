package de.bellero.adept2.core.orgmodelmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.scripts.Script;
import de.bellero.adept2.model.scripts.ScriptEnvironmentException;
import de.bellero.adept2.model.scripts.ScriptEvaluationException;

import java.util.List;

/**
 * Validates and evaluates the scripts of organisational policies.
 */
public interface OrgPolicyScriptHandler {

	/**
	 * @param script a script
	 * @return the problems of the script, none if it is valid
	 */
	List<String> validateScript(Script script);

	/**
	 * @param session the session of the caller
	 * @param script a script
	 * @return the result of the script
	 * @throws ScriptEnvironmentException if the environment of the script cannot be had
	 * @throws ScriptEvaluationException if the script cannot be evaluated
	 */
	String evaluateScript(SessionToken session, Script script)
	throws ScriptEnvironmentException, ScriptEvaluationException;
}
