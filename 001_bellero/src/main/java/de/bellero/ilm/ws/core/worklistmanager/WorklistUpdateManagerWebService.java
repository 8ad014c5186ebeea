package de.bellero.ilm.ws.core.worklistmanager;

import static de.bellero.ilm.ws.core.worklistmanager.WorklistAdministrationWebService.refused;

import de.bellero.adept2.core.worklistmanager.WorklistUpdateManager;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.adept2.model.worklistmodel.WorklistUpdate;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.core.worklistmanager.ClientWorklistCallback;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.execution.InputDataContext;
import de.bellero.ilm.model.worklistmodel.AbsenceInformation;
import de.bellero.ilm.model.worklistmodel.ClientWorklistItem;
import de.bellero.ilm.model.worklistmodel.IncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.InitialIncClientWorklistData;
import de.bellero.ilm.model.worklistmodel.InitialIncWorklistUpdateData;
import de.bellero.ilm.model.worklistmodel.PredefinedFilter;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.model.worklistmodel.WorklistRevision;
import de.bellero.ilm.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.base.sessionmanagement.QaRemoteIteratorWebService;
import de.bellero.ilm.ws.model.worklistmodel.IncClientWorklistsWebService;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistUpdateWebService;

import java.util.Date;
import java.util.UUID;

/**
 * The web service of the worklists of the clients. A worklist or item ID the worklist manager does not know is
 * answered with a {@link ParameterException} naming the parameter.
 */
public class WorklistUpdateManagerWebService extends AbstractSubResourceWebService<WorklistUpdateManager> {

	private final FilterFactory ff;

	private final WorklistModelFactory wmf;

	private final IncClientWorklistsWebService<InitialIncClientWorklistData, IncClientWorklistData> incWorklists;

	private final IncWorklistUpdateWebService incUpdates;

	private final QaRemoteIteratorWebService possibleAbsentees;

	/**
	 * @param ff
	 *            makes the filters of the predefined filters
	 * @param wmf
	 *            makes the objects of the worklist model
	 * @param parent
	 *            the web service of the worklist manager
	 */
	public WorklistUpdateManagerWebService(WorklistUpdateManager service, FilterFactory ff, WorklistModelFactory wmf,
			AbstractSubResourceWebService<?> parent) {
		super(service, parent);
		this.ff = ff;
		this.wmf = wmf;
		incWorklists = new IncClientWorklistsWebService<>(Transformation::toIlm, ff, InitialIncClientWorklistData::new,
				IncClientWorklistData::new, this);
		incUpdates = new IncWorklistUpdateWebService(this);
		possibleAbsentees = new QaRemoteIteratorWebService(this);
	}

	/** @return the web service paging the client worklists */
	public IncClientWorklistsWebService<InitialIncClientWorklistData, IncClientWorklistData> getIncWorklistWebService() {
		return incWorklists;
	}

	/** @return the web service paging the changes of worklists */
	public IncWorklistUpdateWebService getIncWorklistUpdateWebService() {
		return incUpdates;
	}

	/** @return the web service paging the possible absentees */
	public QaRemoteIteratorWebService getQaRemoteIteratorWebService() {
		return possibleAbsentees;
	}

	/** @return the first page of a new client worklist of the worklist */
	public InitialIncClientWorklistData createClientWorklistIncrementally(SessionToken session, UUID worklistId, Integer count,
			WorklistUpdateConfiguration wuConf) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		Pair<ClientWorklist, IncrementalWorklist<de.bellero.adept2.model.worklistmodel.ClientWorklistItem>> cw;
		try {
			cw = getService().createClientWorklist(s, worklistId, Transformation.fromIlm(wmf, ff, wuConf));
		} catch (IllegalArgumentException e) {
			throw refused("worklistId", e);
		}
		return incWorklists.init(cw.getSecond(), cw.getFirst(), count);
	}

	/** @return the first page of a new client worklist of the session's agent, who is logged on */
	public InitialIncClientWorklistData logonAndCreateClientWorklistIncrementally(SessionToken session, Integer count,
			WorklistUpdateConfiguration wuConf) throws ParameterException {
		Pair<ClientWorklist, IncrementalWorklist<de.bellero.adept2.model.worklistmodel.ClientWorklistItem>> cw = getService()
				.logonAndCreateClientWorklist(fromIlm(session), Transformation.fromIlm(wmf, ff, wuConf));
		return incWorklists.init(cw.getSecond(), cw.getFirst(), count);
	}

	/** @return the first page of the changes of the worklist since the revision */
	public InitialIncWorklistUpdateData getWorklistUpdatesIncrementally(SessionToken session, UUID worklistId, WorklistRevision since,
			Integer count, PredefinedFilter filter) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		try {
			return incUpdates.init(getService().getWorklistUpdates(s, worklistId, Transformation.fromIlm(wmf, since),
					Transformation.fromIlm(ff, filter)), count);
		} catch (IllegalArgumentException e) {
			throw refused("worklistId", e);
		}
	}

	/**
	 * Keeps the client's worklist up to date through the callback.
	 */
	public void addUpdateableClientWorklist(SessionToken session, UUID id, Long cwId, QualifiedAgent agent,
			WorklistUpdateConfiguration wuConf, WorklistRevision revision, ClientWorklistCallback callback) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		try {
			getService().addUpdateableClientWorklist(s, id, cwId, de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(agent),
					Transformation.fromIlm(wmf, ff, wuConf), Transformation.fromIlm(wmf, revision), new Callback(callback, cwId));
		} catch (IllegalArgumentException e) {
			throw refused("id", e);
		}
	}

	/** Stops keeping the client's worklist up to date. */
	public void removeUpdateableClientWorklist(SessionToken session, UUID id, Long cwId) throws ParameterException {
		getService().removeUpdateableClientWorklist(fromIlm(session), id, cwId);
	}

	/** @return whether the client's worklist is kept up to date */
	public Boolean isRegisteredForUpdates(SessionToken session, UUID id, Long cwId) throws ParameterException {
		return getService().isRegisteredForUpdates(fromIlm(session), id, cwId);
	}

	/** Takes the item off the worklist. */
	public void rejectWorklistItem(SessionToken session, UUID worklistId, UUID itemId) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		try {
			getService().rejectWorklistItem(s, worklistId, itemId);
		} catch (IllegalArgumentException e) {
			throw refused(isWorklist(s, worklistId) ? "itemId" : "worklistId", e);
		}
	}

	/** @return whether the worklist manager knows the worklist, asked by its changes */
	private boolean isWorklist(de.bellero.adept2.base.sessionmanagement.SessionToken s, UUID worklistId) {
		try {
			getService().getWorklistUpdates(s, worklistId, null, null);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** @return whether the item is on its worklist, whose agent's values of it are kept */
	public Boolean updateIndividualSettings(SessionToken session, ClientWorklistItem item) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		try {
			return getService().updateIndividualSettings(s, Transformation.fromIlm(wmf, item));
		} catch (IllegalArgumentException e) {
			throw refused("item", e);
		}
	}

	/** @return the input data attached to the item (none if it has none) */
	public InputDataContext getAttachedDataContext(SessionToken session, UUID itemId) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		ParameterDataContext dc;
		try {
			dc = getService().getAttachedDataContext(s, itemId);
		} catch (IllegalArgumentException e) {
			throw refused("itemId", e);
		}
		return null == dc ? new InputDataContext()
				: de.bellero.ilm.model.execution.Transformation.fillInputDataContext(dc, dc.getParameters(), new InputDataContext(),
						getLogService().getClassSpecificJulLogger(getClass()));
	}

	/** Sets whether and how the agent is told of the changes of its worklist by mail. */
	public void setMailNotification(SessionToken session, QualifiedAgent receiver, Boolean notify, WorklistUpdateConfiguration conf)
			throws ParameterException {
		getService().setMailNotification(fromIlm(session), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(receiver),
				Boolean.TRUE.equals(notify), Transformation.fromIlm(wmf, ff, conf));
	}

	/** @return how the agent is told of changes by mail, <code>null</code> if it is not */
	public WorklistUpdateConfiguration getMailNotificationInformation(SessionToken session, QualifiedAgent receiver)
			throws ParameterException {
		return Transformation.toIlm(ff, getService().getMailNotificationInformation(fromIlm(session),
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(receiver)));
	}

	/** @return the first page of the agents the caller may set absent */
	public QaInitialRemoteIteratorData getPossibleAbsenteesIterator(SessionToken session, Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		try {
			return possibleAbsentees.init(getService().getPossibleAbsentees(s), count);
		} catch (de.bellero.adept2.util.DataSourceException dse) {
			throw new DataSourceException(dse);
		}
	}

	/** Records the absence of the agent. */
	public void setAbsent(SessionToken session, QualifiedAgent absentee, Date from, Date to, String substitutionRule)
			throws ParameterException {
		getService().setAbsent(fromIlm(session), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(absentee),
				null == from ? 0 : from.getTime(), null == to ? 0 : to.getTime(), substitutionRule);
	}

	/** Drops the absence recorded for the agent. */
	public void dropAbsence(SessionToken session, QualifiedAgent absentee) throws ParameterException {
		getService().dropAbsence(fromIlm(session), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(absentee));
	}

	/** @return the absence recorded for the agent */
	public AbsenceInformation getAbsenceInformation(SessionToken session, QualifiedAgent agent) throws ParameterException {
		return Transformation.toIlm(
				getService().getAbsenceInformation(fromIlm(session), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(agent)));
	}

	/** Ends an absence of the agent in effect now. */
	public void setPresent(SessionToken session, QualifiedAgent agent) throws ParameterException {
		getService().setPresent(fromIlm(session), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(agent));
	}

	/**
	 * Hands the changes of a worklist to the client's callback as the transfer objects of the client's worklist.
	 */
	private record Callback(ClientWorklistCallback callback, long cwId) implements de.bellero.adept2.core.worklistmanager.ClientWorklistCallback {

		@Override
		public void updateWorklist(WorklistUpdate update) {
			callback.updateWorklist(Transformation.toIlm(update, cwId));
		}

		@Override
		public void updateAvailable(WorklistUpdate update) {
			callback.updateAvailable(Transformation.toIlmNotification(update, cwId));
		}
	}
}
