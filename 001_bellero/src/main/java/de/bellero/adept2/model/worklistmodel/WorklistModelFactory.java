package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The factory for worklist models, as the model factory registry hands it out.
 */
public interface WorklistModelFactory
extends CommonModelFactory {

	/**
	 * Creates the worklist of an agent as the worklist manager administers it.
	 *
	 * @param worklistID the worklist ID
	 * @param agent the agent
	 * @param items the items
	 * @param revision the revision
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the worklist
	 */
	Worklist<? extends AdministrativeWorklistItem> createAdministrativeWorklist(UUID worklistID,
		QualifiedAgent agent, List<AdministrativeWorklistItem> items, WorklistRevision revision,
		Map<String, String> userAttributes);

	/**
	 * Creates the worklist of an agent as a client keeps it.
	 *
	 * @param worklistID the worklist ID
	 * @param clientWorklistID the ID the client gave the worklist
	 * @param agent the agent
	 * @param initialisationDate when the worklist was initialised, in milliseconds
	 * @param updateCount the number of updates since
	 * @param configuration how the worklist is kept up to date, or {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the worklist
	 */
	ClientWorklist createClientWorklist(UUID worklistID, long clientWorklistID, QualifiedAgent agent,
		long initialisationDate, long updateCount, WorklistUpdateConfiguration configuration,
		Map<String, String> userAttributes);

	/**
	 * Creates the configuration of the updates of a client worklist.
	 *
	 * @param updateModeThreshold the number of items from which the update mode changes
	 * @param updateIntervals the update intervals in milliseconds by priority
	 * @param incrementalUpdateThreshold the number of changes up to which updates are incremental, -1 for always
	 * @param filter the filter of the items shown, or {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the configuration
	 */
	WorklistUpdateConfiguration createWorklistConfiguration(int updateModeThreshold,
		Map<Integer, Long> updateIntervals, int incrementalUpdateThreshold, Filter filter,
		Map<String, String> userAttributes);

	/**
	 * Creates a worklist item as the worklist manager administers it.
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
	 * @return the item
	 */
	AdministrativeWorklistItem createAdministrativeWorklistItem(UUID id, UUID[] worklistIDs, String title,
		String description, ActivityReference activityReference, UUID iconID, UUID groupID, int priority,
		long escalationDate, long dueDate, WorklistItemState state, QualifiedAgent assignedAgent,
		int currentEscalationLevel, String escalationHandlingProcedureID, String distributionHandlingProcedureID,
		String staffAssignmentRule, long activationDate, long assignmentDate, long complexity,
		int currentDelegationLevel, List<Delegation> delegationHistory, String delegationHandlingProcedureID,
		Enquiry repliedEnquiry, List<Enquiry> enquiries, String processType, String processTemplateVersion,
		String processTemplateName, String processInstanceName, ParameterDataContext dataContext,
		Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
		Map<String, String> userAttributes);

	/**
	 * Creates a worklist item as a client shows it to one agent.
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
	 * @return the item
	 */
	ClientWorklistItem createClientWorklistItem(UUID id, UUID worklistID, String title, String description,
		ActivityReference activityReference, UUID iconID, UUID groupID, WorklistItemState state, int priority,
		long complexity, long activationDate, long assignmentDate, QualifiedAgent assignedAgent, long escalationDate,
		long dueDate, int currentEscalationLevel, int currentDelegationLevel, Delegation currentDelegation,
		Enquiry repliedEnquiry, Enquiry currentEnquiry, String processType, String processTemplateVersion,
		String processTemplateName, String processInstanceName, String individualTitle, String individualDescription,
		int individualPriority, long individualEscalationDate, long individualDueDate,
		String individualEscalationHandlingProcedureID, long resubmissionDate,
		Map<String, Set<String>> supportedPlugins, Map<String, PluginData> pluginDatas,
		Map<String, Set<String>> individualSupportedPlugins, Map<String, PluginData> individualPluginDatas,
		Map<String, String> userAttributes, Map<String, String> individualUserAttributes,
		Set<QualifiedAgent> substitutedFrom);

	/**
	 * Creates the revision of a worklist.
	 *
	 * @param initialisationDate when the worklist was initialised, in milliseconds
	 * @param updateCount the number of updates since
	 * @return the revision
	 */
	WorklistRevision createWorklistRevision(long initialisationDate, long updateCount);

	/**
	 * Creates the changes of the items of a worklist.
	 *
	 * @param worklistID the worklist ID
	 * @param sourceRevision the revision the changes start from
	 * @param targetRevision the update count they lead to
	 * @param maxPriority the highest priority among the changed items
	 * @param itemUpdates the changed items with the kind of change
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the update
	 */
	WorklistUpdate createWorklistUpdate(UUID worklistID, WorklistRevision sourceRevision, long targetRevision,
		int maxPriority, Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates,
		Map<String, String> userAttributes);
}
