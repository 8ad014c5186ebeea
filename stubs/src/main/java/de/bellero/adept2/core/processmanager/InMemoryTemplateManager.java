/*
 * Stand-in for the engine's template store, which keeps the process templates and their status in the
 * database. This one keeps them in memory while the service lives.
 */
package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;

/**
 * Stands in for the engine's template store (the database).
 * A template manager that keeps the stored templates with their status in memory. It stores templates,
 * hands them out by ID and finds them through filters: the template filter is tested on the template,
 * the status filter on its status (a template stored without status fulfils no status filter). The
 * other members are not offered.
 */
public class InMemoryTemplateManager
extends AbstractInMemoryStore
implements TemplateManager {

	/** The check ID of the entries of the store's reports. */
	public static final String CHECK_ID = "Template Store";

	/** A stored template with its status, which may be {@code null}. */
	private record Stored(Template template, TemplateStatus status) {
	}

	/** The reference to a stored template. */
	private record Reference(UUID templateID, String version)
	implements TemplateReference {

		@Override
		public String getVersion() {
			return this.version;
		}
	}

	// guarded by this
	private final Map<UUID, Stored> templates = new LinkedHashMap<>();

	/**
	 * Creates the service, as the registry does.
	 *
	 * @param configuration the configuration of the service (it reads none)
	 * @param registry the registry as seen by the service
	 */
	public InMemoryTemplateManager(final Configuration configuration, final Registry registry) {
		super(configuration, registry, TemplateManager.class);
	}

	@Override
	public synchronized Template getTemplate(final SessionToken sessionToken, final UUID templateID) {
		final Stored stored = this.templates.get(templateID);
		return stored == null ? null : stored.template();
	}

	@Override
	public synchronized Set<TemplateReference> findTemplates(final SessionToken sessionToken, final Filter templateFilter,
		final Filter templateStatusFilter) {
		final Set<TemplateReference> ret = new LinkedHashSet<>();
		for (final Stored stored : this.templates.values()) {
			if ((templateFilter == null || templateFilter.matches(stored.template()))
				&& (templateStatusFilter == null || stored.status() != null && templateStatusFilter.matches(stored.status()))) {
				ret.add(new Reference(stored.template().getID(), stored.template().getVersion()));
			}
		}
		return ret;
	}

	/**
	 * Stores the template unless a template with its ID is stored already; no checks are run.
	 *
	 * @return a report that holds a failure if the ID is taken
	 */
	@Override
	public synchronized CheckReport storeNewTemplate(final SessionToken sessionToken, final Template template,
		final TemplateStatus templateStatus, final Locale... locales) {
		final CheckReport ret = new CheckReport(null, locales.length == 0 ? Locale.ROOT : locales[0]);
		if (this.templates.containsKey(template.getID())) {
			ret.addReportEntry(CHECK_ID, CheckReport.ResultType.FAILURE,
				String.format("A template with the ID %s is stored already.", template.getID()));
		} else {
			this.templates.put(template.getID(), new Stored(template, templateStatus));
		}
		return ret;
	}

	//// not offered

	@Override
	public TemplateReference getTemplateReference(final SessionToken sessionToken, final UUID templateID) {
		throw unsupported();
	}

	@Override
	public TemplateKind getTemplateKind(final SessionToken sessionToken, final UUID templateID) {
		throw unsupported();
	}

	@Override
	public Set<TemplateReference> getAllTemplateReferences(final SessionToken sessionToken) {
		throw unsupported();
	}

	@Override
	public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator(final SessionToken sessionToken) {
		throw unsupported();
	}

	@Override
	public Set<UUID> getAllTemplateIDs(final SessionToken sessionToken) {
		throw unsupported();
	}

	@Override
	public Set<UUID> getAllTemplateIDs(final SessionToken sessionToken, final TemplateKind kind) {
		throw unsupported();
	}

	@Override
	public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(final SessionToken sessionToken) {
		throw unsupported();
	}

	@Override
	public RemoteIterator<List<UUID>> getAllTemplateIDsIterator(final SessionToken sessionToken, final TemplateKind kind) {
		throw unsupported();
	}

	@Override
	public RemoteIterator<List<TemplateReference>> findTemplatesIterator(final SessionToken sessionToken,
		final Filter templateFilter, final Filter templateStatusFilter) {
		throw unsupported();
	}

	@Override
	public CheckReport storeNewTemplates(final SessionToken sessionToken, final Template[] templates,
		final TemplateStatus[] templateStatuses, final Locale... locales) {
		throw unsupported();
	}

	@Override
	public TemplateStatus getTemplateStatus(final SessionToken sessionToken, final UUID templateID) {
		throw unsupported();
	}

	@Override
	public TemplateStatus getAndLockTemplateStatus(final SessionToken sessionToken, final UUID templateID) {
		throw unsupported();
	}

	@Override
	public void setTemplateStatus(final SessionToken sessionToken, final TemplateStatus newTemplateStatus) {
		throw unsupported();
	}

	@Override
	public void unlockTemplateStatus(final SessionToken sessionToken, final UUID templateID) {
		throw unsupported();
	}

	@Override
	public SerialisablePair<Collection<UUID>, Map<UUID, UUID>> archiveTemplate(final SessionToken sessionToken,
		final UUID templateID) {
		throw unsupported();
	}
}
