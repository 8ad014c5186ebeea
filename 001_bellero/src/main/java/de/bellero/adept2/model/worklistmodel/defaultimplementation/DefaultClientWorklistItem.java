package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A worklist item of the in-memory worklist model as a client shows it to one agent.
 *
 * @param id the item ID
 * @param worklistID the worklist the item is on
 * @param title the title
 * @param description the description
 * @param activityReference what the item refers to
 * @param iconID the icon ID
 * @param groupID the ID of its activity group
 * @param state the state
 * @param priority the priority
 * @param complexity the complexity
 * @param activationDate when the item was activated
 * @param assignmentDate when the item was assigned
 * @param assignedAgent the agent working on it, or {@code null}
 * @param escalationDate when the item escalates
 * @param dueDate when the item is due
 * @param currentEscalationLevel the escalation level
 * @param currentDelegationLevel the delegation level
 * @param currentDelegation the last delegation, or {@code null}
 * @param repliedEnquiry the replied enquiry, or {@code null}
 * @param currentEnquiry the open enquiry, or {@code null}
 * @param processType the process type
 * @param processTemplateVersion the version of the template
 * @param processTemplateName the name of the template
 * @param processInstanceName the name of the instance
 * @param individualTitle the title the agent set, or {@code null}
 * @param individualDescription the description the agent set, or {@code null}
 * @param individualPriority the priority the agent set
 * @param individualEscalationDate the escalation date the agent set
 * @param individualDueDate the due date the agent set
 * @param individualEscalationHandlingProcedureID the escalation handling procedure the agent set
 * @param resubmissionDate when the item is shown again
 * @param supportedPlugins the supported plug-ins, may be {@code null}
 * @param pluginDatas the plug-in data, may be {@code null}
 * @param individualSupportedPlugins the supported plug-ins the agent set, may be {@code null}
 * @param individualPluginDatas the plug-in data the agent set, may be {@code null}
 * @param userAttributes the user attributes
 * @param individualUserAttributes the user attributes the agent set
 * @param substitutedFrom the agents the assigned agent substitutes for, or {@code null}
 */
public record DefaultClientWorklistItem(UUID id, UUID worklistID, String title, String description,
	ActivityReference activityReference, UUID iconID, UUID groupID, WorklistItemState state, int priority,
	long complexity, long activationDate, long assignmentDate, QualifiedAgent assignedAgent, long escalationDate,
	long dueDate, int currentEscalationLevel, int currentDelegationLevel, Delegation currentDelegation,
	Enquiry repliedEnquiry, Enquiry currentEnquiry, String processType, String processTemplateVersion,
	String processTemplateName, String processInstanceName, String individualTitle, String individualDescription,
	int individualPriority, long individualEscalationDate, long individualDueDate,
	String individualEscalationHandlingProcedureID, long resubmissionDate, Map<String, Set<String>> supportedPlugins,
	Map<String, PluginData> pluginDatas, Map<String, Set<String>> individualSupportedPlugins,
	Map<String, PluginData> individualPluginDatas, Map<String, String> userAttributes,
	Map<String, String> individualUserAttributes, Set<QualifiedAgent> substitutedFrom)
implements ClientWorklistItem, Serializable {
}
