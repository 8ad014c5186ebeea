package de.bellero.adept2.core.orgmodelmanager;

/**
 * The service of the scripts of organisational policies.
 */
public interface OrgPolicyScriptService {

	/** @return the handler that validates and evaluates the scripts */
	OrgPolicyScriptHandler getOrgPolicyScriptHandler();
}
