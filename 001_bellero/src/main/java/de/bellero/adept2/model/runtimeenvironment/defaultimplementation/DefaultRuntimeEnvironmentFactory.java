package de.bellero.adept2.model.runtimeenvironment.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableBusinessProcessInstance;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironmentFactory;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.SimpleSessionContext;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;

/**
 * The runtime environment factory of the model factory registry (type
 * {@code RuntimeEnvironmentFactory}): data contexts held in memory or working on a data container,
 * session contexts and simple session contexts. The contexts are used on the calling thread, so the
 * engine thread passed in is not needed.
 */
public class DefaultRuntimeEnvironmentFactory
implements RuntimeEnvironmentFactory {

	@Override
	public DataContext getDataContext(final ClientSessionFactory sessionFactory, final DataContainer dataContainer,
		final Thread engineThread) {
		return new DataContainerDataContext(sessionFactory.getSessionToken(new URI[0]), dataContainer);
	}

	@Override
	public SerialisableDataContext createSerialisableDataContext(final SessionToken sessionToken,
		final DataContainer dataContainer, final ExecutableBusinessProcessInstance eBPI)
		throws NoSuchParameterException, InvalidDataTypeException {
		return new MemoryBasedDataContext(sessionToken, dataContainer, eBPI);
	}

	@Override
	public SerialisableDataContext createSerialisableDataContext(final boolean readOnly,
		final Map<String, AdeptDataType> paramType, final Map<String, Serializable> paramValue,
		final Map<String, AdeptDataType> paramOutputType, final Map<String, Serializable> paramOutputValue) {
		return new MemoryBasedDataContext(readOnly, paramType, paramValue, paramOutputType, paramOutputValue);
	}

	/**
	 * The execution mode and the open enquiry come from the execution context; without one the
	 * activity is executed in production without an enquiry. The initial label is not kept.
	 */
	@Override
	public SessionContext getInitialSessionContext(final ClientSessionFactory sessionFactory, final String initialLabel,
		final EBPInstanceReference eBPIRef, final DataContext dataContext, final ExecutionContext executionContext,
		final GUIContext guiContext, final RuntimeEnvironment rtEnv, final Thread engineThread) {
		return new DefaultSessionContext(sessionFactory, eBPIRef, dataContext,
			executionContext == null ? ExecutionMode.PRODUCTION : executionContext.executionMode(),
			executionContext == null ? null : executionContext.currentEnquiry(), guiContext, rtEnv);
	}

	@Override
	public SessionContext getWrappedSessionContext(final SessionContext sessionContext, final DataContext dataContext,
		final ExecutionMode executionMode, final GUIContext guiContext, final RuntimeEnvironment rtEnv,
		final Thread engineThread) {
		return new DefaultSessionContext(sessionContext.getClientSessionFactory(), sessionContext.getEBPInstanceReference(),
			dataContext, executionMode, sessionContext.getCurrentEnquiry(), guiContext, rtEnv);
	}

	/** The first argument is the ID of the session; the context resumes from no savepoint. */
	@Override
	public SimpleSessionContext createSimpleSessionContext(final String initLabel, final EBPInstanceReference leBPIRef,
		final SerialisableDataContext dataContext, final ActivityInstance activityInstance, final ExecutionMode executionMode,
		final Enquiry enquiry, final Enquiry enquiry2, final Map<String, String> properties) {
		return createSimpleSessionContext(initLabel, null, leBPIRef, dataContext, activityInstance, executionMode, enquiry,
			enquiry2, properties);
	}

	/**
	 * The first argument is the ID of the session, the second the savepoint to resume from; the
	 * enquiries are the open and the replied one.
	 */
	@Override
	public SimpleSessionContext createSimpleSessionContext(final String superInitLabel, final String initLabel,
		final EBPInstanceReference leBPIRef, final SerialisableDataContext dataContext, final ActivityInstance activityInstance,
		final ExecutionMode executionMode, final Enquiry enquiry, final Enquiry enquiry2, final Map<String, String> properties) {
		return new DefaultSimpleSessionContext(superInitLabel, initLabel, leBPIRef, dataContext, activityInstance, executionMode,
			enquiry, enquiry2, properties);
	}

	@Override
	public ProgressMonitor createSimpleProgressMonitor() {
		return new SimpleProgressMonitor();
	}
}
