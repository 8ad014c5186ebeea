/*
 * Stand-in (part of): the service side shared by the stand-ins for the engine's template store and
 * instance store, InMemoryTemplateManager and InMemoryInstanceManager.
 */
package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;

import org.apache.commons.configuration2.Configuration;

/**
 * Part of the stand-ins for the engine's template store and instance store.
 * The service side of the in-memory stores: a plain service that holds no resources.
 */
abstract class AbstractInMemoryStore
extends AbstractADEPT2Service {

	/**
	 * @param configuration the configuration of the service
	 * @param registry the registry as seen by this service
	 * @param serviceInterface the interface under which the service is offered
	 */
	protected AbstractInMemoryStore(final Configuration configuration, final Registry registry, final Class<?> serviceInterface) {
		super(configuration, registry, serviceInterface);
	}

	/** @return the exception of the members that the stand-in does not offer */
	protected static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("The in-memory stand-in does not offer this.");
	}
}
