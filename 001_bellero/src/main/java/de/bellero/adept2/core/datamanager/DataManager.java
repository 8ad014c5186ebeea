package de.bellero.adept2.core.datamanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;

import java.net.URI;
import java.util.UUID;

/**
 * The service keeping the data of the process instances: the data elements of an instance with their values and the
 * data container of the instance, from its start until it is archived.
 */
public interface DataManager extends ADEPT2Service
{
	/**
	 * @return the access of the activities of the instances to their data
	 */
	ProcessAwareAccess getProcessAwareAccess();

	/**
	 * @return the access to data of instances from outside their activities
	 */
	ProcessUnawareAccess getProcessUnawareAccess();

	/**
	 * @return the keeper of the session states of the applications executing activities
	 */
	SessionStateManager getSessionStateManager();

	/**
	 * @return the execution of the functions of user-defined types
	 */
	UDFExecution getUDFExecution();

	/**
	 * @return the management of the user-defined types
	 */
	UDTManager getUDTManagement();

	/**
	 * Registers the data elements of a started instance and stores its data container.
	 *
	 * @param dataContainer
	 *            the initial data container of the instance, may be <code>null</code>
	 */
	void instanceStarted( SessionToken session, ExecutableInstance instance, DataContainer dataContainer );

	/**
	 * @return the stored data container of the instance, <code>null</code> if there is none
	 */
	DataContainer retrieveInstanceDataContainer( SessionToken session, Instance instance );

	/**
	 * Brings the data elements kept for the instance in line with those of its (changed) template.
	 */
	void instanceChanged( SessionToken session, Instance instance );

	/**
	 * Brings the data elements kept for the instance in line with those of its template and replaces its stored data
	 * container.
	 *
	 * @param changedDataContainer
	 *            the new data container, <code>null</code> to keep none
	 */
	void instanceChanged( SessionToken session, Instance instance, DataContainer changedDataContainer );

	/**
	 * Replaces the stored data container of a terminated instance by its final one.
	 *
	 * @param dataContainer
	 *            the final data container, <code>null</code> to keep none
	 */
	void instanceTerminated( SessionToken session, ExecutableInstance instance, DataContainer dataContainer );

	/**
	 * Removes all data of an instance, after moving it to the archive if the service is configured so.
	 */
	void archiveInstance( SessionToken session, UUID instanceID );

	/**
	 * @return a new data container for an instance of the template, whose parameters hold <code>null</code>
	 */
	InstanceDataContainer createInstanceDataContainer( SessionToken session, Template template );

	/**
	 * @return the URIs of the log manager that keeps the logs of the data
	 */
	URI[] getDataLogManager( SessionToken session );
}
