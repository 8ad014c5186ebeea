package de.bellero.ilm.ws.core.worklistmanager;

import de.bellero.adept2.core.worklistmanager.ReconnectionFailedException;
import de.bellero.adept2.core.worklistmanager.WorklistAdministration;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.processmodel.EbpInstanceReference;
import de.bellero.ilm.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.ilm.model.worklistmodel.IncAdminWorklistData;
import de.bellero.ilm.model.worklistmodel.InitialIncAdminWorklistData;
import de.bellero.ilm.model.worklistmodel.PredefinedFilter;
import de.bellero.ilm.model.worklistmodel.Transformation;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractSubResourceWebService;
import de.bellero.ilm.ws.model.worklistmodel.IncWorklistsWebService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The web service of the administration of the worklists. A worklist ID the worklist manager does not know is
 * answered with a {@link ParameterException} naming the parameter.
 */
public class WorklistAdministrationWebService extends AbstractSubResourceWebService<WorklistAdministration> {

	private final FilterFactory ff;

	private final IncWorklistsWebService<de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem, AdministrativeWorklistItem, InitialIncAdminWorklistData, IncAdminWorklistData> incWorklists;

	/**
	 * @param ff
	 *            makes the filters of the predefined filters
	 * @param parent
	 *            the web service of the worklist manager
	 */
	public WorklistAdministrationWebService(WorklistAdministration service, FilterFactory ff, AbstractSubResourceWebService<?> parent) {
		super(service, parent);
		this.ff = ff;
		incWorklists = new IncWorklistsWebService<>(Transformation::toIlm, InitialIncAdminWorklistData::new, IncAdminWorklistData::new, this);
	}

	/** @return the web service paging the worklists */
	public IncWorklistsWebService<de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem, AdministrativeWorklistItem, InitialIncAdminWorklistData, IncAdminWorklistData> getIncWorklistWebService() {
		return incWorklists;
	}

	/** @return the exception naming the parameter the worklist manager refused */
	static ParameterException refused(String name, IllegalArgumentException e) {
		return new ParameterException(name, "operation", e.getMessage());
	}

	/** @return the ID of the agent's worklist */
	public UUID getWorklistId(SessionToken session, QualifiedAgent actor) throws ParameterException {
		return getService().getWorklistID(fromIlm(session), de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(actor));
	}

	/** @return the first page of the worklist */
	public InitialIncAdminWorklistData getInternalWorklistIncrementally(SessionToken session, UUID worklistId, Integer count,
			PredefinedFilter filter) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		try {
			return incWorklists.init(getService().getInternalWorklist(s, worklistId, Transformation.fromIlm(ff, filter)), count);
		} catch (IllegalArgumentException e) {
			throw refused("worklistId", e);
		}
	}

	/** @return the first page of the items on the worklists of the session's agent */
	public InitialIncAdminWorklistData getGlobalWorklistIncrementally(SessionToken session, Integer count, PredefinedFilter filter)
			throws ParameterException {
		return incWorklists.init(getService().getGlobalWorklist(fromIlm(session), Transformation.fromIlm(ff, filter)), count);
	}

	/** @return the worklists holding an item of the activity, with their agents */
	public Map<UUID, QualifiedAgent> getWorklistsContaining(SessionToken session, EbpInstanceReference act) throws ParameterException {
		Map<UUID, QualifiedAgent> ret = new LinkedHashMap<>();
		getService().getWorklistsContaining(fromIlm(session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(act))
				.forEach((id, agent) -> ret.put(id, de.bellero.ilm.base.sessionmanagement.Transformation.toIlm(agent)));
		return ret;
	}

	/** @return whether the activity is on the worklist of the agent */
	public Boolean isOnWorklist(SessionToken session, EbpInstanceReference activity, QualifiedAgent agent) throws ParameterException {
		return getService().isOnWorklist(fromIlm(session), de.bellero.ilm.model.processmodel.Transformation.fromIlm(activity),
				de.bellero.ilm.base.sessionmanagement.Transformation.fromIlm(agent));
	}

	/** @return the item of the activity, <code>null</code> if there is none */
	public AdministrativeWorklistItem getWorklistItem(SessionToken session, EbpInstanceReference act) throws ParameterException {
		de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem ret = getService().getWorklistItem(fromIlm(session),
				de.bellero.ilm.model.processmodel.Transformation.fromIlm(act));
		return null == ret ? null : Transformation.toIlm(ret);
	}

	/** Distributes the items with the staff assignment rule anew. */
	public void redistributeItems(SessionToken session, String staffAssignmentRule) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		try {
			getService().redistributeItems(s, staffAssignmentRule);
		} catch (IllegalArgumentException e) {
			throw refused("staffAssignmentRule", e);
		}
	}

	/** Distributes the items whose staff assignment rules match the regular expression anew. */
	public void redistributeItemsRegExp(SessionToken session, String regularExpression) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		try {
			getService().redistributeItemsRegExp(s, regularExpression);
		} catch (IllegalArgumentException e) {
			throw refused("regularExpression", e);
		}
	}

	/** Distributes the items anew by their staff assignment rules. */
	public void redistributeItems(SessionToken session, Set<UUID> itemIds) throws ParameterException {
		de.bellero.adept2.base.sessionmanagement.SessionToken s = fromIlm(session);
		try {
			getService().redistributeItems(s, itemIds);
		} catch (IllegalArgumentException e) {
			throw refused("itemIds", e);
		}
	}

	/** @return whether there was such a worklist */
	public Boolean removeInternalWorklist(SessionToken session, UUID worklistId) throws ParameterException {
		return getService().removeInternalWorklist(fromIlm(session), worklistId);
	}

	/** Connects the worklist manager to the execution manager again. */
	public void reconnectToExecutionManager(SessionToken session) throws ParameterException, ReconnectionFailedException {
		getService().reconnectToExecutionManager(fromIlm(session));
	}
}
