package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A worklist item of the in-memory worklist model as the worklist manager administers it.
 *
 * @param id the item ID
 * @param worklistIDs the worklists the item is on
 * @param title the title
 * @param description the description
 * @param activityReference what the item refers to
 * @param iconID the icon ID
 * @param groupID the ID of its activity group
 * @param priority the priority
 * @param escalationDate when the item escalates
 * @param dueDate when the item is due
 * @param state the state
 * @param assignedAgent the agent working on it, or {@code null}
 * @param currentEscalationLevel the escalation level
 * @param escalationHandlingProcedureID the escalation handling procedure
 * @param distributionHandlingProcedureID the distribution handling procedure
 * @param staffAssignmentRule the staff assignment rule
 * @param activationDate when the item was activated
 * @param assignmentDate when the item was assigned
 * @param complexity the complexity
 * @param currentDelegationLevel the delegation level
 * @param delegationHistory the delegations
 * @param delegationHandlingProcedureID the delegation handling procedure
 * @param repliedEnquiry the replied enquiry, or {@code null}
 * @param enquiries the open enquiries
 * @param processType the process type
 * @param processTemplateVersion the version of the template
 * @param processTemplateName the name of the template
 * @param processInstanceName the name of the instance
 * @param dataContext the data attached to the item, or {@code null}
 * @param supportedPlugins the supported plug-ins, may be {@code null}
 * @param pluginDatas the plug-in data, may be {@code null}
 * @param userAttributes the user attributes
 */
public record DefaultInternalWorklistItem(UUID id, UUID[] worklistIDs, String title, String description,
	ActivityReference activityReference, UUID iconID, UUID groupID, int priority, long escalationDate, long dueDate,
	WorklistItemState state, QualifiedAgent assignedAgent, int currentEscalationLevel,
	String escalationHandlingProcedureID, String distributionHandlingProcedureID, String staffAssignmentRule,
	long activationDate, long assignmentDate, long complexity, int currentDelegationLevel,
	List<Delegation> delegationHistory, String delegationHandlingProcedureID, Enquiry repliedEnquiry,
	List<Enquiry> enquiries, String processType, String processTemplateVersion, String processTemplateName,
	String processInstanceName, ParameterDataContext dataContext, Map<String, Set<String>> supportedPlugins,
	Map<String, PluginData> pluginDatas, Map<String, String> userAttributes)
implements AdministrativeWorklistItem, Serializable {

	/**
	 * A delegation of a worklist item.
	 *
	 * @param delegator the agent who delegated the item
	 * @param recipients the agents the item was delegated to
	 * @param comment the comment of the delegator, or {@code null}
	 */
	public record DefaultDelegation(QualifiedAgent delegator, Set<QualifiedAgent> recipients, String comment)
	implements Delegation, Serializable {
	}
}
