package de.bellero.ilm.ws.core.worklistmanager;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.core.worklistmanager.WorklistManager;
import de.bellero.adept2.model.ModelRegistryConstants;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.worklistmodel.WorklistModelFactory;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;

/**
 * The web service of the worklist manager: its administration and its update manager are sub web services, which
 * convert the worklist model with the filter and worklist model factories of the registry.
 */
public class WorklistManagerWebService extends AbstractRootResourceWebService<WorklistManager> {

	private final WorklistAdministrationWebService administration;

	private final WorklistUpdateManagerWebService updateManager;

	/**
	 * @throws ServiceNotKnownException
	 *             if the registry has no filter or worklist model factory
	 */
	public WorklistManagerWebService(WorklistManager service, ServiceMetaData smd) throws ServiceNotKnownException {
		super(service, smd);
		FilterFactory ff = smd.getModelFactory(ModelRegistryConstants.MODEL_FACTORY_FILTER, FilterFactory.class);
		WorklistModelFactory wmf = smd.getModelFactory(ModelRegistryConstants.MODEL_FACTORY_WORKLIST, WorklistModelFactory.class);
		administration = new WorklistAdministrationWebService(service, ff, this);
		updateManager = new WorklistUpdateManagerWebService(service, ff, wmf, this);
	}

	/** @return the web service of the administration of the worklists */
	public WorklistAdministrationWebService getWorklistAdministration() {
		return administration;
	}

	/** @return the web service of the worklists of the clients */
	public WorklistUpdateManagerWebService getWorklistUpdateManager() {
		return updateManager;
	}
}
