/*
 * Stand-in for the engine's instance store, which keeps the process instances in the database and locks
 * them for changing and executing. This one keeps them in memory while the service lives.
 */
package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangeReport;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultInstance;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * Stands in for the engine's instance store.
 * An instance manager that keeps the instances in memory. It creates instances of the templates of the
 * template manager (the service of component type {@code TemplateManager}), hands out copies of them and
 * locks them for changing: a locked copy is changed by the change operations and then stored, or
 * dropped by unlocking. It runs no checks, so every change is stored. The other members are not offered.
 */
public class InMemoryInstanceManager
extends AbstractInMemoryStore
implements InstanceManager {

	/** The report of a stored change, which holds nothing as no checks are run. */
	private static final ChangeReport STORED = new ChangeReport() {
	};

	/** An instance as it is handed out for execution, with the ID of its log. */
	private record Executable(DefaultInstance instance, UUID logID)
	implements ExecutableInstance {

		@Override
		public UUID getID() {
			return this.instance.getID();
		}

		@Override
		public String getName() {
			return this.instance.getName();
		}

		@Override
		public UUID getLogID() {
			return this.logID;
		}

		@Override
		public Template getTemplate() {
			return this.instance.getTemplate();
		}

		@Override
		public NodeState getNodeState(final int nodeID) {
			return this.instance.getNodeState(nodeID);
		}
	}

	// guarded by this
	private final Map<UUID, DefaultInstance> instances = new HashMap<>();

	// the IDs of the instances locked for changing; guarded by this
	private final Set<UUID> changeLocks = new HashSet<>();

	/**
	 * Creates the service, as the registry does.
	 *
	 * @param configuration the configuration of the service (it reads none)
	 * @param registry the registry as seen by the service, which provides the template manager
	 */
	public InMemoryInstanceManager(final Configuration configuration, final Registry registry) {
		super(configuration, registry, InstanceManager.class);
	}

	/**
	 * Creates an instance of a template of the template manager: a copy of the template whose nodes are
	 * not activated, supervised by the template's supervisor agent, with a new log ID.
	 */
	@Override
	public ExecutableInstance createInstanceOf(final SessionToken sessionToken, final UUID templateID,
		final String instanceName, final QualifiedAgent agent, final long timestamp) {
		final Template template;
		try {
			template = ((TemplateManager) this.registry.getServiceOfType(sessionToken, "TemplateManager", ADEPT2Service.class))
				.getTemplate(sessionToken, templateID);
		} catch (final ServiceNotKnownException e) {
			throw new RTServiceNotKnownException(e);
		}
		if (template == null) {
			return null;
		}
		final String name = instanceName != null ? instanceName
			: String.format("%s %tF %<tT", template.getName(), timestamp);
		final DefaultInstance instance = new DefaultInstance(UUID.randomUUID(), name, template.getSupervisorAgent(), template,
			null, null, null, null);
		synchronized (this) {
			this.instances.put(instance.getID(), instance);
		}
		return new Executable(new DefaultInstance(instance), UUID.randomUUID());
	}

	@Override
	public synchronized Instance getInstance(final SessionToken sessionToken, final UUID instanceID) {
		final DefaultInstance stored = this.instances.get(instanceID);
		return stored == null ? null : new DefaultInstance(stored);
	}

	@Override
	public synchronized ChangeableInstance getAndLockInstanceForChanging(final SessionToken sessionToken, final UUID instanceID)
	throws LockException {
		final DefaultInstance stored = this.instances.get(instanceID);
		if (stored == null) {
			return null;
		}
		if (!this.changeLocks.add(instanceID)) {
			throw new LockException(String.format("The instance %s is locked for changing already.", instanceID));
		}
		return new DefaultInstance(stored);
	}

	/**
	 * Stores the changed instance (one that {@link #getAndLockInstanceForChanging(SessionToken, UUID)}
	 * handed out) and releases its lock.
	 */
	@Override
	public synchronized ChangeReport changeAndUnlockInstance(final SessionToken sessionToken,
		final ChangeableInstance changeableInstance, final Locale... locales)
	throws LockException {
		final DefaultInstance stored = new DefaultInstance((DefaultInstance) changeableInstance);
		unlockChangeableInstance(sessionToken, changeableInstance.getID());
		this.instances.put(stored.getID(), stored);
		return STORED;
	}

	@Override
	public synchronized void unlockChangeableInstance(final SessionToken sessionToken, final UUID instanceID)
	throws LockException {
		if (!this.changeLocks.remove(instanceID)) {
			throw new LockException(String.format("The instance %s is not locked for changing.", instanceID));
		}
	}

	//// not offered

	@Override
	public UUID getLogicalInstanceID(final SessionToken sessionToken, final UUID instanceID) {
		throw unsupported();
	}

	@Override
	public InstanceReference getInstanceReference(final SessionToken sessionToken, final UUID instanceID) {
		throw unsupported();
	}

	@Override
	public Set<UUID> getAllInstanceIDsOf(final SessionToken sessionToken, final UUID templateID,
		final boolean includeSubInstances) {
		throw unsupported();
	}

	@Override
	public Map<UUID, Set<UUID>> getAllInstanceIDsOf(final SessionToken sessionToken, final UUID[] templateIDs,
		final boolean includeSubInstances) {
		throw unsupported();
	}

	@Override
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> getAllInstanceIDsOfIterator(final SessionToken sessionToken,
		final UUID[] templateIDs, final boolean includeSubInstances) {
		throw unsupported();
	}

	@Override
	public Map<UUID, Set<UUID>> findInstanceIDsOf(final SessionToken sessionToken, final UUID[] templateIDs,
		final boolean includeSubInstances, final Filter instanceFilter, final Filter additionalFilter) {
		throw unsupported();
	}

	@Override
	public RemoteIterator<List<SerialisablePair<UUID, UUID>>> findInstanceIDsOfIterator(final SessionToken sessionToken,
		final UUID[] templateIDs, final boolean includeSubInstances, final Filter instanceFilter,
		final Filter additionalFilter) {
		throw unsupported();
	}

	@Override
	public Map<UUID, Set<InstanceReference>> findInstanceRefsOf(final SessionToken sessionToken, final UUID[] templateIDs,
		final boolean includeSubInstances, final Filter instanceFilter, final Filter additionalFilter) {
		throw unsupported();
	}

	@Override
	public RemoteIterator<List<InstanceReference>> findInstanceRefsOfIterator(final SessionToken sessionToken,
		final UUID[] templateIDs, final boolean includeSubInstances, final Filter instanceFilter,
		final Filter additionalFilter) {
		throw unsupported();
	}

	@Override
	public ExecutableInstance createSubInstanceOf(final SessionToken sessionToken, final UUID templateID,
		final String instanceName, final QualifiedAgent agent, final EBPInstanceReference parentReference, final long timestamp) {
		throw unsupported();
	}

	@Override
	public ExecutableInstance getAndLockInstanceForExecution(final SessionToken sessionToken, final UUID instanceID) {
		throw unsupported();
	}

	@Override
	public ExecutableInstance regetInstanceForExecution(final SessionToken sessionToken, final UUID instanceID) {
		throw unsupported();
	}

	@Override
	public void setExecutableInstance(final SessionToken sessionToken, final ExecutableInstance executableInstance) {
		throw unsupported();
	}

	@Override
	public void unlockExecutableInstance(final SessionToken sessionToken, final UUID instanceID) {
		throw unsupported();
	}

	@Override
	public QualifiedAgent getChangeLockingAgent(final UUID instanceID) {
		throw unsupported();
	}

	@Override
	public ChangeReport changeInstance(final SessionToken sessionToken, final ChangeableInstance changeableInstance,
		final Locale... locales) {
		throw unsupported();
	}

	@Override
	public InstanceStatus getInstanceStatus(final SessionToken sessionToken, final UUID instanceID) {
		throw unsupported();
	}

	@Override
	public InstanceStatus getAndLockInstanceStatus(final SessionToken sessionToken, final UUID instanceID) {
		throw unsupported();
	}

	@Override
	public void setInstanceStatus(final SessionToken sessionToken, final InstanceStatus instanceStatus) {
		throw unsupported();
	}

	@Override
	public void unlockInstanceStatus(final SessionToken sessionToken, final UUID instanceID) {
		throw unsupported();
	}

	@Override
	public void setExecutionStatus(final SessionToken sessionToken, final UUID instanceID,
		final ProcessConstants.InstanceExecutionStatus newStatus, final String message) {
		throw unsupported();
	}

	@Override
	public Map<UUID, UUID> archiveInstance(final SessionToken sessionToken, final UUID instanceID) {
		throw unsupported();
	}
}
