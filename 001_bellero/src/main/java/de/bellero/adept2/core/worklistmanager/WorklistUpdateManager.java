package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.types.Pair;

import java.util.List;
import java.util.UUID;

/**
 * The worklists of the clients: the items as an agent sees them, the changes since a revision,
 * worklists kept up to date through callbacks, the agents' settings of items and mails and their
 * absences. A worklist ID or item ID that is not known is refused with an
 * {@link IllegalArgumentException}.
 */
public interface WorklistUpdateManager {

	/**
	 * @param session the session of the caller
	 * @param worklistID the worklist
	 * @param configuration how the client's worklist is kept up to date
	 * @return the client's worklist and its items
	 */
	Pair<ClientWorklist, IncrementalWorklist<ClientWorklistItem>> createClientWorklist(SessionToken session, UUID worklistID,
		WorklistUpdateConfiguration configuration);

	/**
	 * Logs the agent of the session on, which gives it a worklist if it has none, and creates its
	 * client's worklist.
	 *
	 * @param session the session of the caller
	 * @param configuration how the client's worklist is kept up to date
	 * @return the client's worklist and its items
	 */
	Pair<ClientWorklist, IncrementalWorklist<ClientWorklistItem>> logonAndCreateClientWorklist(SessionToken session,
		WorklistUpdateConfiguration configuration);

	/**
	 * @param session the session of the caller
	 * @param worklistID the worklist
	 * @param since the revision the client has; all items are handed out as added if the worklist
	 *          has been initialised anew since
	 * @param filter the items whose changes are handed out, {@code null} for all
	 * @return the changes of the worklist since the revision
	 */
	IncrementalWorklistUpdate getWorklistUpdates(SessionToken session, UUID worklistID, WorklistRevision since, Filter filter);

	/**
	 * Keeps a client's worklist up to date: each change of the worklist from the revision on is handed
	 * to the callback.
	 *
	 * @param session the session of the caller
	 * @param worklistID the worklist
	 * @param clientWorklistID the ID the client gave its worklist
	 * @param agent the agent of the client
	 * @param configuration how the worklist is kept up to date
	 * @param revision the revision the client has
	 * @param callback receives the changes
	 */
	void addUpdateableClientWorklist(SessionToken session, UUID worklistID, long clientWorklistID, QualifiedAgent agent,
		WorklistUpdateConfiguration configuration, WorklistRevision revision, ClientWorklistCallback callback);

	/**
	 * Stops keeping a client's worklist up to date.
	 *
	 * @param session the session of the caller
	 * @param worklistID the worklist
	 * @param clientWorklistID the ID the client gave its worklist
	 */
	void removeUpdateableClientWorklist(SessionToken session, UUID worklistID, long clientWorklistID);

	/**
	 * @param session the session of the caller
	 * @param worklistID the worklist
	 * @param clientWorklistID the ID the client gave its worklist
	 * @return whether the client's worklist is kept up to date
	 */
	boolean isRegisteredForUpdates(SessionToken session, UUID worklistID, long clientWorklistID);

	/**
	 * Takes the item off the worklist: its agent does not work on it.
	 *
	 * @param session the session of the caller
	 * @param worklistID the worklist
	 * @param itemID the item
	 */
	void rejectWorklistItem(SessionToken session, UUID worklistID, UUID itemID);

	/**
	 * Keeps the values the agent set for an item: title, description, priority and user attributes.
	 *
	 * @param session the session of the caller
	 * @param item the item with the values, on the agent's worklist
	 * @return whether the item is on the worklist
	 */
	boolean updateIndividualSettings(SessionToken session, ClientWorklistItem item);

	/**
	 * @param session the session of the caller
	 * @param itemID the item
	 * @return the data attached to the item, {@code null} if there are none
	 */
	ParameterDataContext getAttachedDataContext(SessionToken session, UUID itemID);

	/**
	 * @param session the session of the caller
	 * @param receiver the agent receiving the mails
	 * @param notify whether the agent is told of the changes of its worklist by mail
	 * @param configuration how often
	 */
	void setMailNotification(SessionToken session, QualifiedAgent receiver, boolean notify, WorklistUpdateConfiguration configuration);

	/**
	 * @param session the session of the caller
	 * @param receiver the agent
	 * @return how the agent is told of changes by mail, {@code null} if it is not
	 */
	WorklistUpdateConfiguration getMailNotificationInformation(SessionToken session, QualifiedAgent receiver);

	/**
	 * @param session the session of the caller
	 * @return the agents that the caller may set absent
	 * @throws DataSourceException if the agents cannot be read
	 */
	RemoteIterator<List<QualifiedAgent>> getPossibleAbsentees(SessionToken session)
	throws DataSourceException;

	/**
	 * @param session the session of the caller
	 * @param absentee the agent
	 * @param from when the absence begins, in milliseconds, 0 for now
	 * @param to when it ends, in milliseconds, 0 for not yet known
	 * @param substitutionRule the staff assignment rule of the substitutes, may be {@code null}
	 */
	void setAbsent(SessionToken session, QualifiedAgent absentee, long from, long to, String substitutionRule);

	/**
	 * Drops the absence recorded for the agent.
	 *
	 * @param session the session of the caller
	 * @param absentee the agent
	 */
	void dropAbsence(SessionToken session, QualifiedAgent absentee);

	/**
	 * @param session the session of the caller
	 * @param agent the agent
	 * @return the absence recorded for the agent
	 */
	AbsenceInformation getAbsenceInformation(SessionToken session, QualifiedAgent agent);

	/**
	 * Ends an absence of the agent that is in effect now.
	 *
	 * @param session the session of the caller
	 * @param agent the agent
	 */
	void setPresent(SessionToken session, QualifiedAgent agent);
}
