/*
 * Stand-in (part of): the service side shared by the stand-ins for the engine's template store and
 * instance store, InMemoryTemplateManager and InMemoryInstanceManager.
 */
package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.util.types.SerialisableTriple;

import java.net.URI;

/**
 * The service side of the in-memory stores: it keeps the registry and the URIs the service is exported
 * under; starting, stopping and pinging need nothing, as the stores hold no resources.
 */
abstract class AbstractInMemoryStore
implements ADEPT2Service {

	/** The registry as seen by this service. */
	protected final Registry registry;

	private volatile URI[] localUris = new URI[0];

	private volatile URI[] uris = new URI[0];

	/** @param registry the registry as seen by this service */
	protected AbstractInMemoryStore(final Registry registry) {
		this.registry = registry;
	}

	@Override
	public void init(final URI[] localExportedUris, final URI[] globalExportedUris) {
		this.localUris = localExportedUris == null ? new URI[0] : localExportedUris.clone();
		this.uris = globalExportedUris == null ? this.localUris : globalExportedUris.clone();
	}

	@Override
	public void start() {
		// nothing to start
	}

	@Override
	public void shutdown(final boolean emergency) {
		// nothing to release
	}

	@Override
	public void ping() {
		// reachable
	}

	@Override
	public URI[] getURIs() {
		return this.uris.clone();
	}

	@Override
	public URI[] getLocalUris() {
		return this.localUris.clone();
	}

	/** @return the cluster, no node and the instance name of the service */
	@Override
	public SerialisableTriple<String, String, String> getServiceInstanceName() {
		return new SerialisableTriple<>(this.registry.getClusterName(), null, this.registry.getInstanceName());
	}

	/** @return the exception of the members that the stand-in does not offer */
	protected static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("The in-memory stand-in does not offer this.");
	}
}
