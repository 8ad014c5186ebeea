package de.bellero.ilm.ws.core.runtimeservice;

import de.bellero.adept2.core.runtimeservice.RuntimeService;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.runtimeenvironment.NsRemoteIteratorWebService;

/**
 * The web service of the runtime service: the logoff of the session's agent, with the iterators over the activities a
 * logoff terminated and the parts through which clients execute activities remotely.
 */
public class RuntimeServiceWebService extends AbstractRootResourceWebService<RuntimeService> {

	private final NsRemoteIteratorWebService nsRemoteIteratorWebService;

	private final RemoteExecutionControlManagerWebService executionControlManager;

	private final RemoteActivityStartingWebService activityStarting;

	private final RemoteRuntimeEnvironmentWebService runtimeEnvironment;

	private final RemoteProgressMonitorWebService progressMonitor;

	public RuntimeServiceWebService(RuntimeService service, ServiceMetaData serviceMetaData) {
		super(service, serviceMetaData);
		nsRemoteIteratorWebService = new NsRemoteIteratorWebService(
				de.bellero.ilm.model.runtimeenvironment.Transformation::toIlmNs, this);
		executionControlManager = new RemoteExecutionControlManagerWebService(service, this);
		activityStarting = new RemoteActivityStartingWebService(service, this);
		runtimeEnvironment = new RemoteRuntimeEnvironmentWebService(service, this);
		progressMonitor = new RemoteProgressMonitorWebService(service, this);
	}

	public NsRemoteIteratorWebService getNsRemoteIteratorWebService() {
		return nsRemoteIteratorWebService;
	}

	public RemoteExecutionControlManagerWebService getExecutionControlManager() {
		return executionControlManager;
	}

	public RemoteActivityStartingWebService getActivityStarting() {
		return activityStarting;
	}

	public RemoteRuntimeEnvironmentWebService getRuntimeEnvironment() {
		return runtimeEnvironment;
	}

	public RemoteProgressMonitorWebService getProgressMonitor() {
		return progressMonitor;
	}

	/**
	 * Logs the agent of the session off and terminates the activities its clients execute.
	 *
	 * @param forceTerm
	 *            whether activities are terminated even if they cannot end properly (<code>null</code>: no)
	 * @param count
	 *            the number of activities on the first page
	 * @return the first page of the terminated activities with their node states
	 * @throws ParameterException
	 *             if the session is not valid
	 * @throws DataSourceException
	 *             if the activities cannot be read
	 * @throws DataConsistencyException
	 *             if the activities cannot be read
	 */
	public NsInitialRemoteIteratorData logoffAndTerminateActivities(SessionToken session, Boolean forceTerm, Integer count)
			throws ParameterException, DataSourceException, DataConsistencyException {
		return nsRemoteIteratorWebService.init(
				getService().logoffAndTerminateActivities(fromIlm(session), Boolean.TRUE.equals(forceTerm)), count);
	}
}
