/*
 * Creates the objects of the in-memory worklist model by handing each method's arguments, in the
 * same order, to the constructor of one implementing type, with no checks or conversion.
 * Worklists, revisions, updates and update configurations are records, so they keep the given
 * lists and maps themselves and share them with the caller. The common model's factory methods
 * come from DefaultCommonModelFactory. The class holds no state, so its methods can be called in
 * any order.
 */
package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultCommonModelFactory;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.Worklist;
import de.bellero.adept2.model.worklistmodel.WorklistItem.Delegation;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The factory of the in-memory worklist model.
 */
public class DefaultWorklistModelFactory
extends DefaultCommonModelFactory
implements WorklistModelFactory {

	/**
	 * The diamond infers DefaultWorklist<AdministrativeWorklistItem> from the items list, and the
	 * record keeps that list and the user attribute map themselves, so a caller's later changes to
	 * them show in the worklist.
	 */
	@Override
	public Worklist<? extends AdministrativeWorklistItem> createAdministrativeWorklist(final UUID worklistID,
		final QualifiedAgent agent, final List<AdministrativeWorklistItem> items, final WorklistRevision revision,
		final Map<String, String> userAttributes) {
		return new DefaultWorklist<>(worklistID, agent, items, revision, userAttributes);
	}

	/**
	 * Both the UUID and the numeric client worklist ID are handed on, together with the
	 * initialisation date and update count, the same two values that createWorklistRevision takes.
	 */
	@Override
	public ClientWorklist createClientWorklist(final UUID worklistID, final long clientWorklistID,
		final QualifiedAgent agent, final long initialisationDate, final long updateCount,
		final WorklistUpdateConfiguration configuration, final Map<String, String> userAttributes) {
		return new DefaultClientWorklist(worklistID, clientWorklistID, agent, initialisationDate, updateCount,
			configuration, userAttributes);
	}

	/**
	 * By the record's documentation, updateIntervals maps priorities to milliseconds and an
	 * incrementalUpdateThreshold of -1 means updates are always incremental; neither is checked
	 * here, and filter may be null.
	 */
	@Override
	public WorklistUpdateConfiguration createWorklistConfiguration(final int updateModeThreshold,
		final Map<Integer, Long> updateIntervals, final int incrementalUpdateThreshold, final Filter filter,
		final Map<String, String> userAttributes) {
		return new DefaultWorklistUpdateConfiguration(updateModeThreshold, updateIntervals,
			incrementalUpdateThreshold, filter, userAttributes);
	}

	/**
	 * The administrative item is built as a DefaultInternalWorklistItem and takes several worklist
	 * IDs, the full delegation history and all enquiries, where the client item takes one worklist
	 * ID, the current delegation and the current enquiry.
	 */
	@Override
	public AdministrativeWorklistItem createAdministrativeWorklistItem(final UUID id, final UUID[] worklistIDs,
		final String title, final String description, final ActivityReference activityReference, final UUID iconID,
		final UUID groupID, final int priority, final long escalationDate, final long dueDate,
		final WorklistItemState state, final QualifiedAgent assignedAgent, final int currentEscalationLevel,
		final String escalationHandlingProcedureID, final String distributionHandlingProcedureID,
		final String staffAssignmentRule, final long activationDate, final long assignmentDate,
		final long complexity, final int currentDelegationLevel, final List<Delegation> delegationHistory,
		final String delegationHandlingProcedureID, final Enquiry repliedEnquiry, final List<Enquiry> enquiries,
		final String processType, final String processTemplateVersion, final String processTemplateName,
		final String processInstanceName, final ParameterDataContext dataContext,
		final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginDatas,
		final Map<String, String> userAttributes) {
		return new DefaultInternalWorklistItem(id, worklistIDs, title, description, activityReference, iconID,
			groupID, priority, escalationDate, dueDate, state, assignedAgent, currentEscalationLevel,
			escalationHandlingProcedureID, distributionHandlingProcedureID, staffAssignmentRule, activationDate,
			assignmentDate, complexity, currentDelegationLevel, delegationHistory, delegationHandlingProcedureID,
			repliedEnquiry, enquiries, processType, processTemplateVersion, processTemplateName, processInstanceName,
			dataContext, supportedPlugins, pluginDatas, userAttributes);
	}

	/**
	 * The individual values are passed next to their general counterparts (title, description,
	 * priority, escalation and due dates, escalation handling procedure, plugins and user
	 * attributes), and substitutedFrom is passed as given.
	 */
	@Override
	public ClientWorklistItem createClientWorklistItem(final UUID id, final UUID worklistID, final String title,
		final String description, final ActivityReference activityReference, final UUID iconID, final UUID groupID,
		final WorklistItemState state, final int priority, final long complexity, final long activationDate,
		final long assignmentDate, final QualifiedAgent assignedAgent, final long escalationDate, final long dueDate,
		final int currentEscalationLevel, final int currentDelegationLevel, final Delegation currentDelegation,
		final Enquiry repliedEnquiry, final Enquiry currentEnquiry, final String processType,
		final String processTemplateVersion, final String processTemplateName, final String processInstanceName,
		final String individualTitle, final String individualDescription, final int individualPriority,
		final long individualEscalationDate, final long individualDueDate,
		final String individualEscalationHandlingProcedureID, final long resubmissionDate,
		final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginDatas,
		final Map<String, Set<String>> individualSupportedPlugins,
		final Map<String, PluginData> individualPluginDatas, final Map<String, String> userAttributes,
		final Map<String, String> individualUserAttributes, final Set<QualifiedAgent> substitutedFrom) {
		return new DefaultClientWorklistItem(id, worklistID, title, description, activityReference, iconID, groupID,
			state, priority, complexity, activationDate, assignmentDate, assignedAgent, escalationDate, dueDate,
			currentEscalationLevel, currentDelegationLevel, currentDelegation, repliedEnquiry, currentEnquiry,
			processType, processTemplateVersion, processTemplateName, processInstanceName, individualTitle,
			individualDescription, individualPriority, individualEscalationDate, individualDueDate,
			individualEscalationHandlingProcedureID, resubmissionDate, supportedPlugins, pluginDatas,
			individualSupportedPlugins, individualPluginDatas, userAttributes, individualUserAttributes,
			substitutedFrom);
	}

	/**
	 * Holds the two values as given; for example (1000, 3) gives a revision whose
	 * getInitialisationDate() returns 1000 and getUpdateCount() returns 3, and two revisions built
	 * from the same values are equal as records.
	 */
	@Override
	public WorklistRevision createWorklistRevision(final long initialisationDate, final long updateCount) {
		return new DefaultWorklistRevision(initialisationDate, updateCount);
	}

	/**
	 * sourceRevision is a full revision while targetRevision is only an update count, so an update
	 * leads from one revision to the count it reaches; maxPriority is taken as given and is not
	 * computed from itemUpdates.
	 */
	@Override
	public WorklistUpdate createWorklistUpdate(final UUID worklistID, final WorklistRevision sourceRevision,
		final long targetRevision, final int maxPriority,
		final Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates, final Map<String, String> userAttributes) {
		return new DefaultWorklistUpdate(worklistID, sourceRevision, targetRevision, maxPriority, itemUpdates,
			userAttributes);
	}
}
