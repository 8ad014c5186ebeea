package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * With the InstanceManager, all information of an instance can be requested, created and stored.
 */
@ProxyAllow
public interface InstanceManager
{
  /**
   * The name of the lock used when an executable instance is locked.
   */
  public static final String INSTANCE_EXECUTION_LOCK = "InstanceExecutionLock";

  /**
   * The name of the lock used when an changeable instance is locked.
   */
  public static final String INSTANCE_CHANGE_LOCK = "InstanceChangeLock";

  /**
   * Returns the logical instance id for the given instance id. The instance id of a sub instance of an embedded process instance
   * has the same logical instance id as its parent instance. For all other instances, the logical instance id is identical to the
   * actual instance id.
   * 
   * @param sessionToken
   *          the session token
   * @param instanceID
   *          the instance id (which may or may not be a sub instance)
   * @return the associated logical instance id
   */
  public UUID getLogicalInstanceID( SessionToken sessionToken, UUID instanceID );

  /**
   * Requests the given instance. If this instance is executed, a copy with status <code>UNDEFINED</code> is returned.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          id of instance
   * @return instance object if the identifier is valid, null otherwise
   */
  public Instance getInstance( SessionToken sessionToken, UUID instanceID );

  /**
   * This method returns the {@link InstanceReference} for a given identifier of an {@link Instance}. Does not support embedded
   * process instances.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          id of instance
   * @return instance object if the identifier is valid, null otherwise
   */
  public InstanceReference getInstanceReference( SessionToken sessionToken, UUID instanceID );

  /**
   * Returns all instance ids for a template id that have the given template id as top level parent.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateID
   *          id of template
   * @param includeSubInstances
   *          Whether sub instances of the given template's instances should be considered as well.
   * @return set of found instance ids
   */
  public Set<UUID> getAllInstanceIDsOf( SessionToken sessionToken, UUID templateID, boolean includeSubInstances );

  /**
   * Returns all given templates' instance IDs that have the given template id as top level parent.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateIDs
   *          ids of the templates
   * @param includeSubInstances
   *          whether sub instances should be considered or not
   * @return map from given template's IDs to set of found instance IDs
   */
  public Map<UUID, Set<UUID>> getAllInstanceIDsOf( SessionToken sessionToken, UUID[] templateIDs, boolean includeSubInstances );

  /**
   * See {@link #getAllInstanceIDsOf(SessionToken, UUID[], boolean)}, but returns a {@link RemoteIterator} instead.
   */
  public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getAllInstanceIDsOfIterator( SessionToken sessionToken,
                                                                                         UUID[] templateIDs,
                                                                                         boolean includeSubInstances );

  /**
   * Returns a map associating each given template id with all instance ids referencing that specific template id and
   * satisfying the given filter conditions. All templates with the given Template kind are requested as well, but the
   * conditions for these templates are ignored. EMBEDDED instance type means templates, EMBEDDED_INSTANCE_SPECIFIC means
   * subinstances.
   * 
   * One remark: Embedded templates are templates designed to be embedded in consuming processes and used as ordinary
   * sub processes. Embedded instance specific templates work in the same manner, but they form instance specific copies of the
   * referenced embedded subprocess. In some contexts, however, the term 'embedded instances' without further specification may
   * mean both embedded instance specific instances and all sub instances (of any level) of hierarchically embedded processes.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateIDs
   *          templates to check
   * @param includeSubInstances
   *          whether sub instances should be considered or not
   * @param instanceFilter
   *          filter for the instances
   * @param additionalFilter
   *          Filter for other relevant data, e. g. external data managed by other components. NULL if not applicable.
   * @return map template id => instance ids
   */
  public Map<UUID, Set<UUID>> findInstanceIDsOf( SessionToken sessionToken,
                                                 UUID[] templateIDs,
                                                 boolean includeSubInstances,
                                                 Filter instanceFilter,
                                                 Filter additionalFilter );

  /**
   * See {@link #findInstanceIDsOf(SessionToken, UUID[], boolean, Filter, Filter)}, but returns a {@link RemoteIterator} instead.
   */
  public RemoteIterator<List<SerialisablePair<UUID, UUID>>> findInstanceIDsOfIterator( SessionToken sessionToken,
                                                                                       UUID[] templateIDs,
                                                                                       boolean includeSubInstances,
                                                                                       Filter instanceFilter,
                                                                                       Filter additionalFilter );

  /**
   * Returns a map associating each given template id with all instance references referencing that specific template id and
   * satisfying the given filter conditions. Embedded instance specific means sub instances, too.
   * 
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateIDs
   *          templates to check
   * @param includeSubInstances
   *          whether sub instances should be considered or not
   * @param instanceFilter
   *          filter for the instances
   * @param additionalFilter
   *          Filter for other relevant data, e.g. external data managed by other components. NULL if not applicable.
   * @return map template id => instance refs
   */
  public Map<UUID, Set<InstanceReference>> findInstanceRefsOf( SessionToken sessionToken,
                                                               UUID[] templateIDs,
                                                               boolean includeSubInstances,
                                                               Filter instanceFilter,
                                                               Filter additionalFilter );

  /**
   * See {@link #findInstanceRefsOf(SessionToken, UUID[], boolean, Filter, Filter)}, but returns a {@link RemoteIterator} instead.
   */
  public RemoteIterator<List<InstanceReference>> findInstanceRefsOfIterator( SessionToken sessionToken,
                                                                             UUID[] templateIDs,
                                                                             boolean includeSubInstances,
                                                                             Filter instanceFilter,
                                                                             Filter additionalFilter );

  /**
   * Creates a new instance of the specified template and returns the created and persisted executable instance.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateID
   *          id of the template
   * @param agent
   *          qualified agent who created the instance (user role-id)
   * @param instanceName
   *          the instance name for the newly created instance. if null, the template name with a current date time stamp will be
   *          used
   * @param timestamp
   *          the time stamp for the new instance's creation
   * @return the created and persisted executable instance; null, if the templateID is invalid
   */
  public ExecutableInstance createInstanceOf( SessionToken sessionToken,
                                              UUID templateID,
                                              String instanceName,
                                              QualifiedAgent agent,
                                              long timestamp ) throws LockException;

  /**
   * Creates a new instance of the specified embedded template, put it as parameter into a new variable parallelism activity in
   * the parent instance and returns the created and persisted executable instance.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateID
   *          id of the template
   * @param instanceName
   *          the instance name for the newly created instance. if null, the template name with a current date time stamp will be
   *          used
   * @param agent
   *          qualified agent who created the instance (user role-id)
   * @param parentReference
   *          the id of the parent instance and the variable parallelism activity
   * @param timestamp
   *          the time stamp for the new instance's creation
   * @return the created and persisted executable instance and the local id of the newly created variable parallelism activity;
   *         null, if the templateID is invalid
   */
  public ExecutableInstance createSubInstanceOf( SessionToken sessionToken,
                                                 UUID templateID,
                                                 String instanceName,
                                                 QualifiedAgent agent,
                                                 EBPInstanceReference parentReference,
                                                 long timestamp ) throws LockException;

  /**
   * Returns the executable instance for the given instance ID and locks it away from other read/write operations. The returned
   * executable instance will have the instance status enum value of <code>ExecutionState EXECUTABLE</code>. In every case, a
   * call to {@link #setExecutableInstance} - meaning the changed instance will be saved - or {@link #unlockExecutableInstance} -
   * meaning that the changes are to be discarded - has to follow the call to this method.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          ID of the instance to be executed
   * @return The instance if found and locked; null otherwise.
   */
  public ExecutableInstance getAndLockInstanceForExecution( SessionToken sessionToken, UUID instanceID ) throws LockException;

  /**
   * Gets a copy of the executable instance from a former lock operation.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          The id of the instance for which to receive an actual executable instance.
   * @return the latest, persisted executable instance
   * 
   * @throws LockException
   *           if no previous lock could be found
   */
  public ExecutableInstance regetInstanceForExecution( SessionToken sessionToken, UUID instanceID ) throws LockException;

  /**
   * Sets the instance of an already locked executable instance. The locks will remain unchanged.<br>
   * The executable instance is serialised and persisted to the database.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param executableInstance
   *          the changed executable instance
   * @throws LockException
   *           if no previous lock is set when trying to set the changed instance
   */
  public void setExecutableInstance( SessionToken sessionToken, ExecutableInstance executableInstance ) throws LockException;

  /**
   * Unlocks an already locked executable instance, which is then unusable.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          the id of the locked instance
   * @throws LockException
   *           if no previous lock is set when trying to unlock the instance
   */
  public void unlockExecutableInstance( SessionToken sessionToken, UUID instanceID ) throws LockException;

  /**
   * Returns the the agent that currently holds a write condition on the instance, or null if there is currently no write
   * condition set on the given instance.
   * 
   * @param instanceID
   *          the id of instance
   * @return the agent that holds a write lock on the instance, or null.
   */
  public QualifiedAgent getChangeLockingAgent( UUID instanceID );

  /**
   * Returns the changeable instance for the given instance ID and locks it away from other read/write operations. The returned
   * changeable instance will have the instance status enum value of <code>ExecutionState CHANGEABLE</code>.In every case, a call
   * to {@link #changeAndUnlockInstance} or {@link #unlockChangeableInstance} - meaning that the changes are to be discarded - has
   * to follow the call to this method in the same transaction.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          ID of the instance to be changed
   * @return The instance if found and locked; null otherwise.
   */
  public ChangeableInstance getAndLockInstanceForChanging( SessionToken sessionToken, UUID instanceID ) throws LockException;

  /**
   * Sets the instance of an already locked changeable instance. The locks will remain unchanged.<br>
   * The changeable instance is serialised and persisted to the database if no check errors occurred.
   * <p>
   * The given changeable instance's status will be changed to <code>ExecutionState LOCKED</code> (NOT <code>EXECUTABLE</code>).
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param changeableInstance
   *          the changed changeable instance; not null
   * @param locales
   *          possible desired locales for the messages in the check report
   * @return possible error messages if save fails
   * @throws LockException
   *           if no previous lock is set when trying to set the changed instance
   */
  public ChangeReport changeInstance( SessionToken sessionToken, ChangeableInstance changeableInstance, Locale... locales )
    throws LockException;

  /**
   * Sets the instance of an already locked changeable instance. The lock on the changeable instance is release.<br>
   * The changeable instance is serialised and persisted to the database if no check errors occurred.
   * <p>
   * The given changeable instance's status will be changed to <code>ExecutionState EXECUTABLE</code> (NOT
   * <code>LOCKED</code>).
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param changeableInstance
   *          the changed changeable instance; not null
   * @param locales
   *          possible desired locales for the messages in the check report
   * @return possible error messages if save fails
   * @throws LockException
   *           if no previous lock is set when trying to set the changed instance
   */
  public ChangeReport changeAndUnlockInstance( SessionToken sessionToken, ChangeableInstance changeableInstance, Locale... locales )
    throws LockException;

  /**
   * Unlocks an already locked changeable instance, which is then unusable.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          the id of the locked instance
   * @throws LockException
   *           if no previous lock is set when trying to unlock the instance
   */
  public void unlockChangeableInstance( SessionToken sessionToken, UUID instanceID ) throws LockException;

  /**
   * Returns the instance status enum value of an instance.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          ID of the instance
   * @return the status enum value of the instance specified by <code>instanceID</code>; null, if the instance does not exist
   */
  public InstanceStatus getInstanceStatus( SessionToken sessionToken, UUID instanceID );

  /**
   * Locks and returns a copy of the instance status of an instance. A call to {@link #setInstanceStatus} or
   * {@link #unlockInstanceStatus} - meaning that the changes are to be discarded - has to follow the call to this method in the
   * same transaction.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          ID of the instance
   * @return the status of the instance specified by <code>instanceID</code>; null, if the instance does not exist
   * @throws LockException
   *           if the lock was already set or no instance with the given id exists
   */
  public InstanceStatus getAndLockInstanceStatus( SessionToken sessionToken, UUID instanceID ) throws LockException;

  /**
   * Merges an already locked execution state of an instance. LockAttributes including the check status are not changed.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceStatus
   *          the locked execution state to set
   * @throws LockException
   *           if no previous lock is set when trying to set the changed state
   */
  public void setInstanceStatus( SessionToken sessionToken, InstanceStatus instanceStatus ) throws LockException;

  /**
   * Unlocks an already locked execution status, which is then returned in unlocked state. LockAttributes including the check
   * status are not changed.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          the id of the locked status
   * @throws LockException
   *           if no previous lock is set when trying to unlock the status
   */
  public void unlockInstanceStatus( SessionToken sessionToken, UUID instanceID ) throws LockException;

  /**
   * Sets the status of the instance to anything but UNDEFINED.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          id of the instance
   * @param newStatus
   *          enum status of the instance
   * @param message
   *          short description for this decision
   * @throws LockException
   *           if a problem with the implicitly management of instance locks occurs
   */
  public void setExecutionStatus( SessionToken sessionToken,
                                  UUID instanceID,
                                  ProcessConstants.InstanceExecutionStatus newStatus,
                                  String message ) throws LockException;

  /**
   * Archives the given instance and all its sub instances.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param instanceID
   *          id of the instance
   * @return Map from instance IDs of the given and all subinstances to their template's IDs
   * @throws InvalidInstanceStateException
   *           if the instance does not have one of the following instance execution states: <code>CLOSED</code>,
   *           <code>FAILED</code>, <code>ABORTED</code> or <code>ERROR</code>
   * @throws LockException
   *           if the instance (or one of its sub instances) is already locked
   * @throws DataConsistencyException
   *           if some expected data cannot be found
   */
  public Map<UUID, UUID> archiveInstance( SessionToken sessionToken,
                                          UUID instanceID ) throws InvalidInstanceStateException,
                                                            LockException,
                                                            DataConsistencyException;

}
