package de.bellero.ilm.ws.core.runtimemanager;

import de.bellero.adept2.core.runtimemanager.RuntimeManager;
import de.bellero.ilm.base.sessionmanagement.ClientSessionDetails;
import de.bellero.ilm.base.sessionmanagement.QualifiedAgent;
import de.bellero.ilm.base.sessionmanagement.SessionToken;
import de.bellero.ilm.base.sessionmanagement.Transformation;
import de.bellero.ilm.model.common.DataConsistencyException;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.util.DataSourceException;
import de.bellero.ilm.util.ParameterException;
import de.bellero.ilm.ws.base.service.AbstractRootResourceWebService;
import de.bellero.ilm.ws.base.service.ServiceMetaData;
import de.bellero.ilm.ws.model.runtimeenvironment.NsRemoteIteratorWebService;

import java.io.IOException;

/**
 * The web service of the runtime manager: logon and logoff of agents, with the iterators over the activities a logoff
 * terminated and the parts for execution control and synchronous activity starting.
 */
public class RuntimeManagerWebService extends AbstractRootResourceWebService<RuntimeManager> {

	private final NsRemoteIteratorWebService nsRemoteIteratorWebService;

	private final ExecutionControlManagerWebService executionControlManager;

	private final SynchronousActivityStartingWebService activityStarting;

	public RuntimeManagerWebService(RuntimeManager service, ServiceMetaData serviceMetaData) {
		super(service, serviceMetaData);
		nsRemoteIteratorWebService = new NsRemoteIteratorWebService(
				de.bellero.ilm.model.runtimeenvironment.Transformation::toIlmNs, this);
		executionControlManager = new ExecutionControlManagerWebService(service, this);
		activityStarting = new SynchronousActivityStartingWebService(service, this);
	}

	public NsRemoteIteratorWebService getNsRemoteIteratorWebService() {
		return nsRemoteIteratorWebService;
	}

	public ExecutionControlManagerWebService getExecutionControlManager() {
		return executionControlManager;
	}

	public SynchronousActivityStartingWebService getActivityStarting() {
		return activityStarting;
	}

	/**
	 * Logs the agent of the client session details on.
	 *
	 * @throws ParameterException
	 *             if the session is not valid
	 * @throws ClassNotFoundException
	 *             if the security token of the details cannot be read
	 * @throws IOException
	 *             if the security token of the details cannot be read
	 */
	public void logon(SessionToken session, ClientSessionDetails csd)
			throws ParameterException, ClassNotFoundException, IOException {
		getService().logon(fromIlm(session), Transformation.fromIlm(csd));
	}

	/**
	 * Replaces the client session factory of the agent of the client session details.
	 *
	 * @throws ParameterException
	 *             if the session is not valid
	 * @throws ClassNotFoundException
	 *             if the security token of the details cannot be read
	 * @throws IOException
	 *             if the security token of the details cannot be read
	 */
	public void updateClientSessionFactory(SessionToken session, ClientSessionDetails csd)
			throws ParameterException, ClassNotFoundException, IOException {
		getService().updateClientSessionFactory(fromIlm(session), Transformation.fromIlm(csd));
	}

	/**
	 * Logs the agent off and terminates its activities.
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
	public NsInitialRemoteIteratorData logoffAndTerminateActivities(SessionToken session, QualifiedAgent agent,
			Boolean forceTerm, Integer count) throws ParameterException, DataSourceException, DataConsistencyException {
		return nsRemoteIteratorWebService.init(getService().logoffAndTerminateActivities(fromIlm(session),
				Transformation.fromIlm(agent), Boolean.TRUE.equals(forceTerm)), count);
	}
}
