/*
 * Stand-in for the engine's worklist manager, which this repository does not contain (nor the
 * execution manager that offers it the work items). It holds everything in memory: a worklist per
 * agent (in an organisational position), the items with their staff assignment rules, a revision
 * and an update log per worklist, subscribed client worklists, absences and the agents' item and
 * mail settings. The engine's side is offerItem and withdrawItem. A staff assignment rule is
 * checked by the organisational model manager and evaluated with the project's policy parser
 * against the agents that have a worklist here; there is no organisational model to look up
 * functions (such as a supervisor) in. Mails are not sent; absences do not change the distribution.
 */
package de.bellero.adept2.core.worklistmanager;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.AbstractAuthenticatedService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicEntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.AtomicSelection;
import de.bellero.adept2.core.orgmodelmanager.parser.EntityExpression;
import de.bellero.adept2.core.orgmodelmanager.parser.OrgPolicyParser;
import de.bellero.adept2.model.common.collection.ListRemoteIterator;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemState;
import de.bellero.adept2.model.globals.WorklistConstants.WorklistItemUpdateType;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.model.orgmodel.OrgPolicyReport;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.worklistmodel.ADEPT2ActivityReference;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.AdministrativeWorklistItem;
import de.bellero.adept2.model.worklistmodel.ClientWorklist;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklist;
import de.bellero.adept2.model.worklistmodel.IncrementalWorklistUpdate;
import de.bellero.adept2.model.worklistmodel.LWPActivityReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;
import de.bellero.adept2.model.worklistmodel.WorklistItemUpdate;
import de.bellero.adept2.model.worklistmodel.WorklistRevision;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultClientWorklist;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultInternalWorklistItem;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistRevision;
import de.bellero.adept2.model.worklistmodel.defaultimplementation.DefaultWorklistUpdate;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.types.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;

/**
 * Stands in for the engine's worklist manager (type {@code WorklistManager}).
 * The worklist manager, held in memory. The changes of a worklist are handed to its subscribed client worklists one
 * after the other by a thread of the service.
 */
public class InMemoryWorklistManager
extends AbstractAuthenticatedService
implements WorklistManager {

	/** An agent in an organisational position; its worklist does not depend on the user session. */
	private record AgentKey(long agentID, long orgPositionID) {

		static AgentKey of(final QualifiedAgent agent) {
			return new AgentKey(agent.getAgentID(), agent.getOrgPositionID());
		}
	}

	/** A change of a worklist: the update count it led to and the item as its agent saw it. */
	private record LogEntry(long count, ClientWorklistItem item, WorklistItemUpdateType type) {
	}

	/** The worklist of an agent. */
	private static final class AgentWorklist {

		final UUID id = UUIDTools.createRandomUUID();

		final QualifiedAgent agent;

		final long initialisationDate = System.currentTimeMillis();

		long updateCount;

		final List<LogEntry> log = new ArrayList<>();

		AgentWorklist(final QualifiedAgent agent) {
			this.agent = agent;
		}

		WorklistRevision revision() {
			return new DefaultWorklistRevision(this.initialisationDate, this.updateCount);
		}
	}

	/** A work item offered by the engine. */
	private static final class Item {

		final UUID id = UUIDTools.createRandomUUID();

		String title;

		ActivityReference activity;

		String rule;

		int priority;

		ParameterDataContext dataContext;

		Map<String, String> userAttributes;

		final Set<UUID> worklists = new LinkedHashSet<>();
	}

	/** A client worklist kept up to date: the revision it has been handed. */
	private static final class Subscription {

		final QualifiedAgent agent;

		final WorklistUpdateConfiguration configuration;

		final ClientWorklistCallback callback;

		WorklistRevision revision;

		Subscription(final QualifiedAgent agent, final WorklistUpdateConfiguration configuration, final ClientWorklistCallback callback,
			final WorklistRevision revision) {
			this.agent = agent;
			this.configuration = configuration;
			this.callback = callback;
			this.revision = revision;
		}
	}

	/** The absence recorded for an agent. */
	private record Absence(QualifiedAgent agent, long from, long to, String substitutionRule) {

		boolean inEffectAt(final long time) {
			return this.from <= time && (0 == this.to || time < this.to);
		}
	}

	private final Map<UUID, AgentWorklist> worklists = new LinkedHashMap<>();

	private final Map<AgentKey, AgentWorklist> worklistsByAgent = new HashMap<>();

	private final Map<UUID, Item> items = new LinkedHashMap<>();

	// the items as the agents of worklists set them, by worklist and item
	private final Map<Pair<UUID, UUID>, ClientWorklistItem> settings = new HashMap<>();

	private final Map<Pair<UUID, Long>, Subscription> subscriptions = new LinkedHashMap<>();

	private final Map<AgentKey, WorklistUpdateConfiguration> mailNotifications = new HashMap<>();

	private final Map<AgentKey, Absence> absences = new HashMap<>();

	private final AtomicLong clientWorklistIDs = new AtomicLong();

	private volatile OrgModelManager orgModelManager;

	private final ExecutorService pusher = Executors.newSingleThreadExecutor(r -> {
		final Thread ret = new Thread(r, "InMemoryWorklistManager-push");
		ret.setDaemon(true);
		return ret;
	});

	/**
	 * @param configuration the configuration of the service
	 * @param registry the registry
	 * @throws ConfigurationException if the configuration is not valid
	 */
	public InMemoryWorklistManager(final Configuration configuration, final Registry registry)
	throws ConfigurationException {
		super(configuration, registry, new String[] { "OrgModelManager" }, new String[0], WorklistManager.class);
	}

	/** Gets the organisational model manager, which the registry has started before. */
	@Override
	public void start()
	throws AbortServiceException {
		super.start();
		this.orgModelManager = getDependencyRegistry().getServiceOfType(createSession(), "OrgModelManager", OrgModelManager.class);
	}

	@Override
	public void shutdown(final boolean emergency) {
		this.pusher.shutdownNow();
		super.shutdown(emergency);
	}

	// ---- the engine's side

	/**
	 * Offers an activity to the agents its staff assignment rule selects among those with a worklist.
	 *
	 * @param title the title of the item
	 * @param activity what the item refers to
	 * @param staffAssignmentRule the rule; its parameter references {@code ${name}} take the user attributes
	 * @param priority the priority
	 * @param dataContext the data attached to the item, may be {@code null}
	 * @param userAttributes the user attributes, may be {@code null}
	 * @return the ID of the item
	 * @throws IllegalArgumentException if the organisational model manager cannot resolve the rule
	 */
	public synchronized UUID offerItem(final String title, final ActivityReference activity, final String staffAssignmentRule,
		final int priority, final ParameterDataContext dataContext, final Map<String, String> userAttributes) {
		final Item item = new Item();
		item.title = title;
		item.activity = activity;
		item.rule = staffAssignmentRule;
		item.priority = priority;
		item.dataContext = dataContext;
		item.userAttributes = null == userAttributes ? Map.of() : Map.copyOf(userAttributes);
		final Set<UUID> targets = distribute(createSession(), item);
		this.items.put(item.id, item);
		assign(item, targets);
		return item.id;
	}

	/**
	 * Takes an item off all worklists, e.g. because its activity has been started.
	 *
	 * @param itemID the item
	 * @throws IllegalArgumentException if there is no such item
	 */
	public synchronized void withdrawItem(final UUID itemID) {
		final Item item = item(itemID);
		assign(item, Set.of());
		this.items.remove(itemID);
	}

	// ---- worklists and items

	private Item item(final UUID itemID) {
		final Item ret = this.items.get(itemID);
		if (null == ret) {
			throw new IllegalArgumentException(String.format("There is no item with the ID '%s'.", itemID));
		}
		return ret;
	}

	private AgentWorklist worklist(final UUID worklistID) {
		final AgentWorklist ret = this.worklists.get(worklistID);
		if (null == ret) {
			throw new IllegalArgumentException(String.format("There is no worklist with the ID '%s'.", worklistID));
		}
		return ret;
	}

	// the worklist of the agent, made if it has none
	private AgentWorklist worklistOf(final QualifiedAgent agent) {
		return this.worklistsByAgent.computeIfAbsent(AgentKey.of(agent), k -> {
			final AgentWorklist ret = new AgentWorklist(QualifiedAgent.create(agent.getAgentID(), agent.getAgentUserName(),
				agent.getOrgPositionID(), agent.getOrgPositionName()));
			this.worklists.put(ret.id, ret);
			return ret;
		});
	}

	private QualifiedAgent agentOf(final SessionToken session) {
		return getTopLevelAgent(session);
	}

	private AdministrativeWorklistItem admin(final Item item) {
		return new DefaultInternalWorklistItem(item.id, item.worklists.toArray(new UUID[0]), item.title, null, item.activity, null,
			null, item.priority, 0, 0, WorklistItemState.AVAILABLE, null, 0, null, null, item.rule, 0, 0, 0, 0, List.of(), null, null,
			List.of(), null, null, null, null, item.dataContext, null, null, item.userAttributes);
	}

	private ClientWorklistItem client(final Item item, final UUID worklistID) {
		final ClientWorklistItem set = this.settings.get(Pair.pair(worklistID, item.id));
		return new DefaultClientWorklistItem(item.id, worklistID, item.title, null, item.activity, null, null,
			WorklistItemState.AVAILABLE, item.priority, 0, 0, 0, null, 0, 0, 0, 0, null, null, null, null, null, null, null,
			null == set ? null : set.individualTitle(), null == set ? null : set.individualDescription(),
			null == set ? item.priority : set.individualPriority(), 0, 0, null, 0, null, null, null, null, item.userAttributes,
			null == set ? null : set.individualUserAttributes(), null);
	}

	private static boolean matches(final Filter filter, final WorklistItem item) {
		return null == filter || filter.matches(item);
	}

	private static boolean refersTo(final Item item, final EBPInstanceReference activity) {
		if (item.activity instanceof ADEPT2ActivityReference a) {
			return a.instanceID().equals(activity.getInstanceID()) && a.nodeID() == activity.getNodeID()
				&& a.iteration() == activity.getNodeIteration();
		}
		if (item.activity instanceof LWPActivityReference l) {
			return l.instanceID().equals(activity.getInstanceID()) && l.nodeID() == activity.getNodeID()
				&& l.iteration() == activity.getNodeIteration();
		}
		return false;
	}

	// puts the item on exactly the given worklists, logs the changes and hands them to the subscribers
	private void assign(final Item item, final Set<UUID> targets) {
		final List<AgentWorklist> changed = new ArrayList<>();
		for (final UUID id : new ArrayList<>(item.worklists)) {
			if (!targets.contains(id)) {
				changed.add(log(this.worklists.get(id), client(item, id), WorklistItemUpdateType.REMOVED));
				item.worklists.remove(id);
				this.settings.remove(Pair.pair(id, item.id));
			}
		}
		for (final UUID id : targets) {
			if (item.worklists.add(id)) {
				changed.add(log(this.worklists.get(id), client(item, id), WorklistItemUpdateType.ADDED));
			}
		}
		push(changed);
	}

	private static AgentWorklist log(final AgentWorklist wl, final ClientWorklistItem item, final WorklistItemUpdateType type) {
		wl.updateCount++;
		wl.log.add(new LogEntry(wl.updateCount, item, type));
		return wl;
	}

	// ---- distribution

	// the worklists whose agents the item's rule selects
	private Set<UUID> distribute(final SessionToken session, final Item item) {
		final OrgPolicyReport report;
		try {
			report = this.orgModelManager.checkResolvability(session, item.rule, false, false);
		} catch (final de.bellero.adept2.util.DataSourceException e) {
			throw new InternalServiceException("The organisational model manager cannot be asked.", e);
		}
		if (OrgPolicyReport.ResultType.ERROR == report.getOverallResult()) {
			throw new IllegalArgumentException(String.join(" ", report.getMessages()));
		}
		final EntityExpression rule = OrgPolicyParser.getInstance(getLogger()).parse(item.rule, new OrgPolicyReport(), null);
		final Set<UUID> ret = new LinkedHashSet<>();
		if (!(rule instanceof AtomicEntityExpression path) || 0 < path.getFunctionCount()) {
			getLogger().warning(() -> String.format("The staff assignment rule '%s' joins selections or calls functions, which need "
				+ "an organisational model; it selects no agent here.", item.rule));
			return ret;
		}
		for (final AgentWorklist wl : this.worklists.values()) {
			if (selects(path, wl.agent, item.userAttributes)) {
				ret.add(wl.id);
			}
		}
		return ret;
	}

	// whether each step of the rule selects the agent (an agent step by its ID or name, a position step by its ID or name)
	private static boolean selects(final AtomicEntityExpression path, final QualifiedAgent agent, final Map<String, String> parameters) {
		for (int i = 0; i < path.getEntityCount(); i++) {
			if (path.getSelectionAt(i) instanceof AtomicSelection selection) {
				final boolean agentStep = EntityType.AGENT == path.getEntityTypeAt(i);
				final String actual = switch (selection.getAttributeName().toLowerCase()) {
					case "id" -> String.valueOf(agentStep ? agent.getAgentID() : agent.getOrgPositionID());
					case "name" -> agentStep ? agent.getAgentUserName() : agent.getOrgPositionName();
					default -> null;
				};
				final Object value = selection.getValue() instanceof ParameterRef ref ? parameters.get(ref.getName()) : selection.getValue();
				if (null == actual || null == value || Objects.equals(actual, value) != (CmpOperator.EQUAL == selection.getCmpOperator())) {
					return false;
				}
			}
		}
		return true;
	}

	private void redistribute(final SessionToken session, final Collection<Item> toDistribute) {
		final Map<Item, Set<UUID>> targets = new LinkedHashMap<>();
		for (final Item item : toDistribute) {
			targets.put(item, distribute(session, item));
		}
		targets.forEach(this::assign);
	}

	// ---- updates

	// the changes of the worklist since the revision (all items as added if the worklist has been initialised since)
	private IncrementalWorklistUpdate update(final AgentWorklist wl, final WorklistRevision since, final Filter filter) {
		final List<WorklistItemUpdate<ClientWorklistItem>> changes = new ArrayList<>();
		WorklistRevision source = since;
		if (null == since || since.getInitialisationDate() != wl.initialisationDate) {
			source = new DefaultWorklistRevision(wl.initialisationDate, 0);
			for (final ClientWorklistItem ci : clientItems(wl, filter)) {
				changes.add(new WorklistItemUpdate<>(ci, WorklistItemUpdateType.ADDED));
			}
		} else {
			for (final LogEntry entry : wl.log) {
				if (entry.count() > since.getUpdateCount() && matches(filter, entry.item())) {
					changes.add(new WorklistItemUpdate<>(entry.item(), entry.type()));
				}
			}
		}
		return new ListUpdate(wl.id, source, wl.updateCount, changes);
	}

	// hands the changes of the worklists to their subscribers, in the order of the changes
	private void push(final Collection<AgentWorklist> changed) {
		for (final Map.Entry<Pair<UUID, Long>, Subscription> e : this.subscriptions.entrySet()) {
			if (changed.stream().anyMatch(wl -> wl.id.equals(e.getKey().getFirst()))) {
				final Pair<UUID, Long> key = e.getKey();
				this.pusher.execute(() -> deliver(key, e.getValue()));
			}
		}
	}

	private void deliver(final Pair<UUID, Long> key, final Subscription subscription) {
		final DefaultWorklistUpdate update;
		synchronized (this) {
			final AgentWorklist wl = this.worklists.get(key.getFirst());
			if (subscription != this.subscriptions.get(key) || null == wl || wl.updateCount == subscription.revision.getUpdateCount()
				&& wl.initialisationDate == subscription.revision.getInitialisationDate()) {
				return;
			}
			final ListUpdate changes = (ListUpdate) update(wl, subscription.revision,
				null == subscription.configuration ? null : subscription.configuration.filter());
			final Map<ClientWorklistItem, WorklistItemUpdateType> itemUpdates = new LinkedHashMap<>();
			changes.changes.forEach(c -> itemUpdates.put(c.item(), c.updateType()));
			update = new DefaultWorklistUpdate(wl.id, changes.getSourceRevision(), wl.updateCount, changes.getMaxPriority(), itemUpdates,
				null);
			subscription.revision = wl.revision();
		}
		try {
			final int threshold = null == subscription.configuration ? -1 : subscription.configuration.incrementalUpdateThreshold();
			if (0 <= threshold && update.itemUpdates().size() > threshold) {
				subscription.callback.updateAvailable(update);
			} else {
				subscription.callback.updateWorklist(update);
			}
		} catch (final RuntimeException e) {
			getLogger().log(Level.WARNING, String.format("The update of client worklist %d of worklist '%s' could not be delivered.",
				key.getSecond(), key.getFirst()), e);
		}
	}

	// ---- WorklistAdministration

	@Override
	public synchronized UUID getWorklistID(final SessionToken session, final QualifiedAgent agent) {
		return worklistOf(agent).id;
	}

	@Override
	public synchronized IncrementalWorklist<AdministrativeWorklistItem> getInternalWorklist(final SessionToken session,
		final UUID worklistID, final Filter filter) {
		final AgentWorklist wl = worklist(worklistID);
		final List<AdministrativeWorklistItem> ret = new ArrayList<>();
		for (final Item item : this.items.values()) {
			if (item.worklists.contains(wl.id) && matches(filter, admin(item))) {
				ret.add(admin(item));
			}
		}
		return new ListWorklist<>(wl.id, wl.agent, wl.revision(), ret);
	}

	@Override
	public synchronized IncrementalWorklist<AdministrativeWorklistItem> getGlobalWorklist(final SessionToken session,
		final Filter filter) {
		final QualifiedAgent agent = agentOf(session);
		final AgentWorklist own = worklistOf(agent);
		final List<AdministrativeWorklistItem> ret = new ArrayList<>();
		for (final Item item : this.items.values()) {
			if (item.worklists.stream().anyMatch(id -> this.worklists.get(id).agent.getAgentID() == agent.getAgentID())
				&& matches(filter, admin(item))) {
				ret.add(admin(item));
			}
		}
		return new ListWorklist<>(own.id, own.agent, own.revision(), ret);
	}

	@Override
	public synchronized Map<UUID, QualifiedAgent> getWorklistsContaining(final SessionToken session,
		final EBPInstanceReference activity) {
		final Map<UUID, QualifiedAgent> ret = new LinkedHashMap<>();
		for (final Item item : this.items.values()) {
			if (refersTo(item, activity)) {
				item.worklists.forEach(id -> ret.put(id, this.worklists.get(id).agent));
			}
		}
		return ret;
	}

	@Override
	public synchronized boolean isOnWorklist(final SessionToken session, final EBPInstanceReference activity,
		final QualifiedAgent agent) {
		final AgentWorklist wl = this.worklistsByAgent.get(AgentKey.of(agent));
		return null != wl && this.items.values().stream().anyMatch(item -> refersTo(item, activity) && item.worklists.contains(wl.id));
	}

	@Override
	public synchronized AdministrativeWorklistItem getWorklistItem(final SessionToken session, final EBPInstanceReference activity) {
		return this.items.values().stream().filter(item -> refersTo(item, activity)).findFirst().map(this::admin).orElse(null);
	}

	@Override
	public synchronized void redistributeItems(final SessionToken session, final String staffAssignmentRule) {
		redistribute(session, this.items.values().stream().filter(item -> Objects.equals(staffAssignmentRule, item.rule)).toList());
	}

	@Override
	public synchronized void redistributeItemsRegExp(final SessionToken session, final String regularExpression) {
		final Pattern pattern = Pattern.compile(regularExpression);
		redistribute(session, this.items.values().stream().filter(item -> pattern.matcher(item.rule).matches()).toList());
	}

	@Override
	public synchronized void redistributeItems(final SessionToken session, final Set<UUID> itemIDs) {
		final List<Item> ret = new ArrayList<>();
		for (final UUID id : itemIDs) {
			ret.add(item(id));
		}
		redistribute(session, ret);
	}

	@Override
	public synchronized boolean removeInternalWorklist(final SessionToken session, final UUID worklistID) {
		final AgentWorklist wl = this.worklists.remove(worklistID);
		if (null == wl) {
			return false;
		}
		this.worklistsByAgent.remove(AgentKey.of(wl.agent));
		this.items.values().forEach(item -> item.worklists.remove(worklistID));
		this.settings.keySet().removeIf(key -> worklistID.equals(key.getFirst()));
		this.subscriptions.keySet().removeIf(key -> worklistID.equals(key.getFirst()));
		return true;
	}

	/** The items come from {@link #offerItem}: there is no execution manager to connect to. */
	@Override
	public void reconnectToExecutionManager(final SessionToken session) {
		getLogger().fine("There is no execution manager to reconnect to.");
	}

	// ---- WorklistUpdateManager

	// the items on the worklist that pass the filter, as its agent sees them
	private List<ClientWorklistItem> clientItems(final AgentWorklist wl, final Filter filter) {
		final List<ClientWorklistItem> ret = new ArrayList<>();
		for (final Item item : this.items.values()) {
			final ClientWorklistItem ci = client(item, wl.id);
			if (item.worklists.contains(wl.id) && matches(filter, ci)) {
				ret.add(ci);
			}
		}
		return ret;
	}

	private Pair<ClientWorklist, IncrementalWorklist<ClientWorklistItem>> clientWorklist(final AgentWorklist wl,
		final WorklistUpdateConfiguration configuration) {
		final ClientWorklist cw = new DefaultClientWorklist(wl.id, this.clientWorklistIDs.incrementAndGet(), wl.agent,
			wl.initialisationDate, wl.updateCount, configuration, null);
		return Pair.pair(cw, new ListWorklist<>(wl.id, wl.agent, wl.revision(),
			clientItems(wl, null == configuration ? null : configuration.filter())));
	}

	@Override
	public synchronized Pair<ClientWorklist, IncrementalWorklist<ClientWorklistItem>> createClientWorklist(final SessionToken session,
		final UUID worklistID, final WorklistUpdateConfiguration configuration) {
		return clientWorklist(worklist(worklistID), configuration);
	}

	@Override
	public synchronized Pair<ClientWorklist, IncrementalWorklist<ClientWorklistItem>> logonAndCreateClientWorklist(
		final SessionToken session, final WorklistUpdateConfiguration configuration) {
		return clientWorklist(worklistOf(agentOf(session)), configuration);
	}

	@Override
	public synchronized IncrementalWorklistUpdate getWorklistUpdates(final SessionToken session, final UUID worklistID,
		final WorklistRevision since, final Filter filter) {
		return update(worklist(worklistID), since, filter);
	}

	@Override
	public synchronized void addUpdateableClientWorklist(final SessionToken session, final UUID worklistID,
		final long clientWorklistID, final QualifiedAgent agent, final WorklistUpdateConfiguration configuration,
		final WorklistRevision revision, final ClientWorklistCallback callback) {
		final AgentWorklist wl = worklist(worklistID);
		this.subscriptions.put(Pair.pair(worklistID, clientWorklistID),
			new Subscription(agent, configuration, callback, null == revision ? wl.revision() : revision));
		push(List.of(wl));
	}

	@Override
	public synchronized void removeUpdateableClientWorklist(final SessionToken session, final UUID worklistID,
		final long clientWorklistID) {
		this.subscriptions.remove(Pair.pair(worklistID, clientWorklistID));
	}

	@Override
	public synchronized boolean isRegisteredForUpdates(final SessionToken session, final UUID worklistID,
		final long clientWorklistID) {
		return this.subscriptions.containsKey(Pair.pair(worklistID, clientWorklistID));
	}

	@Override
	public synchronized void rejectWorklistItem(final SessionToken session, final UUID worklistID, final UUID itemID) {
		final AgentWorklist wl = worklist(worklistID);
		final Item item = item(itemID);
		if (!item.worklists.contains(wl.id)) {
			throw new IllegalArgumentException(String.format("The item '%s' is not on the worklist '%s'.", itemID, worklistID));
		}
		final Set<UUID> rest = new LinkedHashSet<>(item.worklists);
		rest.remove(wl.id);
		assign(item, rest);
	}

	@Override
	public synchronized boolean updateIndividualSettings(final SessionToken session, final ClientWorklistItem item) {
		final AgentWorklist wl = worklist(item.worklistID());
		final Item it = this.items.get(item.id());
		if (null == it || !it.worklists.contains(wl.id)) {
			return false;
		}
		this.settings.put(Pair.pair(wl.id, it.id), item);
		push(List.of(log(wl, client(it, wl.id), WorklistItemUpdateType.CHANGED)));
		return true;
	}

	@Override
	public synchronized ParameterDataContext getAttachedDataContext(final SessionToken session, final UUID itemID) {
		return item(itemID).dataContext;
	}

	@Override
	public synchronized void setMailNotification(final SessionToken session, final QualifiedAgent receiver, final boolean notify,
		final WorklistUpdateConfiguration configuration) {
		if (notify && null != configuration) {
			this.mailNotifications.put(AgentKey.of(receiver), configuration);
		} else {
			this.mailNotifications.remove(AgentKey.of(receiver));
		}
	}

	@Override
	public synchronized WorklistUpdateConfiguration getMailNotificationInformation(final SessionToken session,
		final QualifiedAgent receiver) {
		return this.mailNotifications.get(AgentKey.of(receiver));
	}

	/** The agents with a worklist. */
	@Override
	public synchronized RemoteIterator<List<QualifiedAgent>> getPossibleAbsentees(final SessionToken session) {
		return new ListRemoteIterator<>(this.worklists.values().stream().map(wl -> wl.agent).toList());
	}

	@Override
	public synchronized void setAbsent(final SessionToken session, final QualifiedAgent absentee, final long from, final long to,
		final String substitutionRule) {
		this.absences.put(AgentKey.of(absentee),
			new Absence(absentee, 0 == from ? System.currentTimeMillis() : from, to, substitutionRule));
	}

	@Override
	public synchronized void dropAbsence(final SessionToken session, final QualifiedAgent absentee) {
		this.absences.remove(AgentKey.of(absentee));
	}

	@Override
	public synchronized AbsenceInformation getAbsenceInformation(final SessionToken session, final QualifiedAgent agent) {
		final Absence a = this.absences.get(AgentKey.of(agent));
		if (null == a) {
			return new AbsenceInformation(agent, false, 0, 0, null);
		}
		return new AbsenceInformation(a.agent(), a.inEffectAt(System.currentTimeMillis()), a.from(), a.to(), a.substitutionRule());
	}

	@Override
	public synchronized void setPresent(final SessionToken session, final QualifiedAgent agent) {
		final Absence a = this.absences.get(AgentKey.of(agent));
		final long now = System.currentTimeMillis();
		if (null != a && a.inEffectAt(now)) {
			this.absences.put(AgentKey.of(agent), new Absence(a.agent(), a.from(), now, a.substitutionRule()));
		}
	}

	// ---- the paged results

	/** A worklist handed out from a copy of its items. */
	private static final class ListWorklist<T extends WorklistItem>
	implements IncrementalWorklist<T> {

		private final UUID id;

		private final QualifiedAgent agent;

		private final WorklistRevision revision;

		private final ListRemoteIterator<T> items;

		ListWorklist(final UUID id, final QualifiedAgent agent, final WorklistRevision revision, final List<T> items) {
			this.id = id;
			this.agent = agent;
			this.revision = revision;
			this.items = new ListRemoteIterator<>(items);
		}

		@Override
		public UUID getID() {
			return this.id;
		}

		@Override
		public QualifiedAgent getAgent() {
			return this.agent;
		}

		@Override
		public WorklistRevision getRevision() {
			return this.revision;
		}

		@Override
		public Map<String, String> getUserAttributes() {
			return Map.of();
		}

		@Override
		public List<? extends T> getNext(final int count) {
			return this.items.getNext(count);
		}

		@Override
		public List<? extends T> getNext(final int count, final int start) {
			return this.items.getNext(count, start);
		}

		@Override
		public List<? extends T> getPrevious(final int count) {
			return this.items.getPrevious(count);
		}

		@Override
		public void drop() {
			this.items.drop();
		}
	}

	/** The changes of a worklist, handed out forward from a list. */
	private static final class ListUpdate
	implements IncrementalWorklistUpdate {

		private final UUID worklistID;

		private final WorklistRevision source;

		private final long target;

		final List<WorklistItemUpdate<ClientWorklistItem>> changes;

		private int position;

		ListUpdate(final UUID worklistID, final WorklistRevision source, final long target,
			final List<WorklistItemUpdate<ClientWorklistItem>> changes) {
			this.worklistID = worklistID;
			this.source = source;
			this.target = target;
			this.changes = changes;
		}

		@Override
		public UUID getWorklistID() {
			return this.worklistID;
		}

		@Override
		public WorklistRevision getSourceRevision() {
			return this.source;
		}

		@Override
		public long getTargetRevision() {
			return this.target;
		}

		@Override
		public int getMaxPriority() {
			return this.changes.stream().mapToInt(c -> c.item().priority()).max().orElse(0);
		}

		@Override
		public Map<String, String> getUserAttributes() {
			return Map.of();
		}

		@Override
		public synchronized List<WorklistItemUpdate<ClientWorklistItem>> getNext(final int count) {
			if (this.position >= this.changes.size()) {
				return null;
			}
			final int end = (int) Math.min((long) this.position + count, this.changes.size());
			final List<WorklistItemUpdate<ClientWorklistItem>> ret = new ArrayList<>(this.changes.subList(this.position, end));
			this.position = end;
			return ret;
		}

		@Override
		public void drop() {
			this.position = this.changes.size();
		}
	}
}
