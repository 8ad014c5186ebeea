/*
 * Declares the factory that builds the runtime pieces handed to process activities: data contexts,
 * session contexts and progress monitors. A data context comes in one of two forms: bound to a
 * DataContainer and an engine thread, or serialisable, built either from a container plus instance
 * or from prepared maps of types and values. A session context is built in one of three ways:
 * initially from a client session factory, by wrapping an existing session context with a new data
 * context and execution mode, or as a simple session context over a serialisable data context.
 */
package de.bellero.adept2.model.runtimeenvironment;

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

import java.io.Serializable;
import java.util.Map;

public interface RuntimeEnvironmentFactory {

	DataContext getDataContext(ClientSessionFactory sessionFactory, DataContainer dataContainer,
		Thread engineThread);
	/**
	 * Only this overload declares NoSuchParameterException and InvalidDataTypeException; the
	 * map-based overload below declares none and takes types and values already split into input
	 * and output maps keyed by parameter name.
	 */
	SerialisableDataContext createSerialisableDataContext(SessionToken sessionToken,
		DataContainer dataContainer, ExecutableBusinessProcessInstance eBPI)
		throws NoSuchParameterException, InvalidDataTypeException;

	SerialisableDataContext createSerialisableDataContext(boolean readOnly,
		Map<String, AdeptDataType> paramType, Map<String, Serializable> paramValue,
		Map<String, AdeptDataType> paramOutputType, Map<String, Serializable> paramOutputValue);


	SessionContext getInitialSessionContext(
		ClientSessionFactory sessionFactory,
		String initialLabel, EBPInstanceReference eBPIRef,
		DataContext dataContext,
		ExecutionContext executionContext,
		GUIContext guiContext,
		RuntimeEnvironment rtEnv,
		Thread engineThread);
	SessionContext getWrappedSessionContext(
		SessionContext sessionContext,
		DataContext dataContext,
		ExecutionMode executionMode,
		GUIContext guiContext,
		RuntimeEnvironment rtEnv,
		Thread engineThread);

	SimpleSessionContext createSimpleSessionContext(
		String initLabel,
		EBPInstanceReference leBPIRef,
		SerialisableDataContext dataContext,
		ActivityInstance activityInstance,
		ExecutionMode executionMode,
		Enquiry enquiry,
		Enquiry enquiry2,
		Map<String, String> properties);
	/**
	 * Differs from the overload above only by the extra leading superInitLabel argument.
	 */
	SimpleSessionContext createSimpleSessionContext(
		String superInitLabel,
		String initLabel,
		EBPInstanceReference leBPIRef,
		SerialisableDataContext dataContext,
		ActivityInstance activityInstance,
		ExecutionMode executionMode,
		Enquiry enquiry,
		Enquiry enquiry2,
		Map<String, String> properties);

	ProgressMonitor createSimpleProgressMonitor();
}
