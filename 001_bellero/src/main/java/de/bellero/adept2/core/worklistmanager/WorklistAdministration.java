package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The administration of the worklists: their items as the worklist manager holds them and the
 * distribution of the items to the agents by their staff assignment rules. A worklist or item ID that
 * is not known, a staff assignment rule that cannot be resolved and a regular expression that does not
 * compile are refused with an {@link IllegalArgumentException}.
 */
public interface WorklistAdministration {

	/**
	 * @param session the session of the caller
	 * @param agent the agent
	 * @return the ID of the worklist of the agent (in its organisational position)
	 */
	UUID getWorklistID(SessionToken session, QualifiedAgent agent);

	/**
	 * @param session the session of the caller
	 * @param worklistID the worklist
	 * @param filter the items to hand out, {@code null} for all
	 * @return the items of the worklist
	 */
	IncrementalWorklist<AdministrativeWorklistItem> getInternalWorklist(SessionToken session, UUID worklistID, Filter filter);

	/**
	 * @param session the session of the caller, whose agent's items are handed out
	 * @param filter the items to hand out, {@code null} for all
	 * @return the items on the worklists of the agent in all its organisational positions
	 */
	IncrementalWorklist<AdministrativeWorklistItem> getGlobalWorklist(SessionToken session, Filter filter);

	/**
	 * @param session the session of the caller
	 * @param activity the activity
	 * @return the worklists holding an item of the activity, with their agents
	 */
	Map<UUID, QualifiedAgent> getWorklistsContaining(SessionToken session, EBPInstanceReference activity);

	/**
	 * @param session the session of the caller
	 * @param activity the activity
	 * @param agent the agent
	 * @return whether the activity is on the worklist of the agent
	 */
	boolean isOnWorklist(SessionToken session, EBPInstanceReference activity, QualifiedAgent agent);

	/**
	 * @param session the session of the caller
	 * @param activity the activity
	 * @return the item of the activity, {@code null} if there is none
	 */
	AdministrativeWorklistItem getWorklistItem(SessionToken session, EBPInstanceReference activity);

	/**
	 * Distributes the items with the staff assignment rule anew by the rule.
	 *
	 * @param session the session of the caller
	 * @param staffAssignmentRule the rule
	 */
	void redistributeItems(SessionToken session, String staffAssignmentRule);

	/**
	 * Distributes the items whose staff assignment rules match the regular expression anew by their rules.
	 *
	 * @param session the session of the caller
	 * @param regularExpression the regular expression
	 */
	void redistributeItemsRegExp(SessionToken session, String regularExpression);

	/**
	 * Distributes the items anew by their staff assignment rules.
	 *
	 * @param session the session of the caller
	 * @param itemIDs the items
	 */
	void redistributeItems(SessionToken session, Set<UUID> itemIDs);

	/**
	 * @param session the session of the caller
	 * @param worklistID the worklist
	 * @return whether there was such a worklist
	 */
	boolean removeInternalWorklist(SessionToken session, UUID worklistID);

	/**
	 * Connects to the execution manager again, which offers the work items.
	 *
	 * @param session the session of the caller
	 * @throws ReconnectionFailedException if the execution manager cannot be reached
	 */
	void reconnectToExecutionManager(SessionToken session)
	throws ReconnectionFailedException;
}
