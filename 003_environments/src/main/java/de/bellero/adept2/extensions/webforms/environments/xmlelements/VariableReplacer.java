package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.base.sessionmanagement.RichAgent;
import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces all variables in a string by their respective values.
 * Attributes have to be of the form: <code>${GROUP.name}</code> inside the
 * given string
 * 
 * The allowed groups and attributes are:
 * <ul>
 * <li>Agent:
 *  <ul>
 *   <li>id: agent id</li>
 *   <li>userName: username of agent</li>
 *   <li>fullName: full name of agent</li>
 *   <li>email: eMail address associated to agent</li>
 *   <li>locale: locale of agent</li>
 *   <li>language: language of agent's locale</li>
 *   <li>country: country of agent's locale</li>
 *  </ul>
 * <li>Node:
 *  <ul>
 *   <li>id: activity node id</li>
 *   <li>name: name of activity</li>
 *   <li>description: description of activity</li>
 *   <li>iteration: iteration of activity</li>
 *  </ul>
 * </ul>
 */
public class VariableReplacer {
	// Constants
	
	private static final Pattern VAR_PATTERN = 
		Pattern.compile("\\$\\{(Agent|Node|Instance|Form|Activity|Input).(.*?)\\}");
	
	
	// Attributes
	
	RuntimeContext rc;
	
	
	// Methods

    /**
     * Creates a new VariableReplacer with the given runtime configuration.
     *
     * @param rc the runtime configuration to get the values from
     */    
	public VariableReplacer(RuntimeContext rc) {
		this.rc = rc;
	}
	
	/**
	 * Replaces ${Group.name} placeholders. The name runs up to the first '}'. A null value leaves
	 * the placeholder as written and logs it as severe. This always happens for Activity and Input
	 * and for unknown Node, Instance and Form names.
	 */
	public String replaceVariables(String string) {
		StringBuffer sb = new StringBuffer();		
		Matcher matcher = VAR_PATTERN.matcher(string);	

		while (matcher.find()) {
			String attrValue = null;			
			String attrGroup = matcher.group(1);
			String attrName = matcher.group(2);
			
			// Replace
			RichAgent agent = rc.getAgent();
			// Without an agent, every Agent placeholder stays as written.
			if (attrGroup.equals("Agent") && agent != null) {
				if (attrName.equals("id")) {
					attrValue = Long.toString(agent.getQualifiedAgent().getAgentID());
				}
				else if (attrName.equals("userName")){
					attrValue = agent.getQualifiedAgent().getAgentUserName();
				}
				else if (attrName.equals("fullName")){
					attrValue = agent.getUserReadableName();
				}
				else if (attrName.equals("email")){
					attrValue = agent.getMailAddress();
				}
				else if (attrName.equals("locale")){
					attrValue = agent.getLocale().toString();
				}
				else if (attrName.equals("language")){
					attrValue = agent.getLocale().getLanguage();
				}
				else if (attrName.equals("country")){
					attrValue = agent.getLocale().getCountry();
				}
				else if (attrName.equals("orgPosId")){
					attrValue = Long.toString(agent.getQualifiedAgent().getOrgPositionID());
				}
				else if (attrName.equals("orgPosName")){
					attrValue = agent.getQualifiedAgent().getOrgPositionName();
				}
				else {
					// Any other Agent name is looked up in the additional attributes. A missing
					// one becomes "" and is replaced by nothing instead of being kept.
					attrValue = agent.getAdditionalAttributes().get(attrName);
					if (attrValue == null) {
						attrValue = "";
					}
				}
			}
			else if (attrGroup.equals("Node")) {
				if (attrName.equals("id")) {
					attrValue = Integer.toString(rc.getSessionContext().getEBPInstanceReference().getNodeID());
				}
				else if (attrName.equals("name")) {
					attrValue = rc.getActivityInstance().getName();
				}
				else if (attrName.equals("description")) {
					attrValue = rc.getActivityInstance().getDescription();
				}
				else if (attrName.equals("iteration")) {
					attrValue = Integer.toString(rc.getSessionContext().getEBPInstanceReference().getNodeIteration());
				}
			}
			else if (attrGroup.equals("Instance")) {
				if (attrName.equals("id")) {
					attrValue = rc.getSessionContext().getEBPInstanceReference().getInstanceID().toString();
				}
				else if (attrName.equals("logId")) {
					attrValue = rc.getSessionContext().getEBPInstanceReference().getInstanceLogId().toString();
				}				
				else if (attrName.equals("name")) {
					attrValue = rc.getActivityInstance().getProcessInstanceName();
				}
				else if (attrName.equals("baseTemplateId")) {
					attrValue = rc.getSessionContext().getEBPInstanceReference().getBaseTemplateID().toString();
				}
			}
			else if (attrGroup.equals("Form")) {
				if (attrName.equals("locale")) {
					// Stays as written when no form locale is set.
					if (rc.getFormLocale() != null) {
						attrValue = rc.getFormLocale().toString();
					}
				}
				else if (attrName.equals("isViewOnly")) {
					attrValue = Boolean.toString(rc.isViewOnly());
				}
			}
			else if (attrGroup.equals("Activity")) {
				// TODO!
			}
			else if (attrGroup.equals("Input")) {
				// TODO!
			}

			// Valid replacement found?
			if (attrValue != null) {
		        // quoteReplacement makes '$' and '\' in values literal instead of group
		        // references.
		        matcher.appendReplacement(sb, Matcher.quoteReplacement(attrValue));
			}
			// No
			else {
				// Output warning
				String msg = "The attribute '%s.%s' does not exist or is not set.";
				msg = String.format(msg, attrGroup, attrName);
				rc.getLogger().severe(msg);
				// Do not replace
		        matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group()));				
			}
		}
		// Copies the text after the last placeholder. Without this call, that text would be lost.
		matcher.appendTail(sb);

		return sb.toString();
	}
}
